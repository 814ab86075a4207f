/*
 * Repeats BaseActivity's lifecycle bookkeeping and advertisement refresh for screens built on the
 * support library's FragmentActivity. Resume and pause go to CurrencySaveApplication's static
 * hooks. onStop starts the application's transition timer, and the next onStart checks
 * wasInBackground and then stops it. A return from the background with a stale ad triggers a
 * fetch, and the returned image URL and fetch time are saved to preferences.
 */
package com.belbevik.currenseek.custom;

import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.belbevik.currenseek.PreferenceData;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseFragmentActivity extends FragmentActivity implements RestClientListener {

    private static final String TAG = "BaseFragmentActivity";

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        CurrencySaveApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        CurrencySaveApplication.activityPaused();

    }

    @Override
    protected void onStart() {
        super.onStart();
        CurrencySaveApplication appMain = (CurrencySaveApplication) this.getApplication();
        if (appMain.wasInBackground) {
            // App was just in background
            // Check if ad has to be refreshed
            if (Util.requiresAdUpdate(this)) {
                RestClient restClient = new RestClient("advertisement", this);
                restClient.getAdvertisement();
            }

        }

        appMain.stopActivityTransitionTimer();

    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");

        super.onStop();
        CurrencySaveApplication appMain = (CurrencySaveApplication) this.getApplication();
        appMain.startActivityTransitionTimer();

    }

    @Override
    public void onResult(String requestName, JSONArray results) {

    }

    @Override
    public void onResult(String requestName, JSONObject results) throws JSONException {
        if (requestName.equalsIgnoreCase("advertisement")) {
            Log.i("ADVERTISEMENT", results.toString());
            try {
                // A response without imageUrl throws before either setter runs, leaving both
                // stored values unchanged.
                PreferenceData.setPrefAdUrl(this, results.getString("imageUrl"));
                PreferenceData.setPrefLastFetchedAdTime(this, Util.getCurrentDate().getTime());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
