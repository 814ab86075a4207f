/*
 * Shows the exchange points held by the hosting OutletsActivity as a sortable list, and turns a
 * tap into a booking page and a long press into the outlet details screen. The activity owns the
 * list and does the sorting. The fragment keeps only the searched amount and direction that
 * loadData supplies, and the adapter reads the activity's list again for every row it draws. A tap
 * requires login, computes amounts, rate and collection time through Util helpers, checks the
 * booking limits, and then hands a booking URL to the web view activity. Screens started from here
 * receive their data through the IntentDataHolder singleton, which is cleared before each use.
 */
package com.belbevik.currenseek.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.CallbackManager;
import com.belbevik.currenseek.EditRate;
import com.belbevik.currenseek.OutletDetails;
import com.belbevik.currenseek.OutletsActivity;
import com.belbevik.currenseek.PreferenceData;
import com.belbevik.currenseek.R;
import com.belbevik.currenseek.WebViewActivityAds;
import com.belbevik.currenseek.custom.CustomDialog;
import com.belbevik.currenseek.util.ExchangePointComparator;
import com.belbevik.currenseek.util.IntentDataHolder;
import com.belbevik.currenseek.util.Util;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to show list view of the outlets
 */
public class OutletList extends Fragment {

    /**
     * Set in onAttach; the cast throws ClassCastException if the host is not an OutletsActivity.
     */
    private OutletsActivity myContext;
    private OutletAdapter listAdapter;
    private RadioGroup rdGrp;
    /**
     * Searched amount as given to loadData. When is_haveAmount is true it is an amount in the from
     * currency, otherwise an amount in the to currency; the flag is also sent as the iHave booking
     * parameter.
     */
    private double userVal;
    /**
     * Results of the most recent tap, rewritten on every tap before the booking URL is built from
     * them.
     */
    private double fromAmount, toAmount;
    private long collectionDateTime;
    private double finalRate;
    private boolean is_haveAmount;
    /**
     * ToggleButtons are not RadioButtons, so the group does not make them exclusive on its own;
     * this loop checks only the chosen one. Every child must be a ToggleButton, or the cast
     * throws.
     */
    private final RadioGroup.OnCheckedChangeListener ToggleListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            for (int i = 0; i < group.getChildCount(); i++) {
                ToggleButton view = (ToggleButton) group.getChildAt(i);
                view.setChecked(view.getId() == checkedId);
            }

