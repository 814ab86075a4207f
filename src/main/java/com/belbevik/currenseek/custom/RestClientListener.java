/*
 * Callback contract that receives a result string together with either a JSON array or a JSON
 * object response; only the object variant may throw JSONException.
 */
package com.belbevik.currenseek.custom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface RestClientListener {
    public void onResult(String result, JSONArray response);
    public void onResult(String result, JSONObject response) throws JSONException;
}
