// Stand-in for the Facebook SDK FacebookCallback (a sign-in and share service, not rebuilt).
package com.facebook;

/**
 * The outcome of a Facebook login or share.
 */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
