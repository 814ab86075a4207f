/*
 * Collects a new exchange point from a form and a map, then sends it to the server through
 * RestClient. onCreate wires the close and save buttons and asks for the map asynchronously. Once
 * the map is ready, setUpMap places a single marker where the user taps, at the last known fix, or
 * at the first fix from location updates, and each of these paths writes changedLocation. Saving
 * checks the login status first and shows a login dialog when needed. submitData then reads the
 * form into an Outlet, posts it, and uploads the captured image if imageCaptured has recorded one.
 * Server replies come back to onResult, keyed by the API name given to each RestClient, and the
 * outlet reply closes the screen.
 */
package com.belbevik.currenseek;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belbevik.currenseek.custom.CameraActivity;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.custom.UserRegistrationEvent;
import com.belbevik.currenseek.model.Outlet;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own LocationListener for one-shot platform location updates and as its own
 * RestClientListener for both the outlet post and the image upload.
 */
public class NewOutlet extends CameraActivity implements LocationListener, RestClientListener {

    /**
     * Stays null until onMapReady runs. setUpMapIfNeeded uses that null to avoid asking for the
     * map twice, and the map listeners only run after it is set.
     */
    private GoogleMap mMap;

    /**
     * Created lazily by verifyLogin the first time a login dialog is needed. onActivityResult
     * forwards results to it only once it exists.
     */
    private CallbackManager callbackManager;

    /**
     * Position of the current marker. It stays null until a map tap or a location fix; while it is
     * null, submitData sends no latitude or longitude.
     */
    private LatLng changedLocation;

    /**
     * Assigned only in setUpMap, so it is still null if the map never became ready, hence the null
     * check in onDestroy.
     */
    private LocationManager locationManager;

    private Location loc;

    /**
     * imagePath and imageChanged are set together by imageCaptured. submitData uploads imagePath
     * only while the flag is true.
     */
    private String imagePath;

