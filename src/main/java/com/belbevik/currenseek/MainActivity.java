package com.belbevik.currenseek;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevik.currenseek.custom.CustomActivity;
import com.belbevik.currenseek.custom.CustomDialog;
import com.belbevik.currenseek.custom.LocationChangeListener;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.event.OfferEvent;
import com.belbevik.currenseek.model.Notification;
import com.belbevik.currenseek.model.Place;
import com.belbevik.currenseek.ui.OutletListView;
import com.belbevik.currenseek.util.CurrencyListAdapter;
import com.belbevik.currenseek.util.ExchangePointComparator;
import com.belbevik.currenseek.util.LocationFinder;
import com.belbevik.currenseek.util.PlacesAutoCompleteAdapter;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher and home screen: the exchange points near the device's location (OutletListView),
 * a search form that opens OutletsActivity, the app menu, and an offer opened from a push.
 */
public class MainActivity extends CustomActivity implements RestClientListener, LocationChangeListener,
        AdapterView.OnItemClickListener {

    /**
     * The other side of the default pair, as RateTracker pairs the travel currency.
     */
    private static final String HOME_CURRENCY = "MYR";
    public static final int LOCATION_PERMISSIONS = 3;

    private final List<JSONObject> exchangePoints = new ArrayList<JSONObject>();
    private OutletListView outletListView;
    private Spinner spinnerFrom, spinnerTo;
    private EditText amount;
    private RadioGroup haveWant;
    private Location currentLocation;
    private Location selectedLocation;
    private LocationManager locationManager;
    private boolean resumed;

    /**
     * Takes the first fix when no last known location was available.
     */
    private final LocationListener deviceLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            locationManager.removeUpdates(this);
            onDeviceLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * The exchange points the home list shows.
     */
    public List<JSONObject> getExchangePoints() {
        return exchangePoints;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Util.setViewTypeface((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content), this);

        outletListView = (OutletListView) getFragmentManager().findFragmentById(R.id.outlet_list_view);
        setupSearchForm();
        setupMenu();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        findDeviceLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        showPendingOffer();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (locationManager != null) {
            locationManager.removeUpdates(deviceLocationListener);
        }
        super.onDestroy();
    }

    private void setupSearchForm() {
        CurrencyListAdapter adapter = new CurrencyListAdapter(this);
        spinnerFrom = (Spinner) findViewById(R.id.spinner_from);
        spinnerTo = (Spinner) findViewById(R.id.spinner_to);
        spinnerFrom.setAdapter(adapter);
        spinnerTo.setAdapter(adapter);
        // The travel currency against MYR, or MYR against USD when MYR is the travel currency.
        String travelCurrency = PreferenceData.getTravelCurrency(this);
        spinnerFrom.setSelection(adapter.getPosition(travelCurrency));
        spinnerTo.setSelection(adapter.getPosition(HOME_CURRENCY.equals(travelCurrency) ? "USD" : HOME_CURRENCY));

        amount = (EditText) findViewById(R.id.amount);
        haveWant = (RadioGroup) findViewById(R.id.have_want);
        final TextView toGetOrFrom = (TextView) findViewById(R.id.to_get_or_from);
        haveWant.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                toGetOrFrom.setText(checkedId == R.id.radio_have ? R.string.to_get : R.string.from);
            }
        });

        AutoCompleteTextView place = (AutoCompleteTextView) findViewById(R.id.place_text);
        place.setAdapter(new PlacesAutoCompleteAdapter(this, R.layout.place_list_item));
        place.setOnItemClickListener(this);

        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
    }

    /**
     * Opens the results for the form: "I have" the amount of the first currency to get the
     * second, or "I want" the amount of the first for the second, which OutletsActivity takes as
     * the pair the other way round (as an alert for a wanted amount does). The place picked, or
     * else the device's location, is the centre.
     */
    private void search() {
        String text = amount.getText().toString().trim();
        if (text.length() == 0) {
            Toast.makeText(this, R.string.amount_cannot_be_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        double value;
        try {
            value = Double.parseDouble(text);
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.amount_cannot_be_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (value <= 0) {
            Toast.makeText(this, R.string.amount_cannot_be_zero, Toast.LENGTH_SHORT).show();
            return;
        }
        Location location = selectedLocation != null ? selectedLocation : currentLocation;
        if (location == null) {
            Toast.makeText(this, R.string.main_no_location, Toast.LENGTH_SHORT).show();
            return;
        }
        String first = spinnerFrom.getSelectedItem().toString();
        String second = spinnerTo.getSelectedItem().toString();

        Intent intent = new Intent(this, OutletsActivity.class);
        intent.putExtra("SEL_LOC", location);
        intent.putExtra("DISTANCE", PreferenceData.getPrefDefaultSearchRadius(this) * 1000.0);
        intent.putExtra("sort_by_rate", true);
        if (haveWant.getCheckedRadioButtonId() == R.id.radio_want) {
            intent.putExtra("WANT_AMOUNT", value);
            intent.putExtra("FROM_CUR", second);
            intent.putExtra("TO_CUR", first);
        } else {
            intent.putExtra("HAVE_AMOUNT", value);
            intent.putExtra("FROM_CUR", first);
            intent.putExtra("TO_CUR", second);
        }
        startActivity(intent);
    }

    /**
     * The last known location (GPS, else network), or else the first fix to come.
     */
    private void findDeviceLocation() {
        if (!Util.isPermissionsGranted(this, LOCATION_PERMISSIONS)) {
            Util.requestPermissions(this, LOCATION_PERMISSIONS);
            return;
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            onDeviceLocation(location);
        } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, deviceLocationListener);
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, deviceLocationListener);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSIONS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            findDeviceLocation();
        }
    }

    /**
     * Loads the exchange points within the default search radius of the device, for the form's
     * default pair.
     */
    private void onDeviceLocation(Location location) {
        currentLocation = location;
        new RestClient("outlets", this).searchOutlets(location, spinnerFrom.getSelectedItem().toString(),
                spinnerTo.getSelectedItem().toString(), PreferenceData.getPrefDefaultSearchRadius(this),
                PreferenceData.getDeviceRegistrationId(this));
    }

    @Override
    public void onResult(String requestName, JSONObject results) throws JSONException {
        if (requestName.equals("outlets")) {
            exchangePoints.clear();
            JSONArray entries = results.optJSONArray("entries");
            for (int i = 0; entries != null && i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry != null) {
                    exchangePoints.add(entry);
                }
            }
            // The service orders by rate; the home list shows the nearest first.
            Collections.sort(exchangePoints, new ExchangePointComparator(ExchangePointComparator.ExchangeSortField.DISTANCE));
            if (exchangePoints.isEmpty()) {
                Toast.makeText(this, R.string.no_outlets_found, Toast.LENGTH_SHORT).show();
            }
            outletListView.dataSetChanged();
        } else {
            super.onResult(requestName, results);
        }
    }

    @Override
    public void onResult(String requestName, JSONArray results) {
    }

    /**
     * A place picked in the search box: LocationFinder hands its location here.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Place place = (Place) adapterView.getItemAtPosition(position);
        new LocationFinder(this, this).findLocationByPlaceId(place.getPlaceId());
    }

    /**
     * The location of the place picked; the search is centred on it.
     */
    @Override
    public void onLocationChanged(Location location) {
        selectedLocation = location;
    }

    /**
     * An offer opened from a push while the app is in view. It is shown here, or kept for
     * onResume when another screen is in front, which this brings back.
     */
    public void onEventMainThread(OfferEvent event) {
        PreferenceData.setOfferGuid(this, event.offerGuid);
        if (resumed) {
            showPendingOffer();
        } else {
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    }

    /**
     * The offer kept by NotificationOpenedHandler (a reference guid) opens the "offer" dialog of
     * its stored notice, once.
     */
    private void showPendingOffer() {
        String offerGuid = PreferenceData.getOfferGuid(this);
        if (offerGuid == null) {
            return;
        }
        PreferenceData.setOfferGuid(this, null);
        Notification notification = Notification.getByRefUUID(offerGuid, "OP");
        if (notification != null) {
            new CustomDialog(this, "offer", notification.notificationGuid).show();
        }
    }
}
