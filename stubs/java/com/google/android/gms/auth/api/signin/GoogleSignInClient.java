// Stand-in for the Play services GoogleSignInClient (a sign-in service, not rebuilt): its sign-in Intent
// carries the local account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/**
 * getSignInIntent gives an Intent with the stand-in's own action, ACTION_SIGN_IN, that holds the
 * local account in its extras, as an account chooser with one account would return it. Starting it
 * for a result opens nothing here: handing that same Intent back as the result data with
 * RESULT_OK completes the sign-in (see GoogleSignIn.getSignedInAccountFromIntent).
 */
public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.STAND_IN_SIGN_IN";
    static final String EXTRA_ID = "id";
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_GIVEN_NAME = "given_name";
    static final String EXTRA_FAMILY_NAME = "family_name";

    private static final String LOCAL_ID = "100000000000000000001";
    private static final String LOCAL_EMAIL = "local.user@example.com";
    private static final String LOCAL_GIVEN_NAME = "Local";
    private static final String LOCAL_FAMILY_NAME = "User";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putExtra(EXTRA_ID, LOCAL_ID);
        if (options.emailRequested) {
            intent.putExtra(EXTRA_EMAIL, LOCAL_EMAIL);
        }
        intent.putExtra(EXTRA_GIVEN_NAME, LOCAL_GIVEN_NAME);
        intent.putExtra(EXTRA_FAMILY_NAME, LOCAL_FAMILY_NAME);
        return intent;
    }
}
