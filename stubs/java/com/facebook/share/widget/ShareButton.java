// Stand-in for the Facebook SDK ShareButton (a share service, not rebuilt): a button that starts a share of its
// link content.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.share.model.ShareLinkContent;

/**
 * A button usable in a layout. A click, once content is set, starts ACTION_SHARE for a result
 * under ShareDialog.REQUEST_CODE from the activity that holds the button, with the link in the
 * data and the quote in EXTRA_QUOTE; no Facebook screen answers it here, so the result is whatever
 * the host hands back.
 */
public class ShareButton extends Button {
    public static final String ACTION_SHARE = "com.facebook.share.STAND_IN_SHARE";
    public static final String EXTRA_QUOTE = "com.facebook.share.QUOTE";

    private ShareLinkContent shareContent;

    public ShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        if (getText().length() == 0) {
            setText("Share");
        }
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (shareContent != null && activity != null) {
                    Intent intent = new Intent(ACTION_SHARE, shareContent.getContentUrl());
                    intent.putExtra(EXTRA_QUOTE, shareContent.getQuote());
                    activity.startActivityForResult(intent, ShareDialog.REQUEST_CODE);
                }
            }
        });
    }

    public void setShareContent(ShareLinkContent shareContent) {
        this.shareContent = shareContent;
    }

    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
