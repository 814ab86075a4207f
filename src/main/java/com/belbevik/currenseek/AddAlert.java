/*
 * Lets the user create or edit a currency-rate alert by choosing two currencies, a have/want
 * direction, an amount, a search radius, a deadline and a map point, then sending it with
 * RestClient. onCreate copies the intent extras into fields, asks for the map asynchronously and
 * calls setupView, which wires the widgets and, for a new alert, starts an outlets search. That
 * search's response sets rate and recomputes the converted amount. The map callbacks, slider, text
 * watchers and REST results all write shared fields such as location, changedLocation, dist,
 * distance, rate and amount, and setAlert reads them to build its request. A successful set_alert
 * response saves or updates the local Alert, posts an EventBus event and closes the screen.
 */
package com.belbevik.currenseek;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.belbevik.currenseek.custom.AlertSet;
import com.belbevik.currenseek.custom.BaseFragmentActivity;
import com.belbevik.currenseek.custom.CameraActivity;
import com.belbevik.currenseek.custom.CustomActivity;
import com.belbevik.currenseek.custom.CustomDialog;
import com.belbevik.currenseek.custom.LocationChangeListener;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.event.AlertUpdated;
import com.belbevik.currenseek.event.LoginCompleteEvent;
import com.belbevik.currenseek.model.Alert;
import com.belbevik.currenseek.model.Place;
import com.belbevik.currenseek.util.CurrencyListAdapter;
import com.belbevik.currenseek.util.LocationFinder;
import com.belbevik.currenseek.util.LoginHelper;
import com.belbevik.currenseek.util.PlacesAutoCompleteAdapter;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;

import de.greenrobot.event.EventBus;

import android.icu.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for slider moves, REST responses, platform location updates and
 * place suggestion picks. It passes itself to RestClient, LocationManager and LocationFinder, so
 * those callbacks land in the methods below and share the activity's fields.
 */
