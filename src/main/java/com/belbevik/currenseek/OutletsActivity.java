/*
 * Shows currency exchange outlets around a chosen location, on a map and in a list, with a bar
 * that sums up how far the rates spread. onCreate reads the currencies, search radius and amount
 * from the intent extras, restores any saved response and wires the map and list fragments. setMap
 * must run before any camera-driven fetch, since fetchOutlets() reads the map's visible region.
 * Searches come from camera moves, a picked place or the my-location button, and all of them go
 * through RestClient. Each reply reaches onResult, which discounts every rate, sorts the outlets,
 * feeds the map fragment and list, and fills the bar labels.
 */
package com.belbevik.currenseek;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.belbevik.currenseek.custom.CustomActivity;
import com.belbevik.currenseek.custom.LocationChangeListener;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.model.Place;
import com.belbevik.currenseek.ui.OutletList;
import com.belbevik.currenseek.ui.OutletMapFragment;
import com.belbevik.currenseek.util.ExchangePointComparator;
import com.belbevik.currenseek.util.LocationFinder;
import com.belbevik.currenseek.util.PlacesAutoCompleteAdapter;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutletsActivity extends CustomActivity implements
        RestClientListener, AdapterView.OnItemClickListener, LocationChangeListener {

    /**
     * Taken from the intent's sort_by_rate extra; when set, replies are sorted by rate instead of
     * distance.
     */
    private boolean sortByRate;
    /**
     * True when the intent carried HAVE_AMOUNT, false for WANT_AMOUNT; it picks the discount mode
     * and the direction of the disparity bar.
     */
    private boolean is_haveAmount;
    /**
     * have_amount is the intent's HAVE_AMOUNT, and 0 for a wanted amount or when the intent has
     * neither amount key.
     */
    private double have_amount;
    /**
     * The amount the user typed, either the amount held or the amount wanted, passed to every rate
     * calculation and to both fragments' loadData.
     */
    private double userValue;
    private GoogleMap mMap;
    private OutletMapFragment mapFragment;
    private OutletList outletList;
    public String fromCurrency;
    public String toCurrency;
    public Location selectedLocation;
    /**
     * Stays false until the first reply with extension first/last has been drawn; while false,
     * every camera move starts a new fetch. Nothing here sets it back to false.
     */
    private boolean zoomUpdated = false;
    private ToggleButton toggleButton;
    private ViewSwitcher switcher;
    /**
     * Unmodified copy of the last non-empty reply, saved in onSaveInstanceState and replayed
     * through onResult on recreation.
     */
    private JSONObject dataResponse;
    private List<JSONObject> exchangePoints;
    private List<JSONObject> displayExchangePoints;
    /**
     * worstRate and bestRate come from the reply's extension last and first rate, before any
     * discount, and go to the map fragment as the colour range.
     */
    private double worstRate;
    private double bestRate;
    private String provider;
    private Location currentLocation;
    private float scale;
    /**
     * Search radius in kilometres: starts as the intent's DISTANCE divided by 1000, then each
     * reply replaces it with the farthest returned outlet.
     */
    public double distance;
    private Timer timer;
    private JSONArray discountArray;
    private JSONObject exchangePoint;
    private LinearLayout searchBar;
    private Advertisement advertisement;
    public boolean fromAlert;
    public String alertGuid;
    double data ;
    public Location getSelectedLocation() {
        return selectedLocation;
    }

    public float distanceRadius() {
        return (float)distance;
    }

    /**
     * Converts the radius to a map zoom level as 14.6 minus log2 of the kilometres, so 4 km gives
     * 12.6 and 1 km gives 14.6; the radius must be positive for a finite zoom.
     */
    private float radiusToZoom() {
        return (float)(14.6 - Math.log(distanceRadius()) / Math.log(2));
    }

    public float mapZoom() {
        Log.i("MAP", String.format("Radius for zoom: %f", radiusToZoom()));
        return radiusToZoom();
    }

    public List<JSONObject> getExchangePoints() {
        return exchangePoints;
    }

    /**
     * Amounts shown on markers and labels are in the currency received: toCurrency when an amount
     * held is given, otherwise fromCurrency.
     */
    public String getMarkerCurrency() {
        if (have_amount > 0)
            return toCurrency;
        else
            return fromCurrency;
    }

    /**
     * Stores the outlet and its discount list for the next scaledValue call, so this must be
     * called first.
     */
    public void setDiscount(JSONObject exchangePoint, JSONArray discountArray) {
        this.discountArray = discountArray;
        this.exchangePoint = exchangePoint;
    }

    /**
     * Timer runs its tasks on a background thread, and the map projection read by fetchOutlets()
     * must be read on the main thread, so the task posts the fetch back to the UI thread.
     */
    private class TimedFetcher extends TimerTask {
        @Override
        public void run() {
            OutletsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fetchOutlets();
                }
            });
        }
    }

    private JSONArray getDiscountArray() {
        return discountArray;
    }

    private JSONObject getExchangePoint() {
        return exchangePoint;
    }

    /**
     * Runs Util.getCalculatedRate on the outlet and discounts stored by setDiscount, with the mode
     * chosen by have_amount. If the calculation throws, the stack trace is printed and an empty
     * JSONObject is returned.
     */
    public JSONObject scaledValue(double value) {
        JSONObject discounted = new JSONObject();
        JSONArray discount = getDiscountArray();
        JSONObject exchangePoint = getExchangePoint();

        try {

            if (have_amount > 0) {
                discounted = Util.getCalculatedRate(exchangePoint, discount, value, true, userValue);
            } else {
                discounted = Util.getCalculatedRate(exchangePoint, discount, value, false, userValue);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return discounted;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outlets);

        advertisement = new Advertisement(this);
        advertisement.displayAdvert(getResources().getString(R.string.msg_search_screen), 5000);

        // The intent must carry extras; every value below is read from this bundle.
        Bundle bundle = getIntent().getExtras();
        //find view and pass
        Util.setViewTypeface((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content), this);

        // Extract data from bundle
        this.fromCurrency = bundle.getString("FROM_CUR");
        this.toCurrency = bundle.getString("TO_CUR");
        // The intent gives the radius in metres, and the rest of the class uses kilometres, e.g.
        // 5000 becomes 5.0.
        this.distance = bundle.getDouble("DISTANCE") / 1000;
        this.fromAlert = bundle.getBoolean("from_alert");
        if (fromAlert) {
            this.alertGuid = bundle.getString("alert_guid");
        }

        Log.i("MAP", String.format("Distance %f", distance));

        // HAVE_AMOUNT takes precedence when both keys are present; when neither is, have_amount
        // and userValue keep 0 and is_haveAmount stays false.
        if (bundle.containsKey("HAVE_AMOUNT")) {
            this.have_amount = bundle.getDouble("HAVE_AMOUNT");
            this.userValue = bundle.getDouble("HAVE_AMOUNT");
            this.is_haveAmount = true;
        } else if (bundle.containsKey("WANT_AMOUNT")) {
            this.have_amount = 0;
            bundle.getDouble("WANT_AMOUNT");
            userValue = bundle.getDouble("WANT_AMOUNT");
            this.is_haveAmount = false;
        }

        // Restore state
        if (savedInstanceState != null) {
            int displayedChild = savedInstanceState.getInt("TAB_NUMBER");
            // The switcher is looked up here so the saved tab can be shown before setupControls,
            // which looks it up again.
            switcher = (ViewSwitcher) findViewById(R.id.ViewSwitcher);
            switcher.setDisplayedChild(displayedChild);
            // On recreation the saved selection wins over the intent's, so a location picked after
            // launch is kept.
            this.selectedLocation = savedInstanceState.getParcelable("SEL_LOC");

            if (savedInstanceState.containsKey("DATA")) {
                try {
                    this.dataResponse = new JSONObject(savedInstanceState.getString("DATA"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            //new search and not recreating from state
            this.selectedLocation = bundle.getParcelable("SEL_LOC");
        }

        mapFragment = (OutletMapFragment) getSupportFragmentManager().findFragmentById(R.id.outletMap);
        outletList = (OutletList) getSupportFragmentManager().findFragmentById(R.id.outletList);

        this.sortByRate = bundle.getBoolean("sort_by_rate");

        if (this.sortByRate) {
            outletList.setSortByRate();
        }

        // searchBar must be assigned before setupControls, whose toggle listener shows it.
        searchBar = (LinearLayout) findViewById(R.id.search_bar);

        if (this.selectedLocation != null) {
            Log.d("Selected Location", this.selectedLocation.toString());
            mapFragment.selectedLocation = this.selectedLocation;
        }

        setupControls();

        this.scale = getResources().getDisplayMetrics().density;

        setupMapControls();

        TextView lblResultCount = (TextView) findViewById(R.id.lbl_results_cnt);


        // Replaying the saved reply rebuilds the outlet lists, map markers and labels without a
        // network call.
        if (this.dataResponse != null) {
            this.onResult("outlets", this.dataResponse);
        }
    }

    public void onToggle(View view) {
        ((RadioGroup) view.getParent()).check(view.getId());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // switcher is set by setupControls during onCreate, so it is present here.
        outState.putInt("TAB_NUMBER", switcher.getDisplayedChild());
        outState.putParcelable("SEL_LOC", this.selectedLocation);

        if (this.dataResponse != null) {
            outState.putString("DATA", this.dataResponse.toString());
        }
    }

    /**
     * Wires a newly available map: the my-location layer, button handler, padding and the camera
     * listener that drives fetches.
     */
    public void setMap(GoogleMap map) {
        this.mMap = map;

        // Turn on the My Location layer and the related control on the map.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            this.mMap.setMyLocationEnabled(false);
        } else {
            this.mMap.setMyLocationEnabled(true);
        }

        this.mMap.setOnMyLocationButtonClickListener(currentLocationClickListener);

        // Converts dp to pixels with rounding by adding 0.5 before truncating: at density 2.0, 10
        // dp gives 20 px and 80 dp gives 160 px for the top, leaving room for the search bar.
        this.mMap.setPadding((int) (10 * this.scale + 0.5f), (int) (80 * this.scale + 0.5f), (int) (10 * this.scale + 0.5f), (int) (40 * this.scale + 0.5f));

        this.mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

                if (!zoomUpdated) {
                    // Cancelling drops a fetch still pending from an earlier move; a cancelled
                    // Timer cannot schedule again, so a new one is created each time.
                    if (timer != null) {
                        timer.cancel();
                    }

                    // recreate new
                    timer = new Timer();
                    timer.schedule(new TimedFetcher(), 0);
                }
            }
        });
    }

    private void setupMapControls() {
        // Get the location manager
        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        // Picks the best enabled provider for an empty Criteria; the name only labels the Location
        // objects built in computeDistance and fetchOutlets().
        provider = locationManager.getBestProvider(criteria, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        System.out.println("####");
        System.out.println(grantResults);
    }

    /**
     * Returning true consumes the click so the map does not run its own centring; returning false
     * when no fix is known lets the default behaviour run.
     */
    private final GoogleMap.OnMyLocationButtonClickListener currentLocationClickListener = new GoogleMap.OnMyLocationButtonClickListener() {
        @Override
        public boolean onMyLocationButtonClick() {

            // currentLocation is assigned only here, from the map's newest fix on every press.
            currentLocation = mMap.getMyLocation();

            if (currentLocation != null) {


                onLocationChanged(currentLocation);
                return true;
            } else {
                return false;
            }

        }
    };

    /**
     * Builds two Location objects and measures between them with distanceTo, which gives metres,
     * then divides by 1000; 2500 m returns 2.5.
     */
    private double computeDistance(LatLng start, LatLng end) {
        Location startLoc = new Location(provider);
        startLoc.setLatitude(start.latitude);
        startLoc.setLongitude(start.longitude);

        Location endLoc = new Location(provider);
        endLoc.setLatitude(end.latitude);
        endLoc.setLongitude(end.longitude);

        //in kilometres
        return startLoc.distanceTo(endLoc) / 1000;
    }

    private void setupControls() {
        toggleButton = (ToggleButton) findViewById(R.id.toggle);
        switcher = (ViewSwitcher) findViewById(R.id.ViewSwitcher);
        toggleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.d("Toggle Button", "Event Fired");
                // Checked shows the next view in the switcher (the list); unchecked goes back to
                // the map and makes the search bar visible again.
                if (toggleButton.isChecked()) {
                    switcher.showNext();
                    Util.triggerTrackingEvent(OutletsActivity.this, "Switched to List View", null);
                } else {

                    switcher.showPrevious();
                    searchBar.setVisibility(View.VISIBLE);
                }
            }
        });

        AutoCompleteTextView searchTxt = (AutoCompleteTextView) findViewById(R.id.searchText);
        searchTxt.setAdapter(new PlacesAutoCompleteAdapter(this, R.layout.place_list_item));
        searchTxt.setOnItemClickListener(this);

        // The best-rate toggle tells the map fragment which outlets to emphasise, then reloads the
        // markers with the current rate range when outlets are loaded.
        ToggleButton tgl_max = (ToggleButton) findViewById(R.id.tgl_max);
        tgl_max.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                               @Override
                                               public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                                                   Util.triggerTrackingEvent(OutletsActivity.this, "Selected Best Rate on Disparity Bar", null);

                                                   mapFragment.setDisplayBestRate(isChecked);
                                                   if (exchangePoints != null && exchangePoints.size() > 0 ) {
                                                       mapFragment.loadData(exchangePoints, worstRate, bestRate, userValue, is_haveAmount);
                                                   }

                                               }

                                           }
        );

        setupMenu();
    }

    private void fetchOutlets() {
        // Searches around the centre of what the map shows; mMap must already be set through
        // setMap.
        LatLng centre = mMap.getProjection().getVisibleRegion().latLngBounds.getCenter();

        Location loc = new Location(provider);
        loc.setLatitude(centre.latitude);
        loc.setLongitude(centre.longitude);
        fetchOutlets(loc);
    }

    /**
     * The "outlets" tag routes the reply to onResult. The radius sent is the current distance
     * field, which is the farthest outlet of the previous reply once one has arrived.
     */
    private void fetchOutlets(Location location) {
        RestClient client = new RestClient("outlets", this);
        client.searchOutlets(location, this.fromCurrency, this.toCurrency, distance, PreferenceData.getDeviceRegistrationId(this));
    }

    /**
     * Sorts exchangePoints in place and reloads the list fragment with the user's amount and mode;
     * a null or empty list is left alone.
     */
    public void sort(ExchangePointComparator.ExchangeSortField sortField) {
        if (exchangePoints != null && exchangePoints.size() > 0) {
            Collections.sort(exchangePoints, new ExchangePointComparator(sortField));
            this.outletList.loadData(this.userValue,this.is_haveAmount);
        }
    }

    /**
     * Handles a search reply. It closes the advert, ignores a reply whose success is false, and
     * shows a toast then stops when meta.totalResults is 0, which keeps the earlier outlets on
     * screen. Every step after that sits in one try block, so a malformed reply stops midway,
     * leaving any earlier updates in place.
     */
    @Override
    public void onResult(String method, JSONObject data) {
        if (method.equals("outlets")) {
            Log.i("OUTLETS ACTIVITY", "OUTLETS RESP");

            this.advertisement.close();

            try {
                if (data.has("success")) {
                    if (!data.getBoolean("success")) {
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // no results
                if (data.has("meta")) {
                    JSONObject meta = data.getJSONObject("meta");
                    if (meta.has("totalResults")) {
                        if (meta.getInt("totalResults") == 0) {
                            Toast.makeText(this.getApplicationContext(), getResources().getString(R.string.no_outlets_found), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }

                // The copy is reparsed from the text, so the rate rewrites below do not reach it.
                this.dataResponse = new JSONObject(data.toString());
                JSONArray entries = data.getJSONArray("entries");
                this.exchangePoints = new ArrayList<JSONObject>();
                List<JSONObject> ratedEntries = new ArrayList<JSONObject>();

                // Both bounds start from the first entry's branch distance, which the reply gives
                // as a string, and the loop widens them.
                double nearestDistance = Double.parseDouble(entries.getJSONObject(0).getJSONObject("branch").getString("distance"));
                double farthestDistance = Double.parseDouble(entries.getJSONObject(0).getJSONObject("branch").getString("distance"));
                for (int i = 0; i < entries.length(); i++) {


                    double entryDistance = Double.parseDouble(entries.getJSONObject(i).getJSONObject("branch").getString("distance"));

                    if (entryDistance < nearestDistance) {
                        nearestDistance = entryDistance;
                    }
                    if (entryDistance > farthestDistance) {
                        farthestDistance = entryDistance;
                    }
                    JSONObject calculatedRate = Util.getCalculatedRate(entries.getJSONObject(i), entries.getJSONObject(i).getJSONArray("discounts"), entries.getJSONObject(i).getDouble("rate"), is_haveAmount, userValue);
                    // This writes the discounted rate back into the response itself. dataResponse
                    // is a copy taken before, so onSaveInstanceState stores the rates as received
                    // and a replay discounts them once.
                    entries.getJSONObject(i).put("rate", calculatedRate.getDouble("finalRate"));
                    ratedEntries.add(entries.getJSONObject(i));
                }

                // The next search uses the farthest outlet as its radius: outlets at 0.8, 2.3 and
                // 1.1 km give 2.3, which radiusToZoom turns into about 13.4.
                distance = farthestDistance;

                exchangePoints.addAll(ratedEntries);

                Toast.makeText(this.getApplicationContext(), String.format(getResources().getString(R.string.got_exchange_points), entries.length()), Toast.LENGTH_SHORT).show();

                JSONObject extension = data.getJSONObject("extension");

                // The sort, map update and labels run only when the extension names both a first
                // and last outlet; otherwise the outlets are stored but not drawn.
                if (extension.has("first") && extension.has("last")) {
                    JSONObject first = extension.getJSONObject("first");
                    JSONObject last = extension.getJSONObject("last");

                    //Sort by rate
                    if (this.sortByRate) {
                        sort(sortByRate ? ExchangePointComparator.ExchangeSortField.RATE : ExchangePointComparator.ExchangeSortField.DISTANCE);
                    } else {
                        sort(ExchangePointComparator.ExchangeSortField.DISTANCE);
                    }

                    this.bestRate = first.getDouble("rate");
                    this.worstRate = last.getDouble("rate");

                    mapFragment.loadData(exchangePoints, worstRate, bestRate, userValue,is_haveAmount);

                    // Marks the zoom as set, so later camera moves from the user no longer trigger
                    // fetches.
                    mapFragment.updateZoomRadius();

                    zoomUpdated = true;

                    TextView minLabel = (TextView) findViewById(R.id.lbl_min);
                    TextView avgLabel = (TextView) findViewById(R.id.lbl_avg);
                    ToggleButton maxLabel = (ToggleButton) findViewById(R.id.tgl_max);


                    double minValue = 0.0;
                    double maxValue = 0.0;
                    double avgValue =0.0;
                    // Takes the lowest and highest rate the map fragment reports, seeded from the
                    // first element.
                    List<Double> exchangeRates = mapFragment.getRates();
                    minValue=exchangeRates.get(0);
                    maxValue=exchangeRates.get(0);
                    double ratio = 0.0;
                    for(Double exchangeRate  :exchangeRates)
                    {
                       if(exchangeRate < minValue)
                       {
                           minValue = exchangeRate;
                       }

                        if(exchangeRate > maxValue)
                        {
                            maxValue = exchangeRate;
                        }
                    }

                    // The spread is a percentage. With an amount held, min 4.00 and max 4.20 give
                    // a ratio of 1.05, shown as 5.0 %. With an amount wanted, min 95 and max 100
                    // give 0.95, also shown as 5.0 %.
                    if(is_haveAmount) {
                        ratio = maxValue / minValue;
                        avgValue = (ratio - 1) * 100;
                    }
                    else
                    {
                        ratio = minValue / maxValue;
                        avgValue = (1 - ratio) * 100;
                    }

                    // When a wanted amount is given, the label and toggle show the range the other way round
                    double labelValue = is_haveAmount ? minValue : maxValue;
                    double toggleValue = is_haveAmount ? maxValue : minValue;
                    String toCurrencyMax = null;

                    // MYR amounts keep two decimals, such as 12.35; other currencies are rounded
                    // to whole units, so 1234.56 shows as 1235.
                    if(getMarkerCurrency().equalsIgnoreCase("MYR"))
                    {
                        minLabel.setText(String.format("%s %s", getMarkerCurrency(), new  DecimalFormat("#0.00").format(labelValue)));
                        toCurrencyMax = new  DecimalFormat("#0.00").format(toggleValue);


                    }
                    else
                    {
                        minLabel.setText(String.format("%s %s", getMarkerCurrency(), Math.round(labelValue)));
                        toCurrencyMax = String.valueOf(Math.round(toggleValue));

                    }

                    // The toggle keeps the same text when on and off, so switching it does not
                    // change what it displays.
                    maxLabel.setText(String.format("%s %s", getMarkerCurrency(), toCurrencyMax));
                    maxLabel.setTextOff(String.format("%s %s", getMarkerCurrency(), toCurrencyMax));
                    maxLabel.setTextOn(String.format("%s %s", getMarkerCurrency(), toCurrencyMax));

                    avgLabel.setText(String.format("%.1f %%", avgValue));

                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides or shows the keyboard by toggling it, shows the place description, and asks
     * LocationFinder to resolve the place id with this activity as its location listener.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Place place = (Place) adapterView.getItemAtPosition(position);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        Toast.makeText(this, place.getDescription(), Toast.LENGTH_SHORT).show();
        new LocationFinder(getBaseContext(), this).findLocationByPlaceId(place.getPlaceId());
    }

    @Override
    public void onLocationChanged(Location location) {
        this.selectedLocation = location;
        mapFragment.onLocationChanged(location);
        fetchOutlets(location);
    }

    @Override
    public void onResult(String method, JSONArray data) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        // Cancelling the timer stops a queued camera fetch from running while the activity is
        // stopped; setting it to null lets the camera listener start a new one later.
        super.onStop();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        FlurryAgent.onEndSession(this);
    }

    /**
     * Degrees to radians, so 180 gives π.
     */
    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    /**
     * Radians to degrees, so π gives 180.
     */
    private double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }


}
