// Stand-in for the Facebook SDK CallbackManager (a sign-in and share service, not rebuilt): hands activity
// results to the callbacks registered under their request codes.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

/**
 * The host activity passes its activity results here; each goes to the callback registered under
 * its request code.
 */
public interface CallbackManager {
    /**
     * @return whether a callback took the result
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
