package com.belbevik.currenseek.util;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.belbevik.currenseek.custom.LocationChangeListener;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Finds where a place is: the places details service is asked for the place id in the background,
 * and the location it gives is handed to the listener on the main thread. Nothing is handed on
 * when the lookup fails.
 */
public class LocationFinder {

    private final LocationChangeListener listener;

    /**
     * The context is not needed for the lookup itself.
     */
    public LocationFinder(Context context, LocationChangeListener listener) {
        this.listener = listener;
    }

    public void findLocationByPlaceId(String placeId) {
        new PlaceDetailsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, placeId);
    }

    private class PlaceDetailsTask extends AsyncTask<String, Void, Location> {
        @Override
        protected Location doInBackground(String... placeIds) {
            try {
                String url = String.format("%s/details/json?key=%s&placeid=%s", PlacesAutoCompleteAdapter.PLACES_URL,
                        PlacesAutoCompleteAdapter.PLACES_API_KEY, URLEncoder.encode(placeIds[0], "UTF-8"));
                JSONObject point = new JSONObject(PlacesAutoCompleteAdapter.fetch(url)).getJSONObject("result")
                        .getJSONObject("geometry").getJSONObject("location");
                Location location = new Location("places");
                location.setLatitude(point.getDouble("lat"));
                location.setLongitude(point.getDouble("lng"));
                return location;
            } catch (Exception e) {
                Log.e("PLACES", "Place details failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Location location) {
            if (location != null) {
                listener.onLocationChanged(location);
            }
        }
    }
}
