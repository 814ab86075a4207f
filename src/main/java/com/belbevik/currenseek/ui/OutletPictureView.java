package com.belbevik.currenseek.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belbevik.currenseek.R;
import com.squareup.picasso.Picasso;

/**
 * Shows an outlet's picture from its URL, with the no_image placeholder while it loads, when it
 * fails and when there is no URL.
 */
public class OutletPictureView extends ImageView {

    public OutletPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.no_image);
    }

    /**
     * A null, empty or "null" URL shows the placeholder.
     */
    public void setImageUrl(String url) {
        if (url == null || url.trim().length() == 0 || url.equalsIgnoreCase("null")) {
            Picasso.with(getContext()).cancelRequest(this);
            setImageResource(R.drawable.no_image);
        } else {
            Picasso.with(getContext()).load(url).placeholder(R.drawable.no_image).error(R.drawable.no_image).into(this);
        }
    }
}