    private Boolean imageChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_outlet);

        setUpMapIfNeeded();

        // The listener set just below replaces this one on the same button. Both only finish the
        // activity.
        closeCurrentActivity();
        final Context context = this;
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).finish();
            }
        });

        TextView done = (TextView) findViewById(R.id.new_outlet_save);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the user is not logged in, verifyLogin shows the login dialog and returns
                // false. In that case submission happens from the dialog's cancel listener or from
                // a UserRegistrationEvent rather than from here.
                if (verifyLogin())
                    submitData();
            }
        });

        //applies the custom font to all views
        ViewGroup viewGroup = (ViewGroup) this.getWindow().getDecorView().findViewById(android.R.id.content);
        Util.setViewTypeface(viewGroup, this);
        setupCameraControls((ImageSwitcher) findViewById(R.id.imageSwitcher1),null,false);
    }


    /**
     * The name is the only required field. An empty name sets an error on that field, focuses it
     * and returns before any request is made. Every other text field is copied as typed, empty
     * strings included, except the zip code. For example, name "Central" with an empty zip gives
     * zipCode null, and with no marker placed the latitude and longitude stay unset.
     */
    private void submitData() {
        CheckBox isHaggle = (CheckBox)findViewById(R.id.isHaggle);
        EditText commissionPercentage = (EditText)findViewById(R.id.commissionPercentage);
        EditText fixedchargeValue = (EditText)findViewById(R.id.fixedchargeValue);
        EditText outletName = (EditText) findViewById(R.id.new_outlet_name);
        EditText addrLine1 = (EditText) findViewById(R.id.new_addr_line_1);
        EditText addrLine2 = (EditText) findViewById(R.id.new_addr_line_2);
        EditText city = (EditText) findViewById(R.id.new_city);
        EditText state = (EditText) findViewById(R.id.new_state);
        EditText zipCode = (EditText) findViewById(R.id.new_zipCode);
        EditText country = (EditText) findViewById(R.id.new_country);
        EditText outletPhone = (EditText) findViewById(R.id.new_outlet_phone);
        EditText outletWebsite = (EditText) findViewById(R.id.new_outlet_website);
        Outlet outlet = new Outlet();
        if(outletName.getText().toString().length()>0)
            outlet.name = outletName.getText().toString();
        else{
            outletName.setError(getResources().getString(R.string.please_enter_the_exchange_point_name));
            outletName.requestFocus();
            return;
        }
        outlet.addressLine1 = addrLine1.getText().toString();
        outlet.addressLine2 = addrLine2.getText().toString();
        outlet.city = city.getText().toString();
        outlet.state = state.getText().toString();
        outlet.country = country.getText().toString();
        outlet.telephone = outletPhone.getText().toString();
        outlet.website = outletWebsite.getText().toString();
        outlet.commissionPercentage =  commissionPercentage.getText().toString();
        outlet.fixedchargeValue = fixedchargeValue.getText().toString();
        if (zipCode.getText().toString().length() > 0) {
            outlet.zipCode = zipCode.getText().toString();
        } else {
            outlet.zipCode = null;
        }

        // Coordinates travel as strings, so a latitude of 1.2834 is sent as "1.2834".
        if (changedLocation != null) {
            outlet.latitude = String.valueOf(changedLocation.latitude);
            outlet.longitude = String.valueOf(changedLocation.longitude);
        }

        // The checkbox is sent as the literal string "true" or "false", not as a boolean.
        if(isHaggle.isChecked()){
            outlet.isHaggle = "true";
        }
        else{
            outlet.isHaggle = "false";
        }
        outlet.closeStatus = "not closed";

        // A missing member id is sent as an empty string rather than null.
        String memberID = PreferenceData.getUserMemberId(this);
        if(memberID != null){
            outlet.memberId = memberID;
        } else {
            outlet.memberId = "";
        }
        String deviceId = PreferenceData.getDeviceRegistrationId(this);
        outlet.deviceId = deviceId;

        // The outlet post and the image upload start one after the other without waiting for each
        // other. The outlet reply finishes the activity whether or not the image reply has arrived
        // yet.
        new RestClient("new_outlet", this).createOutlets(outlet,this);

        if (imageChanged) {
            RestClient imageRest = new RestClient("outlet_image", this);
            try {
                imageRest.newOutletImageUpload(imagePath,this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Updates still waiting for a first fix are stopped with the screen.
        if (locationManager != null)
            locationManager.removeUpdates(this);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Called by EventBus when a UserRegistrationEvent is delivered. It runs the full submission,
     * including the name check, without calling verifyLogin again.
     */
    public void onEvent(UserRegistrationEvent e) {
        submitData();
    }

    /**
     * Returns true when the stored login status is set. Otherwise it creates callbackManager once,
     * shows the login dialog with cancelListener attached, and returns false.
     */
    private boolean verifyLogin() {
        if (!PreferenceData.getUserLoggedInStatus(this)) {
            if (callbackManager == null)
                callbackManager = CallbackManager.Factory.create();
            Dialog loginDialog = Util.getLoginDialog(this, callbackManager);
            loginDialog.show();
            loginDialog.setOnCancelListener(cancelListener);
            return false;
        }
        return true;
    }

    /**
     * Cancelling the login dialog still runs submitData, so the outlet is sent even though the
     * login check never passed.
     */
    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            submitData();
        }
    };

    /**
     * The getMapAsync callback arrives later. setUpMap is called only from that callback, which is
     * why mMap is never null inside it.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    mMap = map;
                    setUpMap();
                }
            });
        }
    }

    /**
     * Request code MainActivity.LOCATION_PERMISSIONS here must match the one checked in
     * onRequestPermissionsResult. The my-location layer is turned on only when either location
     * permission is held.
     */
    private void setUpMap() {
        // The button listener is set this early so that it is in place even when the provider or
        // permission checks below return first.
        if (Util.isLocationEnabled(this))
            mMap.setOnMyLocationButtonClickListener(currentLocationClickListener);

        // Without either location permission, the my-location layer stays off and a permission
        // request is made; the answer arrives in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(false);
            Util.requestPermissions(this, MainActivity.LOCATION_PERMISSIONS);
        } else {
            mMap.setMyLocationEnabled(true);
        }
        // Each tap clears every marker before adding a new one, so at most one marker exists and
        // changedLocation always matches it.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                mMap.clear();
                MarkerOptions options = new MarkerOptions().position(latLng);
                mMap.addMarker(options);
                changedLocation = options.getPosition();
            }
        });

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // An empty Criteria puts no accuracy or power limit on the choice; passing true limits the
        // choice to enabled providers.
        Criteria criteria = new Criteria();
        // Get the name of the best provider
        String provider = locationManager.getBestProvider(criteria, true);
        // With no enabled provider, returning here also skips the button listener set below; a
        // tap on the map still places the outlet.
        if (provider == null) return;

        // Without permission the method stops here, which leaves map taps as the only way to set
        // the location.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A last known fix is used at once. Otherwise both platform updates (every 20000 ms, 0 m
        // minimum distance) and the map's my-location callback are armed. Whichever fires first
        // calls onLocationChanged, and that call removes both.
        Location myLocation = locationManager.getLastKnownLocation(provider);
        if (myLocation != null)
            onLocationChanged(myLocation);
        //When Current Location is null
        else {
            locationManager.requestLocationUpdates(provider, 20000, 0, this);
            mMap.setOnMyLocationChangeListener(myLocationChangeListener);
        }

        mMap.setOnMyLocationButtonClickListener(currentLocationClickListener);

    }

    /**
     * Shared by the platform listener, the map's my-location listener and the my-location button.
     * It removes both update sources, so only the first fix takes effect. It then replaces all
     * markers with one at the fix, stores that position in changedLocation, centres the camera on
     * it and zooms to level 16.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        locationManager.removeUpdates(this);
        mMap.setOnMyLocationChangeListener(null);
        mMap.clear();
        MarkerOptions options = new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude()));
        mMap.addMarker(options);

        changedLocation = new LatLng(location.getLatitude(), location.getLongitude());
        mMap.moveCamera(CameraUpdateFactory.newLatLng(changedLocation));
        mMap.animateCamera(CameraUpdateFactory.zoomTo(16));
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onStatusChanged(String s, int status, Bundle bundle) {
    }

    /**
     * The mMap check covers callbacks that arrive before or without a ready map.
     */
    private final GoogleMap.OnMyLocationChangeListener myLocationChangeListener = new GoogleMap.OnMyLocationChangeListener() {
        @Override
        public void onMyLocationChange(Location location) {
            if (mMap != null) onLocationChanged(location);
        }
    };

    /**
     * Assigned only by the my-location button listener, from mMap.getMyLocation. Once it is set it
     * is reused, so later taps on the button return to that same first location.
     */
    private Location currentLocation;

    /**
     * Only the first grant result is checked. A grant turns the my-location layer on. A denial
     * calls setUpMapIfNeeded, which asks for the map again only while mMap is still null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // an interrupted permission request delivers no results
        if (grantResults.length == 0) {
            return;
        }
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == MainActivity.LOCATION_PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
            }
        } else if ((grantResults[0] != PackageManager.PERMISSION_GRANTED && requestCode == MainActivity.LOCATION_PERMISSIONS)) {
            setUpMapIfNeeded();
        }
    }

    /**
     * Returning true consumes the click, so the map does not run its own camera move. Returning
     * false, when no location is known, leaves the click to the map's default handling.
     */
    private final GoogleMap.OnMyLocationButtonClickListener currentLocationClickListener = new GoogleMap.OnMyLocationButtonClickListener() {
        @Override
        public boolean onMyLocationButtonClick() {

            if (currentLocation == null)
                currentLocation = mMap.getMyLocation();

            if (currentLocation != null) {
                loc = currentLocation;
                onLocationChanged(loc);
                return true;
            } else {
                return false;
            }
        }
    };

    private void closeCurrentActivity() {
        ImageButton closeButton = (ImageButton) findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewOutlet.this.finish();
            }
        });
    }

    @Override
    public void onResult(String restApi, JSONArray jsonResponse) {
    }

    /**
     * A "new_outlet" reply shows either the published message or the generic error, and finishes
     * the activity in both cases. An "outlet_image" reply shows a message only on failure. If the
     * "success" key is missing, JSONException is caught and printed, and the activity stays open.
     */
    @Override
    public void onResult(String restApi, JSONObject jsonResponse) {
        try {
            if (restApi.equals("new_outlet")) {
                if (jsonResponse.getBoolean("success")) {
                    Toast.makeText(getApplicationContext(), R.string.outlet_details_published, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_message, Toast.LENGTH_LONG).show();
                }
                finish();
            } else if (restApi.equals("outlet_image")) {
                if (!jsonResponse.getBoolean("success")) {
                    Toast.makeText(this, R.string.image_upload_error_message, Toast.LENGTH_LONG).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The analytics session is started in onStart and ended in onStop, so it covers the time the
     * screen is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    /**
     * Records the path of the captured image. submitData uploads it only when this method has run
     * at least once.
     */
    @Override
    public void imageCaptured(String path) {
        imageChanged = true;
        imagePath = path;
    }

    /**
     * Passes the result on to the login callback manager so the login dialog receives its result.
     * This happens only after verifyLogin has created that manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
