/*
 * Shows the results of a currency-exchange outlet search as rate-labelled markers on a Google map
 * inside OutletsActivity, and turns a tap on a marker into a booking page. The map arrives
 * asynchronously: once it is ready it is configured, handed to the activity, and centred on any
 * location already selected. loadData stores the user's amount and direction, redraws the
 * selection marker and one marker per result, and records each marker's JSON in markerLookup. The
 * tap handler reads that lookup together with UserVal and is_haveAmount to compute amounts and
 * build the booking link. Taps only act for a logged-in user; otherwise a login dialog opens, and
 * its Facebook callback results are passed on through onActivityResult.
 */
package com.belbevik.currenseek.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.belbevik.currenseek.OutletsActivity;
import com.belbevik.currenseek.PreferenceData;
import com.belbevik.currenseek.R;
import com.belbevik.currenseek.WebViewActivityAds;
import com.belbevik.currenseek.custom.CustomDialog;
import com.belbevik.currenseek.util.IntentDataHolder;
import com.belbevik.currenseek.util.Util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutletMapFragment extends Fragment {

    /**
     * Host activity, cast in onAttach. It supplies the currencies, distance, zoom, selected
     * location, marker currency and the discount and scaling calculations used here.
     */
    private OutletsActivity myContext;
    /**
     * Null until onMapReady runs. updateZoomRadius and onLocationChanged do nothing while it is
     * null.
     */
    private GoogleMap mMap;
    /**
     * fromAmount, toAmount, collectionDateTime and finalRate are written by the marker tap handler
     * and read later in the same call to build the booking URL. Because they are fields, values
     * from an earlier tap stay until they are overwritten.
     */
    private double fromAmount;
    private double toAmount;
    private long collectionDateTime;
    private double finalRate;
    private View view;
    /**
     * Maps each branch marker drawn by loadData to the search result it came from. It is replaced
     * by a new map on every loadData and is null before the first one, and the tap handler ignores
     * taps while it is null.
     */
    private HashMap<Marker, JSONObject> markerLookup;
    private MapView mapView;
    /**
     * Screen density, set in onAttach and used by setUpMap to convert dp padding to pixels.
     */
    private float scale;

    /**
     * When true, loadData draws only best-rate markers and skips the others.
     */
    private boolean displayBestRate;
    /**
     * Location applied once the map is ready; only onMapReady reads it.
     */
    public Location selectedLocation;
    private TextView lblResultsCnt;
    /**
     * Centre of the circle drawn by drawCircle, set in onLocationChanged.
     */
    private LatLng selectedLatLng;
    /**
     * Set by loadData. It chooses whether the highest or lowest scaled total counts as best, which
     * amounts are derived from UserVal in the tap handler, and the currency order passed to the
     * alert dialog.
     */
    private boolean is_haveAmount;
    /**
     * User-entered amount from loadData. It is truncated to int for the alert dialog and used as a
     * double in the rate and amount calculations.
     */
    private double UserVal;
    /**
     * Scaled totals of every result in the last loadData, in list order, including results whose
     * markers were skipped.
     */
    private List<Double> rates = new ArrayList<Double>();
    /**
     * Created lazily by verifyLogin and kept so that onActivityResult forwards results to the same
     * manager the login dialog was given.
     */
    private CallbackManager callbackManager;

    /**
     * Takes effect on the next loadData; markers already on the map are not changed.
     */
    public void setDisplayBestRate(boolean displayBestRate) {
        this.displayBestRate = displayBestRate;
    }

    @SuppressWarnings("unused")
    public List<Double> getRates() {
        return rates;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if the fragment is attached to any other activity.
        myContext = (OutletsActivity) activity;

        scale = getResources().getDisplayMetrics().density;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //INITILIZE MAPVIEW AND REQUIRED INSTANCES
        View view = inflater.inflate(R.layout.fragment_outlet_map, container, false);

        // MapView needs its lifecycle calls forwarded. onCreate receives the saved state, and
        // onResume is called straight away so the map starts rendering without waiting for the
        // fragment's own onResume.
        mapView = view.findViewById(R.id.searchResultMapView);

        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        try {
            // If initialization throws, the error is only logged and the view is still returned.
            MapsInitializer.initialize(getActivity().getApplicationContext());

        } catch (Exception pException) {
            pException.printStackTrace();
        }
        // Kept for setupControls, which runs later in onActivityCreated.
        this.view = view;
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //MAP INSTANCE
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                mMap = googleMap;
                // setUpMap runs before the detach check, so the marker listener is installed even
                // when the activity is already gone.
                setUpMap();

                if (getActivity() == null) {
                    // The fragment may already be detached from its activity.
                    return;
                }

                ((OutletsActivity) getActivity()).setMap(googleMap);

                // A location chosen before the map was ready is applied here; once the map exists,
                // onLocationChanged draws directly.
                if (selectedLocation != null) {
                    onLocationChanged(selectedLocation);
                }
            }
        });

        // Controls
        setupControls(view);
    }

    private void setupControls(View view) {
        lblResultsCnt = view.findViewById(R.id.lbl_results_cnt);
        TextView alertBtn = view.findViewById(R.id.set_alerts);
        alertBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // When offline, no dialog is built and only a message box is shown.
                        if (Util.isInternetAvailable(myContext)) {

                            // The two constructor calls differ only in the order of the
                            // currencies: toCurrency comes first when is_haveAmount is false. The
                            // distance is multiplied by 1000, so 2.5 becomes 2500.0.
                            CustomDialog customDialog = is_haveAmount ?
                                    new CustomDialog(getActivity(),
                                            "add_alert",
                                            is_haveAmount,
                                            (int) UserVal,
                                            myContext.distance * 1000.0,
                                            myContext.fromCurrency,
                                            myContext.toCurrency,
                                            myContext.selectedLocation)
                                    :
                                    new CustomDialog(getActivity(),
                                            "add_alert",
                                            is_haveAmount,
                                            (int) UserVal,
                                            myContext.distance * 1000.0,
                                            myContext.toCurrency,
                                            myContext.fromCurrency,
                                            myContext.selectedLocation);

                            customDialog.show();
                        } else {
                            Util.showMessageBox(myContext, getResources().getString(R.string.no_internet_connection));
                        }
                    }
                }
        );
    }

    /**
     * Math.log is the natural log. For radius 5: 5 / ln 2 ≈ 7.21, ln 7.21 ≈ 1.98, and 14.6 - 1.98
     * gives about 12.62.
     */
    private float radiusToZoom(float radius) {
        double zoomLevel = (14.6 - Math.log(radius / Math.log(2)));
        return (float) zoomLevel;
    }

    private void setUpMap() {
        mMap.getUiSettings().setZoomControlsEnabled(true);

        // Padding is 10dp on the left and right and 40dp on the top and bottom, rounded by adding
        // 0.5 before the int cast. At density 3 that gives 30px and 120px.
        mMap.setPadding((int) (10 * scale + 0.5f), (int) (40 * scale + 0.5f), (int) (10 * scale + 0.5f), (int) (40 * scale + 0.5f));

        mMap.setOnMarkerClickListener(
                new GoogleMap.OnMarkerClickListener() {

                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Without a login, verifyLogin shows the login dialog and the tap falls
                        // through to return false.
                        if (verifyLogin()) {
                            // Before any loadData, and for the selection marker, which is never
                            // put into the lookup, the handler returns false and does nothing
                            // more.
                            if (markerLookup == null) {
                                return false;
                            }

                            JSONObject obj = markerLookup.get(marker);
                            if (obj == null) {
                                return false;
                            }

                            // A tracking failure is only logged and does not stop the booking
                            // flow.
                            try {
                                JSONObject branch = obj.getJSONObject("branch");
                                Util.triggerTrackingEvent(myContext, "Selected Outlet (List View)", String.valueOf(branch.getInt("id")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // discounts may be either a string holding a JSON array or an array
                            // itself. Parsing it as a string is tried first and the array getter
                            // is the fallback. If both fail, discountArray stays null and is
                            // passed on as null.
                            JSONArray discountArray = null;
                            try {
                                String discountStr = obj.getString("discounts");
                                discountArray = new JSONArray(discountStr);
                            } catch (Exception e) {
                                try {
                                    discountArray = obj.getJSONArray("discounts");
                                } catch (JSONException e2) {
                                    e2.printStackTrace();
                                }
                            }

                            JSONObject rateObj = null;
                            JSONObject myrAmountObj = null;
                            try {
                                // With a held amount, the from side comes from UserVal. For MYR it
                                // is UserVal's calculated from_amount, otherwise UserVal rounded.
                                // toAmount is the rate's totalAmount when to is MYR, otherwise the
                                // calculated to_amount rounded.
                                if (is_haveAmount) {
                                    final double rate = obj.getDouble("rate");
                                    try {
                                        rateObj = Util.getCalculatedRate(obj, discountArray, rate, true, UserVal);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        return false;
                                    }

                                    JSONObject fromObj = obj.getJSONObject("from");
                                    if (fromObj.getString("shortCode").equalsIgnoreCase("MYR")) {
                                        myrAmountObj = Util.getCalculatedAmount(UserVal, obj.getDouble("rate"), true);
                                        // Locale.US keeps the decimal separator a dot so
                                        // parseDouble accepts the text. For example, 1234.567
                                        // formats to "1234.57" and parses back to 1234.57.
                                        DecimalFormat dt = new DecimalFormat("#0.00", DecimalFormatSymbols.getInstance(Locale.US));
                                        fromAmount = Double.parseDouble(dt.format(myrAmountObj.getDouble("from_amount")));
                                    } else {
                                        // Math.round returns a long, so 99.6 is stored as 100.0.
                                        fromAmount = Math.round(UserVal);
                                    }

                                    JSONObject toObj = obj.getJSONObject("to");
                                    if (toObj.getString("shortCode").equalsIgnoreCase("MYR")) {
                                        toAmount = rateObj.getDouble("totalAmount");
                                    } else {
                                        toAmount = Math.round(myrAmountObj.getDouble("to_amount"));
                                    }
                                    // The collection time and final rate come from
                                    // getCalculatedRate and are used only in the booking URL
                                    // below.
                                    collectionDateTime = rateObj.getLong("finalGettingDateTime");
                                    finalRate = rateObj.getDouble("finalRate");
                                } else {
                                    // This mirrors the branch above with the sides swapped.
                                    // toAmount is derived from UserVal, and fromAmount is the
                                    // rate's totalAmount for MYR, otherwise the calculated
                                    // from_amount rounded.
                                    final double rate = obj.getDouble("rate");
                                    try {
                                        rateObj = Util.getCalculatedRate(obj, discountArray, rate, false, UserVal);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        return false;
                                    }

                                    JSONObject toObj = obj.getJSONObject("to");
                                    if (toObj.getString("shortCode").equalsIgnoreCase("MYR")) {
                                        myrAmountObj = Util.getCalculatedAmount(UserVal, obj.getDouble("rate"), false);
                                        DecimalFormat dt = new DecimalFormat("#0.00", DecimalFormatSymbols.getInstance(Locale.US));
                                        toAmount = Double.parseDouble(dt.format(myrAmountObj.getDouble("to_amount")));
                                    } else {
                                        toAmount = Math.round(UserVal);
                                    }
                                    JSONObject fromObj = obj.getJSONObject("from");
                                    if (fromObj.getString("shortCode").equalsIgnoreCase("MYR")) {
                                        fromAmount = rateObj.getDouble("totalAmount");
                                    } else {
                                        fromAmount = Math.round(myrAmountObj.getDouble("from_amount"));
                                    }
                                    collectionDateTime = rateObj.getLong("finalGettingDateTime");
                                    finalRate = rateObj.getDouble("finalRate");
                                }
                            } catch (JSONException e) {
                                // A missing key ends the tap here, and fields already assigned in
                                // this call keep their new values.
                                e.printStackTrace();
                                return false;
                            }


                            DecimalFormat toUseDecimal;
                            double toUseValue;

                            // Both branches use the same four-decimal pattern. Without a held
                            // amount the rate is inverted, so a finalRate of 0.25 becomes 4.0. The
                            // result is then multiplied by the result's scale: 4.0 with scale 100
                            // formats as "400.0000".
                            if (!is_haveAmount) {
                                toUseDecimal = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.US));
                                toUseValue = 1 / finalRate;
                            } else {
                                toUseDecimal = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.US));
                                toUseValue = finalRate;
                            }

                            try {
                                String rateStr = toUseDecimal.format(toUseValue * obj.getInt("scale"));
                                // The URL carries the currencies, both amounts, the collection
                                // date as dd/MM/yyyy HH:mm, the rate string, the branch id and the
                                // is_haveAmount flag. Only the branch name and the address lines,
                                // joined by a space, are URI-encoded.
                                final String bookingUrl = String.format("%sbooking/booking/conf?fCur=%s&fAmt=%s&tCur=%s&tAmt=%s&cBy=%s&rate=%s&branchId=%s&iHave=%s&bName=%s&bAdd=%s", "https://partner.example/", obj.getJSONObject("from").getString("shortCode"), String.valueOf(fromAmount), obj.getJSONObject("to").getString("shortCode"), String.valueOf(toAmount), Util.getDate(collectionDateTime, "dd/MM/yyyy HH:mm"), rateStr, obj.getJSONObject("branch").getString("id"), String.valueOf(is_haveAmount), Uri.encode(obj.getJSONObject("branch").getString("name")), Uri.encode(obj.getJSONObject("branch").getString("addressLine1") + " " + obj.getJSONObject("branch").getString("addressLine2")));

                                // final, and assigned exactly once in each of the four branches
                                // below.
                                final double amount;

                                // amount is always the amount on the non-MYR side of the pair. If
                                // the user has an MYR amount it is the converted toAmount. If the
                                // user has a foreign amount it is UserVal. If the user wants a
                                // foreign amount and pays MYR it is UserVal. Otherwise it is
                                // fromAmount.
                                if (is_haveAmount) {
                                    if (obj.getJSONObject("from").getString("shortCode").equalsIgnoreCase("MYR")) {
                                        amount = toAmount;
                                    } else {
                                        amount = UserVal;
                                    }
                                } else {
                                    if (obj.getJSONObject("from").getString("shortCode").equalsIgnoreCase("MYR")) {
                                        amount = UserVal;
                                    } else {
                                        amount = fromAmount;
                                    }
                                }
                                // Stays null when the booking page opens, so no toast is shown.
                                String notifyMessage = null;
                                // The booking page also opens when only isManualApproal is true.
                                // The else chain below skips that check and reaches the same
                                // launch, so manual approval only changes the outcome when booking
                                // is open, the value is above the minimum and isBookingDisallowed is
                                // false.
                                if (Util.isBookingOpen(obj) && !Util.isMinValue(obj, amount) && !Util.isManualApproal(obj, amount) && !Util.isBookingDisallowed(obj)) {

                                    // The URL is handed over through the shared IntentDataHolder
                                    // singleton under the key "link", not as an intent extra.
                                    // Clearing first drops any data left from an earlier launch.
                                    IntentDataHolder dataHolder = IntentDataHolder.getInstance();
                                    dataHolder.clear();
                                    dataHolder.putData("link", bookingUrl);
                                    Intent intent = new Intent(getActivity(), WebViewActivityAds.class);
                                    startActivity(intent);
                                } else {
                                    // Messages are chosen in priority order: closed first, then
                                    // below the minimum, then disallowed.
                                    if (!Util.isBookingOpen(obj)) {
                                        notifyMessage = getString(R.string.booking_closed);
                                    } else if (Util.isMinValue(obj, amount)) {
                                        notifyMessage = getString(R.string.limit);
                                    } else if (Util.isBookingDisallowed(obj)) {
                                        notifyMessage = getString(R.string.no_bookings);
                                    } else {
                                        IntentDataHolder dataHolder = IntentDataHolder.getInstance();
                                        dataHolder.clear();
                                        dataHolder.putData("link", bookingUrl);
                                        Intent intent = new Intent(getActivity(), WebViewActivityAds.class);
                                        startActivity(intent);
                                    }
                                }

                                // The toast uses getActivity() because it runs inside the listener
                                // rather than on the fragment's own thread of calls.
                                if (notifyMessage != null)
                                    Toast.makeText(getActivity(), notifyMessage, Toast.LENGTH_SHORT).show();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Every path returns false, so the map also applies its default marker tap
                        // behaviour after this handler.
                        return false;
                    }
                });
    }

    /**
     * Zooms around the current camera target to the activity's zoom level; does nothing before the
     * map is ready.
     */
    public void updateZoomRadius() {
        if (mMap != null) {
            mMap.animateCamera(CameraUpdateFactory.zoomTo(myContext.mapZoom()));
        }
    }

    /**
     * Returns true only for a logged-in user. Otherwise it shows a login dialog bound to the
     * callback manager and this fragment, and returns false so the caller stops.
     */
    private boolean verifyLogin() {
        if (PreferenceData.getUserLoggedInStatus(myContext)) {
            return true;
        } else {
            // Reused across calls so that onActivityResult always forwards to the manager the
            // latest dialog received.
            if (callbackManager == null) {
                callbackManager = CallbackManager.Factory.create();
            }
            CustomDialog customDialog = new CustomDialog(myContext,
                    "login_booking",
                    callbackManager,
                    this);
            customDialog.show();

            return false;
        }
    }

    /**
     * Does nothing until the map exists; onMapReady replays selectedLocation instead.
     */
    public void onLocationChanged(Location location) {
        if (mMap == null) {
            return;
        }

        // This clears branch markers as well. Only the selection marker is redrawn; the results
        // of the search that OutletsActivity starts for the new place come back through loadData.
        mMap.clear();

        double lat = location.getLatitude();
        double lon = location.getLongitude();

        LatLng ll = new LatLng(lat, lon);
        // moveCamera centres the map instantly, then animateCamera zooms around that centre.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(ll));

        mMap.animateCamera(CameraUpdateFactory.zoomTo(myContext.mapZoom()));
        selectedLatLng = ll;

        // The marker is placed at myContext.getSelectedLocation(), not at the location passed in.
        drawSelectionMarker();
    }

    private void drawCircle() {
        // The Maps radius is in metres, so distanceRadius() of 3 gives a 3000 m circle. The fill
        // colour string is ARGB with alpha 0x50, making the fill partly transparent.
        CircleOptions circleOptions = new CircleOptions().center(selectedLatLng).radius(myContext.distanceRadius() * 1000).strokeWidth(2).strokeColor(Color.BLUE).fillColor(Color.parseColor("#500084d3"));

        mMap.addCircle(circleOptions);
    }

    private void drawSelectionMarker() {
        //DRAW THE SELECTION MARKER
        MarkerOptions selectionMarker = new MarkerOptions().position(new LatLng(myContext.getSelectedLocation().getLatitude(), myContext.getSelectedLocation().getLongitude())).icon(BitmapDescriptorFactory.fromResource(R.drawable.location_yellow));

        // Placed on the map before any branch markers and not added to markerLookup.
        mMap.addMarker(selectionMarker);
    }

    /**
     * Stores UserVal and is_haveAmount for later taps, then clears the map, redraws the selection
     * marker, and starts a fresh markerLookup and rates. A first pass finds the minimum and
     * maximum scaled totals, and a second pass draws markers. Any exception is logged and stops
     * drawing, leaving the markers already added in place.
     */
    public void loadData(List<JSONObject> searchResultList, double fromVal, double toVal, double UserValue, boolean is_Have_Amount) {

        UserVal = UserValue;
        is_haveAmount = is_Have_Amount;
        try {
            //CLEAR PREVIOUS CONTENT
            mMap.clear();
            drawSelectionMarker();
            markerLookup = new HashMap<Marker, JSONObject>();
            rates.clear();
            IconGenerator iconFactory = new IconGenerator(myContext);

            //SET THE COUNTER NO MARKERS DETECTED
            if (searchResultList != null) {
                // Shows the size of the whole list, including results that displayBestRate later
                // hides.
                lblResultsCnt.setText(String.format(getResources().getString(R.string.results_found), searchResultList.size()));
            } else {
                lblResultsCnt.setText(getResources().getString(R.string.no_results));
            }

            String markerCurrency = myContext.getMarkerCurrency();


            //Initialize the standard type rate and best type rate i.e. minimum rate and maximum rate
            JSONObject firstObj = searchResultList.get(0);
            JSONArray discountArray = new JSONArray(firstObj.getString("discounts"));
            // setDiscount is called with each result right before its scaledValue, and the same
            // pair repeats in both loops below.
            myContext.setDiscount(firstObj, discountArray);

            JSONObject firstScaledObj = myContext.scaledValue(firstObj.getDouble("rate"));

            double minRate = firstScaledObj.getDouble("totalAmount");
            double maxRate = firstScaledObj.getDouble("totalAmount");

            for (int i = 0; i < searchResultList.size(); i++) {
                JSONObject resultObj = searchResultList.get(i);
                discountArray = new JSONArray(resultObj.getString("discounts"));
                myContext.setDiscount(resultObj, discountArray);

                JSONObject scaledObj = myContext.scaledValue(resultObj.getDouble("rate"));
                double scaledTotalAmount = scaledObj.getDouble("totalAmount");

                // For totals 410, 425 and 418, minRate ends at 410 and maxRate at 425.
                if (scaledTotalAmount < minRate) {
                    minRate = scaledTotalAmount;
                }

                if (scaledTotalAmount > maxRate) {
                    maxRate = scaledTotalAmount;
                }
            }

            for (int i = 0; i < searchResultList.size(); i++) {
                //GET THE ITEM AT CURRENT POSITION
                JSONObject obj = searchResultList.get(i);
                JSONObject branchObj = obj.getJSONObject("branch");
                Double rate = obj.getDouble("rate");

                String discountStr = obj.getString("discounts");
                JSONArray branchDiscounts = new JSONArray(discountStr);
                myContext.setDiscount(obj, branchDiscounts);

                JSONObject scaledObj = myContext.scaledValue(rate);

                // Added before the skip check, so rates keeps every result even when its marker is
                // skipped.
                rates.add(scaledObj.getDouble("totalAmount"));


                // With a held amount the highest total is best, otherwise the lowest. Every result
                // equal to the best is drawn green. For the totals 410, 425 and 418 with
                // is_haveAmount false, only 410 is green, and if displayBestRate is true the other
                // two get no marker.
                if ((is_haveAmount && scaledObj.getDouble("totalAmount") == maxRate) ||
                        (!is_haveAmount && scaledObj.getDouble("totalAmount") == minRate)) {

                    iconFactory.setStyle(IconGenerator.STYLE_GREEN);
                    iconFactory.setTextAppearance(myContext, R.style.iconGenTextBest);

                } else if (!displayBestRate) {
                    iconFactory.setStyle(IconGenerator.STYLE_DEFAULT);
                    iconFactory.setTextAppearance(myContext, R.style.iconGenText);
                } else {
                    continue;
                }

                Bitmap iconBitmap;

                // MYR markers show two decimals, so 410.5 appears as "410.50". Other currencies
                // are rounded to whole numbers, so 410.5 appears as "411".
                if (markerCurrency.equalsIgnoreCase("MYR")) {
                    DecimalFormat dt = new DecimalFormat("#0.00");
                    iconBitmap = iconFactory.makeIcon(String.format("%s", dt.format(scaledObj.getDouble("totalAmount"))));
                } else {
                    iconBitmap = iconFactory.makeIcon(String.format("%s", Math.round(scaledObj.getDouble("totalAmount"))));
                }

                //GET THE MARKER LATITUDE AND LONGITUDE
                double lat = Double.parseDouble(branchObj.getString("latitude"));
                double lon = Double.parseDouble(branchObj.getString("longitude"));

                //CREATE A MARKER FOR THE BRANCH SHOWING ITS RATE
                MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(lat, lon)).icon(BitmapDescriptorFactory.fromBitmap(iconBitmap));

                Marker branchMarker = mMap.addMarker(markerOptions);
                branchMarker.showInfoWindow();
                // This key is how the tap handler finds the result for this marker.
                markerLookup.put(branchMarker, obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