public class AddAlert extends BaseFragmentActivity implements SeekBar.OnSeekBarChangeListener, RestClientListener,
        LocationListener, AdapterView.OnItemClickListener, LocationChangeListener {

    private final static String TAG = "AddAlert";
    /**
     * The activity under a field name, so that the anonymous listeners below can pass it as a
     * Context without writing AddAlert.this.
     */
    private final Activity context = this;
    private Spinner spinner_from, spinner_to;
    private EditText currencyVal, amountOutput;
    /**
     * True means the typed amount is held and the output is amount times rate; false means it is
     * wanted and the output is amount divided by rate. In want mode the currency order is swapped
     * in every request.
     */
    private boolean i_have = true;
    private TextView distanceRange, tripName;
    /**
     * dist is the search radius in metres, used for outlet searches. The default of 1 stands for
     * "no radius from the intent", and the dist > 1 checks in setupView rely on that.
     */
    private double dist = 1, amount, rate;
    /**
     * distance is the radius in kilometres as a formatted string, and setAlert parses it to send.
     * alertGuid identifies the alert being edited.
     */
    private String distance, from_curr, to_curr, alertGuid;
    private TextView toGetOrFrom;
    private Location location;
    private GoogleMap mMap;
    private LatLng changedLocation;
    private LocationManager locationManager;
    private Alert alert;
    private RestClientListener restClientListener;
    /**
     * edited latches to true after the first rate re-query for an existing alert, so that getRate
     * sends every later change without comparing against the stored alert again.
     */
    private boolean newAlert = false, edited = false;
    private CallbackManager callbackManager;
    /**
     * Today's date, used as the date picker's initial selection.
     */
    private int mYear, mMonth, mDay;
    /**
     * The picked deadline as day/month/year with a one-based month. It stays null until the picker
     * is used, and setAlert parses it.
     */
    private String dateStr;
    private ImageView setAlert;
    /**
     * Guards setAlert against sending a second request while one is pending or after one
     * succeeded.
     */
    private boolean setAlertClicked = false;
    /**
     * Adapter index of the user's travel-currency preference. The spinner listeners read it to
     * decide which currency to force on the other side when MYR is picked.
     */
    private int prefer_Cur_position;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_alert_new);
        restClientListener = this;
        // Only starts the asynchronous map request. The map is stored and set up later in
        // onMapReady, which reads the location field assigned below.
        setUpMapIfNeeded();
        final Bundle b = getIntent().getExtras();
        // The distance extra is in metres. At 1000 or more it becomes dist; below that, dist keeps
        // its default of 1 and distance is fixed at "1.0" km. For example, 5000 gives dist 5000,
        // which setupView shows as 5 km.
        if (b.getDouble("distance") >= 1000) {
            dist = b.getDouble("distance");
        } else {
            distance = "1.0";
        }
        i_have = b.getBoolean("iHave");
        amount = b.getDouble("amount");
        from_curr = b.getString("from_curr");
        to_curr = b.getString("to_curr");
        rate = b.getDouble("rate");
        newAlert = b.getBoolean("newAlert");
        // An existing alert is loaded by its guid so that getRate can compare the currently
        // selected currencies against the stored ones.
        if (!newAlert) {
            alertGuid = b.getString("alertID");
            alert = Alert.getByUUID(alertGuid);
        }
        // The location extra may be null. In that case the marker comes later from a platform fix
        // or the map's my-location listener set up in setUpMap.
        location = b.getParcelable("location");
        // Must run before the next line, because tripName is only looked up from the layout inside
        // setupView.
        setupView();
        tripName.setText(b.getString("tripName"));
        // While the map is still null here, nothing is drawn now; setUpMap draws this location
        // once the map is ready.
        if (location != null && mMap != null) {
            onLocationChanged(location);
        }
    }

    private void setupView() {
        // A user who is not logged in gets the login dialog at once. The Facebook callback manager
        // created for it is the one onActivityResult later forwards results to.
        if (!PreferenceData.getUserLoggedInStatus(context)) {
            if (callbackManager == null) {
                callbackManager = CallbackManager.Factory.create();
            }
            CustomDialog cd = new CustomDialog(AddAlert.this, "login_alert", callbackManager);
            cd.show();
        }
        setAlert = (ImageView) findViewById(R.id.set_alert);
        amountOutput = (EditText) findViewById(R.id.amount_output);
        toGetOrFrom = (TextView) findViewById(R.id.to_get_or_from);
        RestClient restClient = new RestClient("outlets", this);
        // Only a new alert queries outlets immediately. An existing alert keeps its stored values
        // until getRate decides a currency really changed.
        if (i_have) {
            if (newAlert) {
                restClient.searchOutlets(location, from_curr, to_curr, dist, PreferenceData.getDeviceRegistrationId(this), 1);
            }
        } else {
            if (newAlert) {
                restClient.searchOutlets(location, to_curr, from_curr, dist, PreferenceData.getDeviceRegistrationId(this), 1);
            }
        }
        distanceRange = (TextView) findViewById(R.id.distance_range);
        tripName = (TextView) findViewById(R.id.trip_name);
        currencyVal = (EditText) findViewById(R.id.currencyVal);
        // The amount field is prefilled only for a positive amount; 0 leaves it empty.
        if (amount > 0) {
            currencyVal.setText(String.valueOf(amount));
        }
        CurrencyListAdapter adapter = new CurrencyListAdapter(this);
        prefer_Cur_position = adapter.getPosition(PreferenceData.getTravelCurrency(this));
        spinner_from = (Spinner) findViewById(R.id.spinner_from);
        spinner_to = (Spinner) findViewById(R.id.spinner_to);
        spinner_from.setAdapter(adapter);
        spinner_to.setAdapter(adapter);

        // The R.id.pos tag records the position this code set itself. The selection listeners
        // compare it with the delivered position to tell their own setSelection calls apart from a
        // user pick. The tag is written before setSelection so that the resulting callback sees a
        // match and forces nothing.
        spinner_from.setTag(R.id.pos, adapter.getPosition(from_curr));
        spinner_from.setSelection(adapter.getPosition(from_curr));
        spinner_to.setTag(R.id.pos, adapter.getPosition(to_curr));
        spinner_to.setSelection(adapter.getPosition(to_curr));
        final TextView iHave = (TextView) findViewById(R.id.i_have);
        final TextView iWant = (TextView) findViewById(R.id.i_want);
        // Want mode shows the i_want tab highlighted and the "from" label from the start.
        if (!i_have) {
            iWant.setBackgroundResource(R.color.orange);
            iWant.setTextColor(ContextCompat.getColor(context, R.color.white));
            iHave.setBackgroundResource(R.color.light_grey);
            iHave.setTextColor(ContextCompat.getColor(context, R.color.grey_border));
            toGetOrFrom.setText(getResources().getString(R.string.from));
        }
        // Switching tabs changes i_have before getRate, so the re-query uses the new currency
        // order.
        iHave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                i_have = true;
                iHave.setBackgroundResource(R.color.orange);
                iHave.setTextColor(ContextCompat.getColor(context, R.color.white));
                iWant.setBackgroundResource(R.color.light_grey);
                iWant.setTextColor(ContextCompat.getColor(context, R.color.grey_border));
                toGetOrFrom.setText(getResources().getString(R.string.to_get));
                getRate();
            }
        });
        iWant.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                i_have = false;
                iWant.setBackgroundResource(R.color.orange);
                iWant.setTextColor(ContextCompat.getColor(context, R.color.white));

                iHave.setBackgroundResource(R.color.light_grey);
                iHave.setTextColor(ContextCompat.getColor(context, R.color.grey_border));
                toGetOrFrom.setText(getResources().getString(R.string.from));
                getRate();
            }
        });
        // A user pick, meaning a position that differs from the tag, forces the other spinner. If
        // MYR is picked, the other side becomes the travel currency, or USD when the travel
        // currency is itself MYR. Any other pick turns the other side to MYR. For example, picking
        // EUR here moves spinner_to to MYR. The other spinner's tag is set before its selection,
        // so its own listener does not bounce the change back.
        spinner_from.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if ((Integer) AddAlert.this.spinner_from.getTag(R.id.pos) != position) {
                    if (CurrencyListAdapter.currencies.get(position).equals("MYR")) {
                        if (CurrencyListAdapter.currencies.get(prefer_Cur_position).equals("MYR")) {
                            AddAlert.this.spinner_to.setTag(R.id.pos, CurrencyListAdapter.currencies.indexOf("USD"));
                            AddAlert.this.spinner_to.setSelection(CurrencyListAdapter.currencies.indexOf("USD"));
                        } else {
                            AddAlert.this.spinner_to.setTag(R.id.pos, CurrencyListAdapter.currencies.indexOf(PreferenceData.getTravelCurrency(AddAlert.this.context)));
                            AddAlert.this.spinner_to.setSelection(CurrencyListAdapter.currencies.indexOf(PreferenceData.getTravelCurrency(AddAlert.this.context)));
                        }
                    } else {
                        AddAlert.this.spinner_to.setTag(R.id.pos, CurrencyListAdapter.currencies.indexOf("MYR"));
                        AddAlert.this.spinner_to.setSelection(CurrencyListAdapter.currencies.indexOf("MYR"));
                    }

                    // Records the user's pick so that the repeated callback for this position does
                    // not force the other spinner again.
                    AddAlert.this.spinner_from.setTag(R.id.pos, position);
                }
                // Both currency fields are re-read from the spinners, not from the event, because
                // either one may just have been forced.
                from_curr = CurrencyListAdapter.currencies.get(spinner_from.getSelectedItemPosition());
                to_curr = CurrencyListAdapter.currencies.get(spinner_to.getSelectedItemPosition());
                AddAlert.this.getRate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spinner_to.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Mirror of the spinner_from rule: a user pick here forces spinner_from, to MYR,
                // or away from MYR, by the same logic.
                if ((Integer) AddAlert.this.spinner_to.getTag(R.id.pos) != position) {
                    if (CurrencyListAdapter.currencies.get(position).equals("MYR")) {

                        if (CurrencyListAdapter.currencies.get(prefer_Cur_position).equals("MYR")) {
                            AddAlert.this.spinner_from.setTag(R.id.pos, CurrencyListAdapter.currencies.indexOf("USD"));
                            AddAlert.this.spinner_from.setSelection(CurrencyListAdapter.currencies.indexOf("USD"));
                        } else {
                            AddAlert.this.spinner_from.setTag(R.id.pos, CurrencyListAdapter.currencies.indexOf(PreferenceData.getTravelCurrency(AddAlert.this.context)));
                            AddAlert.this.spinner_from.setSelection(CurrencyListAdapter.currencies.indexOf(PreferenceData.getTravelCurrency(AddAlert.this.context)));
                        }
                    } else {
                        AddAlert.this.spinner_from.setTag(R.id.pos, CurrencyListAdapter.currencies.indexOf("MYR"));
                        AddAlert.this.spinner_from.setSelection(CurrencyListAdapter.currencies.indexOf("MYR"));
                    }
                    // Stores the user's pick as the new baseline, as on the other spinner.
                    AddAlert.this.spinner_to.setTag(R.id.pos, position);
                }
                from_curr = CurrencyListAdapter.currencies.get(spinner_from.getSelectedItemPosition());
                to_curr = CurrencyListAdapter.currencies.get(spinner_to.getSelectedItemPosition());
                AddAlert.this.getRate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        final TextView date = (TextView) findViewById(R.id.date);
        RelativeLayout r = (RelativeLayout) findViewById(R.id.calendar);
        r.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog d = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {

                        // The months array is indexed by the picker's zero-based month.
                        String arrayMonList[] = getResources().getStringArray(R.array.months);
                        date.setText(dayOfMonth + " " + arrayMonList[month] + " " + year);
                        // The picker delivers months zero-based, hence month + 1. Day 5 with month
                        // index 2 becomes "5/3/" followed by the year, and setAlert parses that
                        // form.
                        dateStr = String.format("%s/%s/%s", dayOfMonth, month + 1, year);
                    }
                }, mYear, mMonth, mDay);
                // The earliest selectable day is tomorrow, so today and past days cannot be chosen
                // as a deadline.
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DAY_OF_MONTH, 1);
                long tomorrow = c.getTimeInMillis();
                d.getDatePicker().setMinDate(tomorrow);
                d.show();
            }
        });


        SeekBar sb = (SeekBar) findViewById(R.id.slider);
        // dist > 1 only holds when the distance extra was at least 1000. An existing alert then
        // shows its stored radius, in metres, converted to km, while a new one shows the intent's
        // radius. "@@" keeps two significant digits, so 2500 m becomes "2.5".
        if (dist > 1 && !newAlert) {
            Alert existing = Alert.getByUUID(alertGuid);
            distance = new DecimalFormat("@@").format(existing.distance / 1000);
            distanceRange.setText(String.format(getResources().getString(R.string.within_n_km), Math.round(existing.distance / 1000)));
        } else if (dist > 1) {
            distance = new DecimalFormat("@@").format(dist / 1000);
            distanceRange.setText(String.format(getResources().getString(R.string.within_n_km), Math.round(dist / 1000)));
        }
        sb.setMax(200);
        sb.setProgress(10);
        // Inverse of onProgressChanged: progress is log10(km) times 100, so 10 km gives 100 and 1
        // km gives 0. With the default dist of 1 the value is log10(0.001) times 100, which is
        // -300, and the SeekBar clamps it to 0. The listener is attached only afterwards, so these
        // initial calls leave distance and dist untouched.
        sb.setProgress((int) ((Math.log(dist / 1000) / Math.log(10) * 100)));

        sb.setOnSeekBarChangeListener(this);
        // From here on each edit of the amount recomputes the output through amountTextWatcher.
        currencyVal.addTextChangedListener(amountTextWatcher);

        ImageView searchIcon = (ImageView) findViewById(R.id.search_icon);
        final AutoCompleteTextView searchView = (AutoCompleteTextView) findViewById(R.id.searchText);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search field is toggled between visible and invisible and keeps its text
                // while hidden.
                if (!searchView.isShown()) {
                    searchView.setVisibility(View.VISIBLE);
                } else {
                    searchView.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Place suggestions; a tapped suggestion goes to onItemClick, which resolves it to
        // coordinates.
        searchView.setAdapter(new PlacesAutoCompleteAdapter(this, R.layout.place_list_item));
        searchView.setOnItemClickListener(AddAlert.this);

        setAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: network, login, a non-empty amount, a chosen deadline and
                // then the location box. The first one that fails shows its message, and no
                // request is sent.
                if (Util.isInternetAvailable(context)) {

                    if (callbackManager == null) {
                        callbackManager = CallbackManager.Factory.create();
                    }
                    // When the user is not logged in, verifyLoginOrAlert is given the callback
                    // manager created just above so that a Facebook login started from here can
                    // complete.
                    if (Util.verifyLoginOrAlert(AddAlert.this, "login_alert", callbackManager)) {
                        if (currencyVal.getText().length() > 0) {
                            // The deadline check reads the date label's text.
                            if (date.getText().length() > 0) {
                                // Inside this latitude/longitude box the set_location dialog is
                                // shown and no request is sent. The test reads location, which a
                                // map tap, a place search or a location fix moves with the marker.
                                if ((location.getLatitude() > 2.51487) && (location.getLatitude() < 8.28741)
                                        && (location.getLongitude() > 104.0086) && (location.getLongitude() < 110.5125)) {
                                    CustomDialog d = new CustomDialog(context, "set_location");
                                    d.show();
                                } else {
                                    setAlert();
                                }
                            } else {
                                Toast.makeText(context, getResources().getString(R.string.set_a_deadline_for_the_alert), Toast.LENGTH_SHORT).show();
                                setAlert.setEnabled(true);
                            }
                        } else {
                            Toast.makeText(context, getResources().getString(R.string.enter_values_to_set_alert), Toast.LENGTH_SHORT).show();
                            setAlert.setEnabled(true);
                        }

                    }
                } else {
                    Util.showMessageBox(context, getResources().getString(R.string.no_internet_connection));
                }

            }
        });
        // For a new alert the rate is still 0 at this point, so the output is only provisional.
        updateAmount();
        // An existing alert shows its stored deadline and converted amount, replacing the
        // provisional output that updateAmount just wrote.
        if (!newAlert) {
            if (alertGuid != null) {
                Alert existing = Alert.getByUUID(alertGuid);
                date.setText(new SimpleDateFormat("d MMMM yyyy").format(existing.deadline));
                if (existing.toAmount != null)
                    amountOutput.setText(new DecimalFormat("#.00").format(existing.toAmount));
            }
        }

    }

    /**
     * A rate query is sent when the alert is new, was already edited, or the selected from
     * currency differs from the stored one. In want mode from_curr is compared with the stored
     * toCurrency, because setAlert stores the currencies swapped in that mode. An unedited
     * existing alert with a matching currency sends nothing and keeps its stored rate.
     */
    private void getRate() {
        RestClient restClient = new RestClient("outlets", restClientListener);
        if (newAlert || edited || (i_have == true && !from_curr.equals(alert.fromCurrency)) || (i_have == false && !from_curr.equals(alert.toCurrency))) {
            if (i_have) {

                restClient.searchOutlets(location, from_curr, to_curr, dist, PreferenceData.getDeviceRegistrationId(this), 1);
            } else {
                restClient.searchOutlets(location, to_curr, from_curr, dist, PreferenceData.getDeviceRegistrationId(this), 1);
            }
            // From the first re-query on, an existing alert behaves like an edited one, and every
            // later change queries again.
            if (!newAlert)
                edited = true;
        }
    }

    private void updateAmount() {
        if (currencyVal.getText().length() > 0) {
            try {
                // amount is kept as a field because the output and setAlert's checks depend on it.
                // The output below is recomputed from whatever amount holds, even when the field
                // is empty.
                amount = Double.parseDouble(currencyVal.getText().toString());
            } catch (NumberFormatException e) {
                // A lone "." keeps the previous amount, as the amount field's watcher does.
                e.printStackTrace();
            }
        }
        // rate is an edited alert's stored rate, else 0 until the first outlets response arrives.
        // With amount 100 and rate 3.2: i_have shows 320.00, otherwise 31.25.
        if (i_have) {
            // "#.00" always shows two decimals. With i_have it multiplies, so 12 at rate 3.2 shows
            // 38.40.
            amountOutput.setText((new DecimalFormat("#.00").format(rate
                    * amount)));
        } else {
            // In want mode the output is the amount divided by rate, so 100 at rate 4 shows 25.00.
            amountOutput.setText((new DecimalFormat("#.00").format(amount
                    / rate)));
        }
    }

    /**
     * Sets the from spinner to the given index and the to spinner to MYR, or to USD when that
     * index itself is MYR. Each tag is written before its selection so that the listeners treat
     * these as code-driven and force nothing.
     */
    private void getPreferredCurrency(int pref_cur_pos) {
        if (pref_cur_pos != CurrencyListAdapter.currencies.indexOf("MYR")) {
            spinner_from.setTag(R.id.pos, pref_cur_pos);
            spinner_from.setSelection(pref_cur_pos);

            spinner_to.setTag(R.id.pos, CurrencyListAdapter.currencies.indexOf("MYR"));
            spinner_to.setSelection(CurrencyListAdapter.currencies.indexOf("MYR"));
        } else {
            spinner_from.setTag(R.id.pos, pref_cur_pos);
            spinner_from.setSelection(pref_cur_pos);

            spinner_to.setTag(R.id.pos, CurrencyListAdapter.currencies.indexOf("USD"));
            spinner_to.setSelection(CurrencyListAdapter.currencies.indexOf("USD"));
        }
    }

    /**
     * Moves a child view of the map fragment to the bottom-left corner, dropping its top and right
     * alignment. This happens only when the view exists and is laid out by a RelativeLayout.
     */
    private void locationButtonPosition() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        View mapView = mapFragment.getView();
        View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
        if (locationButton != null && locationButton.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            // 10 dp converted to pixels; at a display density of 2 this is 20 px on each side.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            rlp.setMargins(margin, margin, margin, margin);
            locationButton.setLayoutParams(rlp);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //Map Initialize
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
            // Every map call in this class needs mMap, so the map is set up only inside this
            // callback, once the map exists.
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    // setUpMap asks for the location permissions when they are missing; a tap on
                    // the map places the alert either way.
                    setUpMap();
                }
            });
        }

    }

    private void setUpMap() {

        // The my-location layer is enabled only when fine or coarse permission is already held;
        // otherwise the permissions are requested and the layer stays off.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Util.requestPermissions(this, MainActivity.LOCATION_PERMISSIONS);
        } else {
            mMap.setMyLocationEnabled(true);
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // With an empty Criteria and true, the best enabled provider is chosen.
        String provider = locationManager.getBestProvider(criteria, true);
        // A location passed in the intent is drawn at once. Otherwise platform updates are
        // requested every 20 seconds with no minimum distance, together with the map's own
        // my-location feed. Whichever fires first reaches onLocationChanged, which then stops
        // both.
        if (location != null) {
            onLocationChanged(location);
        } else {
            locationManager.requestLocationUpdates(provider, 20000, 0, this);
            mMap.setOnMyLocationChangeListener(myLocationChangeListener);
        }
        // The my-location button handler is installed only while device location services are on.
        if (Util.isLocationEnabled(context)) {
            mMap.setOnMyLocationButtonClickListener(currentLocationClickListener);
        }
        // A tap replaces every marker with one at the tapped point. It also writes the point into
        // changedLocation, which setAlert sends, and into the existing location object, which the
        // Set Alert check and later outlet searches read.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                mMap.clear();
                MarkerOptions markerOptions = new MarkerOptions().position(latLng);
                mMap.addMarker(markerOptions);
                changedLocation = markerOptions.getPosition();
                location.setLatitude(changedLocation.latitude);
                location.setLongitude(changedLocation.longitude);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The result is only passed to the superclass; nothing here reacts to the grant.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // an interrupted permission request delivers no results
        if (grantResults.length == 0) {
            return;
        }
        int grantResult = grantResults[0];
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Called for the first platform fix, a my-location change, the my-location button, or an
     * intent location. Platform updates are removed when a permission is held, and the map's
     * change listener is cleared, so after the first fix only explicit actions move the marker.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(this);

        }
        // 100 px of top padding shifts the map's controls and camera centre down.
        mMap.setPadding(0, 100, 0, 0);
        mMap.setOnMyLocationChangeListener(null);
        // Clearing first keeps exactly one marker on the map.
        mMap.clear();
        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(location.getLatitude(), location.getLongitude()));
        mMap.addMarker(markerOptions);

        // changedLocation is what setAlert sends. The coordinates are copied into the existing
        // location field rather than replacing it, so a null field stays null.
        changedLocation = new LatLng(location.getLatitude(), location.getLongitude());
        if (this.location != null) {
            this.location.setLatitude(changedLocation.latitude);
            this.location.setLongitude(changedLocation.longitude);
        }
        // The camera is centred first and then animated to street-level zoom 16.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(changedLocation));
        mMap.animateCamera(CameraUpdateFactory.zoomTo(16.0f));
    }

    /**
     * Feeds the map's my-location changes into onLocationChanged; onLocationChanged then removes
     * this listener, so it fires at most once per registration.
     */
    private final GoogleMap.OnMyLocationChangeListener myLocationChangeListener = new GoogleMap.OnMyLocationChangeListener() {
        @Override
        public void onMyLocationChange(Location loc) {
            if (mMap != null)
                onLocationChanged(loc);
        }
    };
    private final GoogleMap.OnMyLocationButtonClickListener currentLocationClickListener = new GoogleMap.OnMyLocationButtonClickListener() {
        @Override
        public boolean onMyLocationButtonClick() {
            // With no fix yet, returning false lets the map's default handling run.
            if (mMap.getMyLocation() == null)
                return false;
            // Uses the map's current fix and returns true, so the map's default camera move does
            // not also run.
            onLocationChanged(mMap.getMyLocation());
            return true;
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Slider is logarithmic: progress 0..200 maps to 1..100 km
        Double distVal = Math.pow(10, (double) progress / 100);
        // Under 5 km the string keeps two significant digits, so 3.16 becomes "3.2". From 5 km up
        // it keeps one, so progress 150, about 31.6 km, becomes "30". The label shows the rounded
        // value, 32. setAlert sends the string, so the sent radius can differ from the label.
        if (distVal < 5) {
            distance = new DecimalFormat("@@").format(distVal);
            distanceRange.setText(String.format(getResources().getString(R.string.within_n_km), Math.round(distVal)));
        } else {
            distance = new DecimalFormat("@").format(distVal);
            distanceRange.setText(String.format(getResources().getString(R.string.within_n_km), Math.round(distVal)));
        }
        // dist holds the unrounded radius in metres, 3162 for progress 50, and is used by later
        // outlet searches.
        dist = distVal * 1000;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onResult(String method, JSONObject json) throws JSONException {
        // The outlets response carries its rate in the first entry. An empty list makes
        // getJSONObject(0) throw, and the exception is only logged, so the rate stays unchanged.
        if (method.equals("outlets")) {
            Log.i("OUTLET RESULT", json.toString());
            try {
                final JSONArray jsonOutlets = json.getJSONArray("entries");
                final JSONObject firstOutlet = jsonOutlets.getJSONObject(0);
                // rate is set and the output recomputed on the UI thread, because updateAmount
                // writes to views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            rate = firstOutlet.getDouble("rate");
                            updateAmount();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (method.equals("set_alert")) {
            try {
                Log.i("SET ALERT RESP", json.toString());
                // On success the server's guid decides the branch: no local record creates a new
                // one, an existing one is updated in place. Distance arrives in km and is stored
                // in metres, so "2.5" becomes 2500. The deadline arrives as year-month-day.
                if (json.getBoolean("success")) {
                    String guid = json.getString("guid");
                    Alert storedAlert = Alert.getByUUID(guid);
                    if (storedAlert == null) {
                        storedAlert = new Alert();
                        storedAlert.alertGuid = guid;
                        storedAlert.name = json.getString("name");
                        storedAlert.rate = Double.parseDouble(json.getString("rate"));
                        storedAlert.amount = json.getDouble("amount");
                        storedAlert.distance = Double.parseDouble(json.getString("distance")) * 1000;
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
                        storedAlert.deadline = sdf.parse(json.getString("deadline"));
                        storedAlert.createdOn = Util.parseDate(json.getString("createdOn"));
                        storedAlert.latitude = Float.parseFloat(json.getString("searchLatitude"));
                        storedAlert.longitude = Float.parseFloat(json.getString("searchLongitude"));
                        String address = Util.geocode(context, Double.parseDouble(json.getString("searchLatitude")), Double.parseDouble(json.getString("searchLongitude")));
                        storedAlert.location = address;
                        JSONObject jsonFromCurrency = json.getJSONObject("fromCurrency");
                        storedAlert.fromCurrency = jsonFromCurrency.getString("shortCode");
                        JSONObject jsonToCurrency = json.getJSONObject("toCurrency");
                        storedAlert.toCurrency = jsonToCurrency.getString("shortCode");
                        // The converted amount is read from the output field on screen, not from
                        // the response.
                        storedAlert.toAmount = Double.parseDouble(amountOutput.getText().toString());
                        storedAlert.iHave = json.getBoolean("ihave");
                        storedAlert.save();
                        // A new alert posts AlertSet with its guid, while an update posts
                        // AlertUpdated with the record.
                        EventBus.getDefault().post(new AlertSet(storedAlert.alertGuid));
                        Toast.makeText(context, getResources().getString(R.string.alert_set_successfully), Toast.LENGTH_SHORT).show();
                        // finish() does not end this method: the code after the if/else still runs
                        // and sends the tracking event.
                        finish();
                    } else {
                        Log.i("EXISTING ALERT", json.toString());
                        // The update path leaves name and createdOn as stored and overwrites the
                        // other fields from the response.
                        storedAlert.rate = Double.parseDouble(json.getString("rate"));
                        storedAlert.amount = json.getDouble("amount");
                        storedAlert.distance = Double.parseDouble(json.getString("distance")) * 1000;
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
                        storedAlert.deadline = sdf.parse(json.getString("deadline"));
                        storedAlert.latitude = Float.parseFloat(json.getString("searchLatitude"));
                        storedAlert.longitude = Float.parseFloat(json.getString("searchLongitude"));
                        String address = Util.geocode(context, Double.parseDouble(json.getString("searchLatitude")), Double.parseDouble(json.getString("searchLongitude")));
                        storedAlert.location = address;
                        JSONObject jsonFromCurrency = json.getJSONObject("fromCurrency");
                        storedAlert.fromCurrency = jsonFromCurrency.getString("shortCode");
                        JSONObject jsonToCurrency = json.getJSONObject("toCurrency");
                        storedAlert.toCurrency = jsonToCurrency.getString("shortCode");
                        storedAlert.iHave = json.getBoolean("ihave");
                        storedAlert.toAmount = Double.parseDouble(amountOutput.getText().toString());
                        storedAlert.save();
                        EventBus.getDefault().post(new AlertUpdated(storedAlert));
                        Toast.makeText(context, getResources().getString(R.string.alert_updated_successfully), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    // The record is re-read by guid so that both branches feed the same tracking
                    // payload.
                    Alert savedAlert = Alert.getByUUID(guid);
                    JSONObject data = new JSONObject();
                    try {
                        data.put("alertGuid", savedAlert.alertGuid);
                        data.put("rate", savedAlert.rate);
                        data.put("amount", savedAlert.amount);
                        data.put("iHave", savedAlert.iHave);
                        data.put("fromCurrency", savedAlert.fromCurrency);
                        data.put("toCurrency", savedAlert.toCurrency);
                        data.put("deadline", savedAlert.deadline);
                        data.put("latitude", savedAlert.latitude);
                        data.put("longitude", savedAlert.longitude);
                        data.put("distance", savedAlert.distance);
                        data.put("toAmount", savedAlert.toAmount);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Util.triggerTrackingEvent(context, data, "Set Alert");

                } else {
                    // A refused request resets the guard and re-enables the button so that the
                    // user can try again.
                    Toast.makeText(context, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    setAlertClicked = false;
                    setAlert.setEnabled(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Neither REST call used here is handled through this array callback.
     */
    @Override
    public void onResult(String method, JSONArray jsonArray) {
    }

    private final TextWatcher amountTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence sequence, int start,
                                  int before, int count) {
            // Each keystroke recomputes the output from the typed amount and the current rate.
            // Text that does not parse, such as a lone ".", returns early and leaves the amount
            // and output as they were. An empty field clears the output.
            if (sequence.length() > 0) {
                try {
                    amount = Double.parseDouble(sequence.toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }
                // Example: "12" with rate 3.2 shows 38.40 in have mode.
                if (i_have) {
                    amountOutput.setText(new DecimalFormat("#.00")
                            .format(Double.parseDouble(sequence.toString())
                                    * rate));
                } else {
                    amountOutput.setText(new DecimalFormat("#.00")
                            .format(Double.parseDouble(sequence.toString())
                                    / rate));
                }
            } else {
                amountOutput.setText("");
            }

        }
    };
    private final TextWatcher rateTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence sequence, int start,
                                  int before, int count) {
            // Counterpart of the amount watcher: a typed rate replaces the rate field and
            // recomputes the output from the stored amount, so with amount 100, typing "4" in want
            // mode shows 25.00.
            if (sequence.length() > 0) {
                try {

                    rate = Double.parseDouble(sequence.toString());

                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                if (i_have) {
                    amountOutput.setText(new DecimalFormat("#.00")
                            .format(Double.parseDouble(sequence.toString())
                                    * amount));
                } else {
                    amountOutput.setText(new DecimalFormat("#.00")
                            .format(amount
                                    / Double.parseDouble(sequence.toString())));
                }
            } else {
                amountOutput.setText("");
            }

        }
    };

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The suggestion is turned into coordinates asynchronously. LocationFinder gets this
        // activity as its listener and looks the place up by id.
        Place place = (Place) adapterView.getItemAtPosition(position);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        Toast.makeText(this, place.getDescription(), Toast.LENGTH_SHORT).show();
        LocationFinder finder = new LocationFinder(context, this);
        finder.findLocationByPlaceId(place.getPlaceId());
    }

    private void setAlert() {
        // Once a request has been sent, further calls do nothing until a refusal resets the guard.
        if (!setAlertClicked) {
            String tripNameStr = tripName.getText().toString();
            String amountText = currencyVal.getText().toString();
            Double targetValue;
            try {
                // "#.00" drops the leading zero, so 0.5 shows as ".50". Stripping the point checks
                // that at least one digit remains before parsing, in the amount typed as well. A
                // value of zero is rejected as empty.
                if (amountText.replaceAll("[.]", "").length() > 0 && amountOutput.getText().toString().replaceAll("[.]", "").length() > 0 && Double.parseDouble(amountOutput.getText().toString()) != 0) {
                    // The target value is the converted amount shown on screen, so it reflects the
                    // rate in force when Set Alert is tapped.
                    targetValue = Double.parseDouble(amountOutput.getText().toString());
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.amount_cannot_be_empty), Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return;
            }
            // distance is always set by this point, from onCreate's "1.0", the slider or the
            // existing alert's radius.
            double distanceparam = Double.parseDouble(distance);


            // Without a point set by a fix, a map tap or a place search, no request is sent and
            // the set_location dialog asks for one.
            if (changedLocation != null) {
                double latparam = changedLocation.latitude;
                double longparam = changedLocation.longitude;
                String fromCur = CurrencyListAdapter.currencies.get(spinner_from.getSelectedItemPosition());
                String toCur = CurrencyListAdapter.currencies.get(spinner_to.getSelectedItemPosition());
                String deadline = null;
                try {
                    // The dd/MM/yyyy pattern also parses dateStr's single-digit day and month. A
                    // null dateStr throws, the exception is caught, and the deadline is sent as
                    // null.
                    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                    Date d = df.parse(dateStr);
                    // The zone offset is added to the local-midnight timestamp, which gives
                    // midnight UTC of the chosen date. In a UTC+8 zone, local midnight is 16:00
                    // UTC the day before, and the added 8 hours bring it to 00:00 UTC.
                    deadline = String.valueOf(d.getTime() + TimeZone.getDefault().getOffset(d.getTime()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                RestClient client = new RestClient("set_alert", this);
                Double rateparam;
                if (i_have) {
                    // Both modes derive the same rate from the two values. With amount 100 and
                    // output 320, have mode gives 320 / 100 = 3.2. With amount 100 and output
                    // 31.25, want mode gives 100 / 31.25 = 3.2.
                    rateparam = targetValue / Double.parseDouble(amountText);
                } else {
                    rateparam = Double.parseDouble(amountText) / targetValue;
                }
                double amountparam = Double.parseDouble(amountText);
                // All parts must be present and positive, otherwise no request is sent.
                if (amountText.length() > 0 && distance.length() > 0 && amountparam > 0 && rateparam > 0) {
                    // A new alert is created and an existing one updated by its guid. In want mode
                    // the currencies are passed swapped with iHave false, which is the order
                    // getRate later compares against.
                    if (newAlert) {
                        if (i_have) {
                            client.setAlert(tripNameStr, rateparam, amountparam, distanceparam, deadline, latparam, longparam, fromCur, toCur, true, context);
                        } else {
                            client.setAlert(tripNameStr, rateparam, amountparam, distanceparam, deadline, latparam, longparam, toCur, fromCur, false, context);
                        }
                    } else {
                        if (i_have) {
                            client.updateAlert(alertGuid, tripNameStr, rateparam, amountparam, distanceparam,
                                    deadline, latparam, longparam, fromCur, toCur, true, context);
                        } else {
                            client.updateAlert(alertGuid, tripNameStr, rateparam, amountparam, distanceparam,
                                    deadline, latparam, longparam, toCur, fromCur, false, context);
                        }
                    }
                    // Set only after a request is sent, and reset only when the server refuses it. A
                    // second tap therefore does nothing while a request is pending or after it
                    // succeeded.
                    setAlertClicked = true;

                } else {
                    // Only a zero amount gets a message and a re-enabled button; other failed
                    // checks return silently.
                    if (amountparam == 0) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.amount_cannot_be_zero), Toast.LENGTH_LONG).show();
                        setAlert.setEnabled(true);

                    }
                }
            } else {
                CustomDialog d = new CustomDialog(context, "set_location");
                d.show();

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For the Google sign-in request, the LoginHelper flags are cleared: the click flag only
        // when the result is not OK, the in-progress flag always. Then the account is read from
        // the returned intent.
        if (requestCode == CustomActivity.GOOGLE_SIGN_IN_REQUEST) {
            LoginHelper loginHelper = LoginHelper.getInstance();
            if (resultCode != RESULT_OK) {
                loginHelper.setGoogleSigninClicked(false);
            }
            loginHelper.setIntentInProgress(false);
            handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        } else if (requestCode == CameraActivity.CAPTURE_IMAGE || requestCode == CameraActivity.PICK_IMAGE) {
        } else {
            // Every request code other than Google sign-in and the camera codes goes to the
            // Facebook callback manager created in setupView or the Set Alert handler.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed. Its status code is logged, and
            // updateUI(null) then leaves the saved state unchanged.
            GoogleSignInAccount acct = completedTask.getResult(ApiException.class);
            updateUI(acct);

        } catch (ApiException e) {

            Log.w("CustomActivity", "signInResult:failed code=" + e.getStatusCode());
            updateUI(null);
        }
    }

    private void updateUI(GoogleSignInAccount acct) {
        // A signed-in account is stored and LoginCompleteEvent is posted; a null account does
        // nothing.
        if (acct != null) {
            PreferenceData.setGoogleLoggedInUser(context, acct);
            EventBus.getDefault().post(new LoginCompleteEvent());
        }

    }
}
