// Stand-in for the Facebook SDK ShareDialog (a share service, not rebuilt): receives the outcome of a share
// through the host activity's CallbackManager.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/**
 * Shares go out under REQUEST_CODE (ShareButton starts them). The registered callback gets the
 * activity result under that code from the CallbackManager: RESULT_OK is a success (the post id,
 * if any, in the EXTRA_POST_ID extra), any other result a cancel.
 */
public class ShareDialog {
    public static final int REQUEST_CODE = 64207;
    public static final String EXTRA_POST_ID = "com.facebook.share.POST_ID";

    public ShareDialog(Activity activity) {
    }

    /**
     * Only links can be shared.
     */
    public static boolean canShow(Class<?> contentType) {
        return ShareLinkContent.class.isAssignableFrom(contentType);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Sharer.Result(data != null ? data.getStringExtra(EXTRA_POST_ID) : null));
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }
}
