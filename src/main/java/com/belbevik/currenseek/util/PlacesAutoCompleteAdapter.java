package com.belbevik.currenseek.util;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.belbevik.currenseek.model.Place;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Place suggestions for a search box. The typed text is sent to the places autocomplete service on
 * the filter's background thread, and its predictions become the list on the main thread, one per
 * row of the given layout, which is a single TextView. The service's base URL is the
 * currenseek.places_url system property when it is set.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<Place> implements Filterable {

    static final String PLACES_URL = System.getProperty("currenseek.places_url", "https://maps.googleapis.com/maps/api/place");
    static final String PLACES_API_KEY = "YOUR_PLACES_API_KEY";

    private List<Place> places = new ArrayList<>();

    public PlacesAutoCompleteAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public int getCount() {
        return places.size();
    }

    @Override
    public Place getItem(int position) {
        return places.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint != null) {
                    List<Place> found = autocomplete(constraint.toString());
                    results.values = found;
                    results.count = found.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                places = results.values != null ? (List<Place>) results.values : new ArrayList<Place>();
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * The service's predictions for the input; none when the request fails.
     */
    private static List<Place> autocomplete(String input) {
        List<Place> found = new ArrayList<>();
        try {
            String url = String.format("%s/autocomplete/json?key=%s&input=%s", PLACES_URL, PLACES_API_KEY,
                    URLEncoder.encode(input, "UTF-8"));
            JSONArray predictions = new JSONObject(fetch(url)).getJSONArray("predictions");
            for (int i = 0; i < predictions.length(); i++) {
                JSONObject prediction = predictions.getJSONObject(i);
                found.add(new Place(prediction.getString("description"), prediction.getString("place_id")));
            }
        } catch (Exception e) {
            Log.e("PLACES", "Autocomplete failed", e);
        }
        return found;
    }

    /**
     * The body of a GET request, whatever its status code.
     */
    static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            return IOUtils.toString(in, "UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
