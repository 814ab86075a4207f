// Stand-in for the Play services GoogleSignIn (a sign-in service, not rebuilt): reads the local account back
// from the sign-in result.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Entry point of the Google sign-in stand-in.
 */
public final class GoogleSignIn {
    /**
     * Status code of a sign-in that returned no account (cancelled).
     */
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /**
     * The account in the result data of a sign-in, or, when the data holds none (null data, as
     * after a cancel), a task that fails with ApiException SIGN_IN_CANCELLED.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(GoogleSignInClient.EXTRA_ID) == null) {
            return new AccountTask(null, new ApiException(SIGN_IN_CANCELLED));
        }
        return new AccountTask(new GoogleSignInAccount(data.getStringExtra(GoogleSignInClient.EXTRA_ID),
                data.getStringExtra(GoogleSignInClient.EXTRA_EMAIL),
                data.getStringExtra(GoogleSignInClient.EXTRA_GIVEN_NAME),
                data.getStringExtra(GoogleSignInClient.EXTRA_FAMILY_NAME),
                null), null);
    }

    private static final class AccountTask extends Task<GoogleSignInAccount> {
        private final GoogleSignInAccount account;
        private final ApiException exception;

        AccountTask(GoogleSignInAccount account, ApiException exception) {
            this.account = account;
            this.exception = exception;
        }

        @Override
        public <X extends Throwable> GoogleSignInAccount getResult(Class<X> exceptionType) throws X {
            if (exception == null) {
                return account;
            }
            if (exceptionType.isInstance(exception)) {
                throw exceptionType.cast(exception);
            }
            throw new IllegalStateException(exception);
        }
    }
}
