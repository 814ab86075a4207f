// Stand-in for the Facebook SDK GraphRequest (a sign-in service, not rebuilt): answers the "me" request with
// the local account that the stand-in LoginButton signs in.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the "me" request is served. The answer holds the fields named in the "fields" parameter
 * (comma separated; all of them when none are named) that the local account has: id, name,
 * first_name, last_name and email. It arrives on the main thread.
 */
public class GraphRequest {
    private static final String LOCAL_FIRST_NAME = "Local";
    private static final String LOCAL_LAST_NAME = "User";
    private static final String LOCAL_EMAIL = "local.user@example.com";

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = me();
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }

    private JSONObject me() {
        JSONObject account = new JSONObject();
        JSONObject me = new JSONObject();
        try {
            account.put("id", accessToken.getUserId());
            account.put("name", LOCAL_FIRST_NAME + " " + LOCAL_LAST_NAME);
            account.put("first_name", LOCAL_FIRST_NAME);
            account.put("last_name", LOCAL_LAST_NAME);
            account.put("email", LOCAL_EMAIL);
            String fields = parameters.getString("fields");
            if (fields == null) {
                return account;
            }
            for (String field : fields.split(",")) {
                if (account.has(field.trim())) {
                    me.put(field.trim(), account.get(field.trim()));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return me;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