            // An id outside these three cases leaves the current order unchanged.
            switch (checkedId) {
                case R.id.toggleRate:
                    myContext.sort(ExchangePointComparator.ExchangeSortField.RATE);
                    break;
                case R.id.toggleDate:
                    myContext.sort(ExchangePointComparator.ExchangeSortField.DATE);
                    break;
                case R.id.toggleDistance:
                    myContext.sort(ExchangePointComparator.ExchangeSortField.DISTANCE);
                    break;

            }
        }


    };
    /**
     * The tap position indexes the activity's list directly, which matches the adapter because
     * rows map one to one onto that list.
     */
    private final AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

        @SuppressWarnings("boxing")
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
            if (verifyLogin()) {
                JSONObject exchangePoint = myContext.getExchangePoints().get(position);
                try {
                    JSONObject branch = exchangePoint.getJSONObject("branch");
                    Util.triggerTrackingEvent(myContext, "Selected Outlet (List View)", String.valueOf(branch.getInt("id")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Discounts may arrive as a string holding a JSON array or as an array itself. The
                // string form is tried first. If both reads fail, discounts stays null and is
                // passed on as null.
                JSONArray discounts = null;
                try {
                    String discStr = exchangePoint.getString("discounts");
                    discounts = new JSONArray(discStr);
                } catch (Exception e) {
                    try {
                        discounts = exchangePoint.getJSONArray("discounts");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                JSONObject myrAmountObj = null;
                try {
                    // The two branches mirror each other and differ in which side userVal sits on.
                    // Amounts on the MYR side keep two decimals, and other amounts are rounded to
                    // whole units. Example: have 100 MYR gives fromAmount 100.0, and a computed
                    // to_amount of 2345.6 becomes toAmount 2346.
                    if (is_haveAmount) {
                        JSONObject rateObj = null;
                        try {
                            rateObj = Util.getCalculatedRate(exchangePoint, discounts, exchangePoint.getDouble("rate"),
                                    true, userVal);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            // A date parse failure abandons the tap without any message.
                            return;
                        }

                        if (exchangePoint.getJSONObject("from").getString("shortCode").equalsIgnoreCase("MYR")) {
                            myrAmountObj = Util.getCalculatedAmount(userVal,
                                    exchangePoint.getDouble("rate"), true);
                            // A Locale.US format always writes '.' as the decimal separator, which
                            // Double.parseDouble needs to read the text back.
                            DecimalFormat decim = new DecimalFormat("#0.00", DecimalFormatSymbols.getInstance(Locale.US));
                            fromAmount = Double.parseDouble(decim.format(myrAmountObj.getDouble("from_amount")));
                        } else {
                            // Math.round returns a long, which is widened back to double here.
                            fromAmount = Math.round(userVal);
                        }

                        if (exchangePoint.getJSONObject("to").getString("shortCode").equalsIgnoreCase("MYR")) {
                            toAmount = rateObj.getDouble("totalAmount");
                        } else {
                            toAmount = Math.round(myrAmountObj.getDouble("to_amount"));
                        }
                        collectionDateTime = rateObj.getLong("finalGettingDateTime");
                        finalRate = rateObj.getDouble("finalRate");
                    } else {
                        JSONObject rateObj = null;
                        try {
                            rateObj = Util.getCalculatedRate(exchangePoint, discounts, exchangePoint.getDouble("rate"),
                                    false, userVal);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            return;
                        }

                        if (exchangePoint.getJSONObject("to").getString("shortCode").equalsIgnoreCase("MYR")) {
                            myrAmountObj = Util.getCalculatedAmount(userVal, exchangePoint.getDouble("rate"), false);
                            DecimalFormat decim = new DecimalFormat("#0.00", DecimalFormatSymbols.getInstance(Locale.US));
                            toAmount = Double.parseDouble(decim.format(myrAmountObj.getDouble("to_amount")));
                        } else {
                            toAmount = Math.round(userVal);
                        }

                        if (exchangePoint.getJSONObject("from").getString("shortCode").equalsIgnoreCase("MYR")) {
                            fromAmount = rateObj.getDouble("totalAmount");
                        } else {
                            fromAmount = Math.round(myrAmountObj.getDouble("from_amount"));
                        }
                        collectionDateTime = rateObj.getLong("finalGettingDateTime");
                        finalRate = rateObj.getDouble("finalRate");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    String errorMsg = null;
                    DecimalFormat formatter = null;
                    double scaledRate;
                    if (is_haveAmount) {
                        formatter = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.US));
                        // The booking rate is multiplied by the exchange point's scale. For the
                        // "want" direction the rate is inverted first. Example: finalRate 0.25
                        // with scale 100 gives 25.0000 in the have direction and 400.0000 in the
                        // want direction.
                        scaledRate = finalRate * exchangePoint.getInt("scale");
                    } else {
                        formatter = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.US));
                        scaledRate = (1 / finalRate) * exchangePoint.getInt("scale");
                    }

                    String url;
                    String BASE_URL = "https://partner.example/";
                    // Only the branch name and the address are URI-encoded. The address is
                    // addressLine1 and addressLine2 joined by a space. Amounts appear as Java
                    // double text such as "100.0", the collection time as dd/MM/yyyy HH:mm, and
                    // iHave as true or false.
                    url = String.format("%sbooking/booking/conf?fCur=%s&fAmt=%s&tCur=%s&tAmt=%s&cBy=%s&rate=%s&branchId=%s&iHave=%s&bName=%s&bAdd=%s", BASE_URL,
                            exchangePoint.getJSONObject("from").getString("shortCode"), String.valueOf(fromAmount), exchangePoint
                                    .getJSONObject("to").getString("shortCode"), String.valueOf(toAmount), Util.getDate(
                                    collectionDateTime, "dd/MM/yyyy HH:mm"), formatter.format(scaledRate), exchangePoint.getJSONObject(
                                    "branch").getString("id"), is_haveAmount, Uri.encode(exchangePoint.getJSONObject("branch").getString("name")),
                            Uri.encode(exchangePoint.getJSONObject("branch").getString("addressLine1") + " "
                                    + exchangePoint.getJSONObject("branch").getString("addressLine2")));

                    // Picks the amount on the non-MYR side of the pair, whichever side the user
                    // typed. When from is MYR and the user has the amount, the computed toAmount
                    // is used. When the user wants the amount, userVal is already the to side.
                    double amount;
                    if (is_haveAmount) {
                        if (exchangePoint.getJSONObject("from").getString("shortCode").equalsIgnoreCase("MYR")) {
                            amount = toAmount;
                        } else {
                            amount = userVal;
                        }
                    } else {
                        if (exchangePoint.getJSONObject("from").getString("shortCode").equalsIgnoreCase("MYR")) {
                            amount = userVal;
                        } else {
                            amount = fromAmount;
                        }
                    }

                    // The booking page opens when booking is open, the amount passes isMinValue,
                    // no manual approval applies and isBookingDisallowed returns false. The else-if
                    // chain reports only the first check that stops it.
                    if (Util.isBookingOpen(exchangePoint) && !Util.isMinValue(exchangePoint, amount)
                            && !Util.isManualApproal(exchangePoint, amount) && !Util.isBookingDisallowed(exchangePoint)) {

                        // The URL is stored under "link" in the shared holder for the started
                        // activity to read.
                        IntentDataHolder data = IntentDataHolder.getInstance();
                        data.clear();
                        data.putData("link", url);
                        Intent intent = new Intent(getActivity(), WebViewActivityAds.class);
                        startActivity(intent);

                    } else if (!Util.isBookingOpen(exchangePoint)) {
                        errorMsg = getString(R.string.booking_closed);
                    } else if (Util.isMinValue(exchangePoint, amount)) {
                        errorMsg = getString(R.string.limit);
                    } else if (Util.isBookingDisallowed(exchangePoint)) {
                        errorMsg = getString(R.string.no_bookings);
                    } else {
                        IntentDataHolder data = IntentDataHolder.getInstance();
                        data.clear();
                        data.putData("link", url);
                        Intent intent = new Intent(getActivity(), WebViewActivityAds.class);
                        startActivity(intent);
                    }

                    // A message is shown only when one of the checks blocked the booking.
                    if (errorMsg != null) {
                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // A missing JSON field here means no page opens and no message is shown.
                    e.printStackTrace();
                }

            }

        }
    };
    private CallbackManager callbackManager;

    @Override
    public void onAttach(Context context) {
        // Both onAttach overloads cast the host, so myContext is set whichever one the platform
        // calls.
        myContext = (OutletsActivity) context;
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        myContext = (OutletsActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_outlet_list, container, false);

        setupView(view);
        return view;
    }

    private void setupView(View view) {
        ListView listView = (ListView) view.findViewById(R.id.list);

        // loadData and setSortByRate use listAdapter and rdGrp, so they may only be called after
        // this view has been created.
        listAdapter = new OutletAdapter();
        listView.setAdapter(listAdapter);
        rdGrp = (RadioGroup) view.findViewById(R.id.toggleGroup);
        rdGrp.setOnCheckedChangeListener(ToggleListener);

        listView.setOnItemClickListener(listItemClickListener);
        // A long press opens the row's outlet details with its rate for the searched amount.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Returning true consumes the long press, so the tap listener does not also fire. The
            // exchange point is passed as JSON text, together with the current amount, direction,
            // distance and selected location.
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                IntentDataHolder data = IntentDataHolder.getInstance();
                data.clear();
                data.putData("EXCHANGE", myContext.getExchangePoints().get(position).toString());
                data.putData("is_withRate", true);
                data.putData("is_haveAmount", is_haveAmount);
                data.putData("Amount", userVal);
                data.putData("distance", myContext.distance);
                data.putData("location", myContext.getSelectedLocation());
                data.putData("from_alert", false);
                startActivity(new Intent(myContext, OutletDetails.class));
                return true;
            }
        });
    }

    /**
     * Checking the rate toggle fires ToggleListener, which asks the activity to sort by rate.
     */
    public void setSortByRate() {
        rdGrp.check(R.id.toggleRate);
    }

    @SuppressWarnings("boxing")
    private void showEditRateView(int position) {
        try {
            JSONObject exchangePoint = myContext.getExchangePoints().get(position);
            JSONObject branch = exchangePoint.getJSONObject("branch");
            Intent editRateIntent = new Intent(myContext, EditRate.class);
            IntentDataHolder data = IntentDataHolder.getInstance();
            data.clear();
            data.putData("Branch", branch.toString());
            data.putData("fromCurrency", exchangePoint.getJSONObject("from").getString("shortCode"));
            data.putData("rate", exchangePoint.getDouble("rate"));
            data.putData("toCurrency", exchangePoint.getJSONObject("to").getString("shortCode"));
            data.putData("type", "BUY");

            startActivity(editRateIntent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * When logged out, shows the login dialog and returns false, so the tap does nothing further
     * and the user must tap again after logging in. The CallbackManager is created once and kept
     * so onActivityResult can forward results to it.
     */
    private boolean verifyLogin() {
        boolean loggedIn = PreferenceData.getUserLoggedInStatus(myContext);
        if (!loggedIn) {
            if (callbackManager == null) {
                callbackManager = CallbackManager.Factory.create();
            }
            CustomDialog cd = new CustomDialog(myContext, "login_booking", callbackManager, this);
            cd.show();

            return false;
        }
        return true;
    }

    /**
     * Stores the search values and redraws the rows. The tap and long-press handlers read these
     * fields later.
     */
    public void loadData(double userVal, boolean is_haveAmount) {
        this.is_haveAmount = is_haveAmount;
        this.userVal = userVal;
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Works on the activity's live list without copying it, so notifyDataSetChanged must follow
     * any change to that list.
     */
    private class OutletAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list shows as zero rows rather than failing.
            if (myContext.getExchangePoints() != null) {
                return myContext.getExchangePoints().size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            // An out-of-range position logs the error and yields null.
            try {
                return myContext.getExchangePoints().get(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private int getResourceColor(int id) {
            return ContextCompat.getColor(myContext, id);
        }

        @SuppressWarnings("boxing")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their old contents, so each field below is set again on every
            // call.
            View view = convertView;
            if (view == null) {
                // Inflating with a null parent means the layout parameters on the root of
                // outlet_item are not applied.
                LayoutInflater inflater = getLayoutInflater(null);
                view = inflater.inflate(R.layout.outlet_item, null);
            }
            // The typeface is applied on every call, recycled rows included.
            Util.setViewTypeface((ViewGroup) view, myContext);

            TextView txtName = (TextView) view.findViewById(R.id.outlet_name);
            TextView txtDistance = (TextView) view.findViewById(R.id.distance);
            TextView txtRate = (TextView) view.findViewById(R.id.outlet_rate);
            TextView txtLastUpdate = (TextView) view.findViewById(R.id.last_update);
            ImageView img = (ImageView) view.findViewById(R.id.outlet_image);
            RatingBar rating = (RatingBar) view.findViewById(R.id.rating);
            TextView outCur = (TextView) view.findViewById(R.id.currency);
            TextView collectBy = (TextView) view.findViewById(R.id.collect_by);
            ImageView allowBooking = (ImageView) view.findViewById(R.id.allow_booking);

            try {
                JSONObject exchangePoint = myContext.getExchangePoints().get(position);
                JSONObject branch = exchangePoint.getJSONObject("branch");
                if (branch.isNull("image")) {
                    // Cancelling any pending load stops an earlier Picasso request for a recycled
                    // row from replacing the placeholder.
                    Picasso.with(getActivity()).cancelRequest(img);
                    img.setImageResource(R.drawable.no_image);
                } else {
                    Picasso.with(getActivity()).load(branch.getString("image")).into(img);
                }

                // Rating and distance arrive as strings. A missing or non-numeric rating shows no
                // stars; a non-numeric distance throws, and the rest of the row keeps whatever the
                // recycled view showed before.
                rating.setRating((float) branch.optDouble("averageRating", 0));

                txtName.setText(branch.getString("name"));
                String outCurrency = myContext.getMarkerCurrency();
                outCur.setText(outCurrency);

                txtDistance.setText(String.format(getResources().getString(R.string.distance_list_view),
                        Double.parseDouble(branch.getString("distance"))));

                JSONArray discounts;
                // Unlike the tap handler, this reads discounts only in string form. The discounts
                // are registered with the activity for this exchange point before the scaled rate
                // is requested.
                String discStr = exchangePoint.getString("discounts");
                discounts = new JSONArray(discStr);
                myContext.setDiscount(exchangePoint, discounts);
                JSONObject scaledObj = myContext.scaledValue(exchangePoint.getDouble("rate"));

                // Defaults to "closed now". Each opening-hours entry for today overrides the text,
                // so the last matching entry wins. dow is compared with Calendar.DAY_OF_WEEK,
                // where 1 is Sunday and 7 is Saturday.
                collectBy.setText(getResources().getString(R.string.closed_now));
                JSONArray openingHours = exchangePoint.getJSONArray("openingHours");
                Calendar calendar = Calendar.getInstance();
                int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
                for (int i = 0; i < openingHours.length(); i++) {

                    if (openingHours.getJSONObject(i).getInt("dow") == currentDay
                            && openingHours.getJSONObject(i).getBoolean("isBookingOpen")) {

                        // An entry for today that is open for booking shows "collect by" with its
                        // closing time only while the current time falls within fromTime to
                        // toTime.
                        boolean isOpen = Util.isOutletOpen(openingHours.getJSONObject(i).getString("fromTime"),
                                openingHours.getJSONObject(i).getString("toTime"));
                        if (!isOpen) {
                            collectBy.setText(getResources().getString(R.string.closed_now));
                        } else {
                            collectBy.setText(String.format(getResources().getString(R.string.collect_by_time),
                                    openingHours.getJSONObject(i).getString("toTime")));
                        }
                    } else if (openingHours.getJSONObject(i).getInt("dow") == currentDay
                            && !openingHours.getJSONObject(i).getBoolean("isBookingOpen")) {
                        collectBy.setText(getResources().getString(R.string.closed_now));
                    }

                }

                // Only the value 1 shows the booking icon; any other value hides it.
                if (exchangePoint.getInt("allowBooking") == 1) {
                    allowBooking.setVisibility(View.VISIBLE);
                } else {
                    allowBooking.setVisibility(View.GONE);
                }

                // An MYR rate shows two decimals using the default locale's separators, and any
                // other currency is rounded to a whole number. Example: 4.56789 shows as 4.57, and
                // 1234.5 shows as 1235.
                if (outCurrency.equalsIgnoreCase("MYR")) {
                    DecimalFormat decim = new DecimalFormat("#0.00");
                    txtRate.setText(decim.format(scaledObj.getDouble("totalAmount")));
                } else {
                    txtRate.setText(String.valueOf(Math.round(scaledObj.getDouble("totalAmount"))));
                }
                // The separate try means a bad lastUpdated value only leaves that one text
                // unchanged, while the rest of the row is already filled.
                try {
                    txtLastUpdate.setText(Util.getElapsedTime(Util.parseDate(branch.getString("lastUpdated"))));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }
    }
}
