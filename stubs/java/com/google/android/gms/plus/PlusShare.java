// Stand-in for the Play services PlusShare (a share service, not rebuilt): builds a plain ACTION_SEND Intent.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds the share Intent.
 */
public final class PlusShare {
    private PlusShare() {
    }

    /**
     * The Intent is ACTION_SEND of the given type, with the text followed by the content URL (when
     * set) as EXTRA_TEXT.
     */
    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);
        private CharSequence text = "";
        private Uri contentUrl;

        public Builder(Activity activity) {
        }

        public Builder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            this.contentUrl = uri;
            return this;
        }

        public Intent getIntent() {
            intent.putExtra(Intent.EXTRA_TEXT, contentUrl == null ? text.toString() : text + " " + contentUrl);
            return intent;
        }
    }
}
