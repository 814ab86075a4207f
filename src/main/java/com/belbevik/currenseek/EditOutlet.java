package com.belbevik.currenseek;

import com.belbevik.currenseek.custom.CameraActivity;
import com.belbevik.currenseek.custom.RestClientListener;

/**
 * Declares no members of its own; all behaviour comes from CameraActivity.
 */
public class EditOutlet extends CameraActivity implements RestClientListener {
}
