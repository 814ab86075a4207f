/*
 * Base Activity that reports resume and pause to CurrencySaveApplication and uses its transition
 * timer to tell when the app returns from the background. On such a return, if Util says the
 * advertisement is stale, it requests a new one. It stores the returned image URL and the fetch
 * time in preferences, and WriteReview reads that URL for its ad dialog.
 */
package com.belbevik.currenseek.custom;

import android.app.Activity;
import android.util.Log;

import com.belbevik.currenseek.PreferenceData;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity implements RestClientListener {
    private static final String TAG = "BaseActivity";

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
        // wasInBackground is read before stopActivityTransitionTimer runs; the previous activity's
        // onStop started that timer.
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
                // If imageUrl is missing, getString throws before either preference is written, so
                // the old URL and fetch time are kept.
                PreferenceData.setPrefAdUrl(this, results.getString("imageUrl"));
                PreferenceData.setPrefLastFetchedAdTime(this, Util.getCurrentDate().getTime());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
