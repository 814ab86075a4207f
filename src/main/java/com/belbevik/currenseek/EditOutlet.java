package com.belbevik.currenseek;

import android.os.Bundle;
import android.widget.ImageSwitcher;
import android.widget.Toast;

import com.belbevik.currenseek.custom.CameraActivity;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.util.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes an existing outlet's picture: the outlet (BRANCH, JSON text) comes from OutletDetails,
 * a tap on its picture takes or picks a photo through CameraActivity, and the photo is uploaded
 * for the outlet's id.
 */
public class EditOutlet extends CameraActivity implements RestClientListener {

    private JSONObject branch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageSwitcher switcher = new ImageSwitcher(this);
        setContentView(switcher);
        try {
            branch = new JSONObject(getIntent().getStringExtra("BRANCH"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setupCameraControls(switcher, branch == null ? null : branch.optString("image"), false);
    }

    @Override
    public void imageCaptured(String absolutePath) {
        new RestClient("outlet_image", this).outletImageUpload(absolutePath, branch.optString("id"), this);
    }

    /**
     * The screen closes once the picture is stored; after a failure it stays for another try.
     */
    @Override
    public void onResult(String requestName, JSONObject result) throws JSONException {
        if (!requestName.equals("outlet_image")) {
            super.onResult(requestName, result);
        } else if (result.getBoolean("success")) {
            Toast.makeText(getApplicationContext(), R.string.image_updated, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(this, R.string.image_upload_error_message, Toast.LENGTH_LONG).show();
        }
    }
}
