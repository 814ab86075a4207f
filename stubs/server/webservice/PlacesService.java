/*
 * Places part of the web-service replacement: answers the autocomplete and details requests that
 * util.PlacesAutoCompleteAdapter and util.LocationFinder send (in the shape of a places web API:
 * predictions with description and place_id, then a result with geometry.location) from the small
 * places list of stubs/data/webservice.json.
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

/**
 * Unlike the Places web service's ranked suggestions, this searches only the seed list.
 */
final class PlacesService {

    private final JsonArray places;

    PlacesService(JsonArray places) {
        this.places = places;
    }

    /** GET /places/autocomplete/json?input= and GET /places/details/json?placeid= (or place_id=). */
    WebService.Reply handle(WebService.Request r) {
        Map<String, String> q = r.query(true);
        if (r.is("GET", 3) && r.seg[1].equals("autocomplete") && r.seg[2].equals("json")) {
            return autocomplete(q.getOrDefault("input", ""));
        }
        if (r.is("GET", 3) && r.seg[1].equals("details") && r.seg[2].equals("json")) {
            return details(q.containsKey("placeid") ? q.get("placeid") : q.get("place_id"));
        }
        JsonObject o = new JsonObject();
        o.addProperty("status", "INVALID_REQUEST");
        return WebService.json(404, o);
    }

    /** Every place whose description holds the input, ignoring case. */
    private WebService.Reply autocomplete(String input) {
        String needle = input.trim().toLowerCase(Locale.ROOT);
        JsonArray predictions = new JsonArray();
        for (JsonElement e : places) {
            JsonObject p = e.getAsJsonObject();
            String description = p.get("description").getAsString();
            // Matching is only a case-insensitive substring test on the description, and blank
            // input yields ZERO_RESULTS.
            if (needle.isEmpty() || !description.toLowerCase(Locale.ROOT).contains(needle)) continue;
            JsonObject prediction = new JsonObject();
            prediction.addProperty("description", description);
            prediction.addProperty("place_id", p.get("placeId").getAsString());
            predictions.add(prediction);
        }
        JsonObject o = new JsonObject();
        o.add("predictions", predictions);
        o.addProperty("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
        return WebService.json(200, o);
    }

    private WebService.Reply details(String placeId) {
        JsonObject o = new JsonObject();
        for (JsonElement e : places) {
            JsonObject p = e.getAsJsonObject();
            if (!p.get("placeId").getAsString().equals(placeId)) continue;
            JsonObject location = new JsonObject();
            location.addProperty("lat", p.get("lat").getAsDouble());
            location.addProperty("lng", p.get("lng").getAsDouble());
            JsonObject geometry = new JsonObject();
            geometry.add("location", location);
            JsonObject result = new JsonObject();
            result.addProperty("place_id", placeId);
            result.addProperty("formatted_address", p.get("description").getAsString());
            result.add("geometry", geometry);
            o.add("result", result);
            o.addProperty("status", "OK");
            return WebService.json(200, o);
        }
        // An unknown place id gets HTTP 404 here, while the Places web service answers HTTP 200
        // with NOT_FOUND in the body.
        o.addProperty("status", "NOT_FOUND");
        return WebService.json(404, o);
    }
}
