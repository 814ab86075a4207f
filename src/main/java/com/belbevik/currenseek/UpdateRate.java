/*
 * Shows a branch's buy and sell exchange rates against MYR, lets the user edit or confirm each
 * row, and publishes the changes along with an optional new board image. onCreate reads the branch
 * from IntentDataHolder, builds one adapter per tab and starts three REST requests. Their replies
 * come back through the two onResult callbacks in any order: the currency list builds one row
 * object per currency and direction, and each rate reply merges rate and scaleFactor into those
 * rows. The rows are shared JSONObjects that the adapters, text watchers and click listeners all
 * read and write; the flags on them decide what each row shows and what publish sends. Publish
 * sends one request per confirmed row, tagged with tab and index, and each reply is routed back by
 * that tag to mark its row updated.
 */
package com.belbevik.currenseek;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.facebook.CallbackManager;
import com.flurry.android.FlurryAgent;
import com.belbevik.currenseek.custom.CameraActivity;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.custom.UserRegistrationEvent;
import com.belbevik.currenseek.util.IntentDataHolder;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;

import de.greenrobot.event.EventBus;

import android.icu.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateRate extends CameraActivity implements RestClientListener {

    static final int WATCHER_TAG_KEY = 456;
    /**
     * The activity itself, passed to ContextCompat, PreferenceData and RestClient calls.
     */
    private final Activity context = this;
    /**
     * Cancelling the login dialog still runs updateRate, the same path a UserRegistrationEvent
     * takes.
     */
    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            updateRate();
        }
    };
    List<JSONObject> allCurrency;
    private ListView buyRateListView;
    private ListView sellRateListView;
    /**
     * Both adapters read the row lists through the getters, so swapping in new lists and calling
     * notifyDataSetChanged is enough to redraw them.
     */
    private BuySellRateAdapter buyRateAdapter;
    private BuySellRateAdapter sellRateAdapter;
    private CallbackManager callbackManager;
    /**
     * Set by imageCaptured; it lets publish go ahead without rate edits and makes updateRate
     * upload the image.
     */
    private Boolean imageChanged = false;
    private ViewSwitcher switcher;
    private String imagePath;
    private ToggleButton toggleBuy;
    private ToggleButton toggleSell;
    private ImageSwitcher imgSwitcher;
    private String branchId;
    /**
     * Display density, passed to the list height helper alongside the 77.5 row size.
     */
    private float scale;
    private ProgressBar spinner;
    /**
     * Raw rate replies are kept so they can be merged later if they arrive before the currency
     * list.
     */
    private JSONObject sellRates;
    private JSONObject buyRates;
    /**
     * Keyed by getRateKey, for example "USD-MYR". The values are the same objects held in the row
     * lists, so a write through a map entry changes the visible row.
     */
    private Map<String, JSONObject> sellValues;
    private Map<String, JSONObject> buyValues;
    /**
     * Row lists, null until the get_all_curr reply arrives. A row's index here is the position
     * used by the adapters, the view tags and the "buy,i" / "sell,i" request tags.
     */
    private List<JSONObject> sellCurrencyValue;
    private List<JSONObject> buyCurrencyValue;
    /**
     * OnCheckedChangeListener for the Buy ToggleButton
     *
     */
    private final CompoundButton.OnCheckedChangeListener buyListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            try {
                // setBackground only exists from API 16 (Jelly Bean), so older devices use
                // setBackgroundDrawable.
                int androidVersion = Build.VERSION.SDK_INT;

                // APPLY CORRECT BUTTON BACKGROUND COLORS & MOVE CHECKBOTTON
                // INDICATOR BY ONE
                if (isChecked) {
                    if (androidVersion < Build.VERSION_CODES.JELLY_BEAN) {
                        toggleSell.setBackgroundDrawable(getResourceDrawable(R.drawable.right_side_white_corner));
                        toggleBuy.setBackgroundDrawable(getResourceDrawable(R.drawable.left_side_grey_corner));

                    } else {
                        toggleSell.setBackground(getResourceDrawable(R.drawable.right_side_white_corner));
                        toggleBuy.setBackground(getResourceDrawable(R.drawable.left_side_grey_corner));
                    }
                    toggleSell.setTextColor(getResourceColor(R.color.gray));
                    toggleBuy.setTextColor(getResourceColor(R.color.text_red));

                    // If sell was checked, this runs sellListener(false). Only this listener moves
                    // the switcher, so switching tabs from either button moves it exactly once.
                    toggleSell.setChecked(false);
                    switcher.showPrevious();
                } else {
                    if (androidVersion < Build.VERSION_CODES.JELLY_BEAN) {
                        toggleBuy.setBackgroundDrawable(getResourceDrawable(R.drawable.left_side_white_corner));
                        toggleSell.setBackgroundDrawable(getResourceDrawable(R.drawable.right_side_grey_corner));

                    } else {
                        toggleBuy.setBackground(getResourceDrawable(R.drawable.left_side_white_corner));
                        toggleSell.setBackground(getResourceDrawable(R.drawable.right_side_grey_corner));
                    }

                    toggleBuy.setTextColor(getResourceColor(R.color.gray));
                    toggleSell.setTextColor(getResourceColor(R.color.text_red));

                    // Checking sell runs sellListener(true), whose toggleBuy.setChecked(false)
                    // finds buy already unchecked and fires nothing.
                    toggleSell.setChecked(true);
                    switcher.showNext();

                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while restyling is printed and reported to Flurry under a
                // tab-specific label.
                FlurryAgent.onError("UPDATE-RATE", "BUY TAB CHECKED", e);

            }
        }
    };
    /**
     * OnCheckedListener for the Sell ToggleButton
     *
     */
    private final CompoundButton.OnCheckedChangeListener sellListener = new CompoundButton.OnCheckedChangeListener() {

        // Mirrors buyListener's styling but never moves the switcher. It drives the switch
        // indirectly by flipping toggleBuy, whose listener calls showNext or showPrevious.
        @Override
        public void onCheckedChanged(CompoundButton sell_toggle, boolean isChecked) {

            try {
                int androidVersion = Build.VERSION.SDK_INT;
                if (isChecked) {

                    if (androidVersion < Build.VERSION_CODES.JELLY_BEAN) {
                        toggleBuy.setBackgroundDrawable(getResourceDrawable(R.drawable.left_side_white_corner));
                        toggleSell.setBackgroundDrawable(getResourceDrawable(R.drawable.right_side_grey_corner));

                    } else {
                        toggleBuy.setBackground(getResourceDrawable(R.drawable.left_side_white_corner));
                        toggleSell.setBackground(getResourceDrawable(R.drawable.right_side_grey_corner));
                    }

                    toggleBuy.setTextColor(getResourceColor(R.color.gray));
                    toggleSell.setTextColor(getResourceColor(R.color.text_red));

                    toggleBuy.setChecked(false);

                } else {
                    if (androidVersion < Build.VERSION_CODES.JELLY_BEAN) {
                        toggleSell.setBackgroundDrawable(getResourceDrawable(R.drawable.right_side_white_corner));
                        toggleBuy.setBackgroundDrawable(getResourceDrawable(R.drawable.left_side_grey_corner));

                    } else {
                        toggleSell.setBackground(getResourceDrawable(R.drawable.right_side_white_corner));
                        toggleBuy.setBackground(getResourceDrawable(R.drawable.left_side_grey_corner));
                    }

                    toggleSell.setTextColor(getResourceColor(R.color.gray));
                    toggleBuy.setBackground(getResourceDrawable(R.drawable.left_side_grey_corner));
                    toggleBuy.setTextColor(getResourceColor(R.color.text_red));

                    toggleBuy.setChecked(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FlurryAgent.onError("UPDATE-RATE", "SELL TAB CHECKED", e);
            }
        }
    };

    /**
     * @return returns a list of currencies and corresponding changed rates to
     * be updated
     */
    private List<JSONObject> getBuyCurrencyRate() {
        // Null until the currency list has arrived; callers that index into it need that reply
        // first.
        return buyCurrencyValue;
    }

    private List<JSONObject> getSellCurrencyRate() {
        return sellCurrencyValue;
    }

    /**
     * Reads the branch JSON and the currency extras, builds the rate lists and starts their
     * requests, then wires the camera, the tab toggles and the close button.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_rate);

        // Applies the app typeface to every view under the content root.
        Util.setViewTypeface(
                (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content), this);

        try {
            IntentDataHolder intentDataHolder = IntentDataHolder.getInstance();

            JSONObject branch;
            if(intentDataHolder.hasExtra("Branch"))
                branch = new JSONObject((String)intentDataHolder.getExtra("Branch"));
            else
                branch = null;
            // The Branch extra must be present; its id becomes branchId, which every REST call in
            // this screen sends.
            branchId = String.valueOf(branch.getInt("id"));
            String outlet_name = branch.getString("name");

            String fromCurrency = null;
            if(intentDataHolder.hasExtra("fromCurrency"))
                fromCurrency = (String)intentDataHolder.getExtra("fromCurrency");

            String toCurrency = null;
            if(intentDataHolder.hasExtra("toCurrency"))
                toCurrency = (String)intentDataHolder.getExtra("toCurrency");

            // Creates both adapters and fires the three data requests before setupControls has
            // looked up the toggles.
            setupRateView(toCurrency, branchId, outlet_name);


            // Read after the requests are started; updateRates uses it when it resizes a list.
            scale = this.getResources().getDisplayMetrics().density;

        } catch (JSONException e) {
            e.printStackTrace();

        }
        // The camera controls are set up once, on the board image switcher.
        if (imgSwitcher == null) {
            imgSwitcher = (ImageSwitcher) findViewById(R.id.imageSwitcher1);

            setupCameraControls(imgSwitcher, null, true);
        }
        // Must run before any publish or edit, since hasEdits, updateRate and the row listeners
        // all read toggleBuy.
        setupControls();
        closeCurrentActivity();

    }

    /**
     * Unregisters from the default EventBus so no UserRegistrationEvent reaches a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {

        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    /**
     * Delivered by EventBus after the user signs up or logs in from the login dialog, so the
     * publish that verifyLogin held back now proceeds.
     */
    public void onEvent(UserRegistrationEvent event) {
        updateRate();
    }

    /**
     * Returns true straight away for a logged-in user. Otherwise it shows the login dialog and
     * returns false. The CallbackManager is created once and reused so onActivityResult can hand
     * it the login result.
     */
    private boolean verifyLogin() {
        if (PreferenceData.getUserLoggedInStatus(context)) {
            return true;
        } else {
            if (callbackManager == null) {
                callbackManager = CallbackManager.Factory.create();
            }
            Dialog loginDialog = Util.getLoginDialog(this, callbackManager);
            loginDialog.show();
            loginDialog.setOnCancelListener(cancelListener);
            return false;
        }
    }

    /**
     * Function to really close the update rate view
     */
    private void closeCurrentActivity() {
        /**
         * Anonymous class for the onClickListener
         *
         */
        ((ImageButton) findViewById(R.id.close_btn)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes the screen without sending any pending edits.
                finish();
            }
        });
    }

    private void setupControls() {
        /**
         * Setup the Toggle Buttons and the ViewSwitcher
         *
         */
        toggleBuy = (ToggleButton) findViewById(R.id.toggleBuy);
        toggleSell = (ToggleButton) findViewById(R.id.toggleSell);
        switcher = (ViewSwitcher) findViewById(R.id.ViewSwitcher);

        // Listeners are attached only after both toggle fields are set, because each listener
        // touches both buttons and the switcher.
        toggleBuy.setOnCheckedChangeListener(buyListener);
        toggleSell.setOnCheckedChangeListener(sellListener);

        /**
         * ClickListener for the Publish rate button
         *
         */
        ((TextView) findViewById(R.id.publish_rate)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no new image and no edited row on the current tab, nothing is sent and a
                // toast says so. Otherwise publishing waits for a successful login check.
                if (!imageChanged && !hasEdits()) {
                    Toast.makeText(UpdateRate.this, R.string.no_changes, Toast.LENGTH_SHORT).show();
                } else if (verifyLogin()) {
                    updateRate();
                }
            }
        });

    }


    /**
     * Iterates and checks all currency board items to see if there are any modification
     *
     * @return true if there are any modifications in the list else false
     */
    private boolean hasEdits() {
        List<JSONObject> rates;

        if (toggleBuy.isChecked()) {
            rates = getBuyCurrencyRate();
        } else {
            rates = getSellCurrencyRate();
        }
        try {
            // The rows are null until the currency list has arrived, and there is nothing to send.
            for (int i = 0; rates != null && i < rates.size(); i++) {
                JSONObject jsonObject = rates.get(i);
                // && binds tighter than ||, so this reads as (has is_confirmed and it is true) or
                // has in_stock.
                if(jsonObject.has("is_confirmed") && jsonObject.getBoolean("is_confirmed") || jsonObject.has("in_stock")) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Functions packages up transactions and updates the rates to the server
     *
     */
    private void updateRate() {

        List<JSONObject> rate;
        if (toggleBuy.isChecked()) {
            rate = getBuyCurrencyRate();
        } else {
            rate = getSellCurrencyRate();
        }
        try {
            // Rows that are not confirmed are skipped, so a row the user touched only through the
            // stock switch sends no rate here.
            for (int i = 0; i < rate.size(); i++) {

                JSONObject exchangeInfo = rate.get(i);
                if (exchangeInfo.has("is_confirmed") && exchangeInfo.getBoolean("is_confirmed")) {
                    Log.i("ENTRY", exchangeInfo.toString());
                    // The tag, for example "sell,4", names the tab and row index; the reply
                    // matches none of onResult's fixed tags and so goes to update_buy_sell_rate.
                    // The rate sent undoes the display transform: buy edited 4.5 with scaleFactor
                    // 1 sends 4.5, sell edited 0.25 with scaleFactor 100 sends 100 / 0.25 = 400. A
                    // confirmed row with no edited_rate sends its stored rate.
                    new RestClient(String.format("%s,%d", toggleBuy.isChecked() ? "buy" : "sell", i), this)
                            .UpdateRate(exchangeInfo.getString("from"), exchangeInfo.getString("to"),
                                    exchangeInfo.has("edited_rate") ?
                                            toggleBuy.isChecked() ?
                                                    exchangeInfo.getDouble("edited_rate") / exchangeInfo.getDouble("scaleFactor")
                                                    : exchangeInfo.getDouble("scaleFactor") / exchangeInfo.getDouble("edited_rate")
                                            : exchangeInfo.getDouble("rate"), branchId, context);
                }

            }
            // Inside the try, so an exception on any row stops the remaining rows and this
            // tracking event.
            Util.triggerTrackingEvent(this, "Updated Rates", branchId);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (imageChanged) {
            // The reply comes back tagged "currency_board" and shows a success or error toast.
            RestClient rClient = new RestClient("currency_board", this);
            try {
                rClient.currencyBoardImageUpload(imagePath, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setupRateView(String fromKey, String branchId, String branch_name) {

        // Formats today as full weekday, full month name, two-digit day and four-digit year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM dd, yyyy");
        String CurrentDate = dateFormat.format((Util.getCurrentDate()));

        buyRateListView = (ListView) findViewById(R.id.buy_rate_list);
        sellRateListView = (ListView) findViewById(R.id.sell_rate_list);

        // Adapters exist before the requests start so the replies can notify them; until the lists
        // arrive each reports a count of zero.
        buyRateAdapter = new BuySellRateAdapter(true);
        buyRateListView.setAdapter(buyRateAdapter);

        sellRateAdapter = new BuySellRateAdapter(false);
        sellRateListView.setAdapter(sellRateAdapter);

        TextView branchNameTextView = (TextView) findViewById(R.id.lbl_outlet_nm);
        branchNameTextView.setText(branch_name);

        TextView updatedDateTextView = (TextView) findViewById(R.id.updated_date);
        updatedDateTextView.setText(CurrentDate);

        // Setup loading spinner
        spinner = (ProgressBar) findViewById(R.id.progressBar1);
        // Hidden again at the end of onResult(String, JSONObject), so the first object reply ends
        // it, even if the currency list is still pending.
        spinner.setVisibility(View.VISIBLE);

        // send REST call to get all currencies and buy/sell rates
        new RestClient("get_all_curr", this).getAllCurrency(branchId);
        // Rates are requested against MYR, the side that every row built in onResult shares.
        new RestClient("get_buy_rate", this).getBuyRates("MYR", branchId);
        new RestClient("get_sell_rate", this).getSellRates("MYR", branchId);


    }

    /**
     * @param id
     * @return Resource color
     */
    private int getResourceColor(int id) {
        return ContextCompat.getColor(context, id);
    }

    /**
     * @param id
     * @return Resource Drawable
     */
    private Drawable getResourceDrawable(int id) {
        return ContextCompat.getDrawable(context, id);

    }

    /**
     * Setup the size of the list view based on which one is top/bottom in the view
     *
     */
    private void resizeListViews() {
        // Sizes the list on the active tab to its rows and pins the other list at 100.
        if (toggleBuy.isChecked()) {
            Util.setListViewHeightBasedOnChildren(buyRateListView, 77.5f, scale);
            Util.setListViewHeight(sellRateListView, 100);

        } else {
            Util.setListViewHeightBasedOnChildren(sellRateListView, 77.5f, scale);
            Util.setListViewHeight(buyRateListView, 100);
        }
    }

    /**
     * @param fromCurrency
     * @param toCurrency
     * @return the lookup key for the currency pair, "from-to"
     */
    private String getRateKey(String fromCurrency, String toCurrency) {
        // For example ("USD", "MYR") gives "USD-MYR", the same form used when the rows are built.
        return String.format("%s-%s", fromCurrency, toCurrency);
    }

    /**
     * @param isBuy indicates whether to process Buy or Sell REST results
     */
    private void updateRates(Boolean isBuy) {

        JSONObject rates;
        Map<String, JSONObject> rateMap;
        if (isBuy) {
            rates = buyRates;
            rateMap = buyValues;
        } else {
            rates = sellRates;
            rateMap = sellValues;
        }

        try {
            JSONArray entries = rates.getJSONArray("entries");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject jsonObject = entries.getJSONObject(i);
                JSONObject from = jsonObject.getJSONObject("from");
                JSONObject to = jsonObject.getJSONObject("to");
                JSONObject row = rateMap.get(getRateKey(from.getString("shortCode"),to.getString("shortCode")));

                if(row != null && jsonObject.has("rate")) {
                    // Written into the shared row object, so the list picks it up on the next
                    // redraw without any copying.
                    row.put("rate", jsonObject.getDouble("rate"));
                    row.put("scaleFactor", jsonObject.getDouble("scaleFactor"));
                }
            }
            // Only the affected list is redrawn and resized to its rows.
            if(isBuy) {
                buyRateAdapter.notifyDataSetChanged();
                Util.setListViewHeightBasedOnChildren(buyRateListView, 77.5f, scale);
            } else {
                sellRateAdapter.notifyDataSetChanged();
                Util.setListViewHeightBasedOnChildren(sellRateListView,77.5f,scale);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(String tag, JSONArray array) {
        // Only the currency list reply is handled here; other array replies are ignored.
        if (tag.equals("get_all_curr")) {
            try {

                Log.i("DATA RESPONSE", array.toString());

                // Fresh lists and maps replace any earlier ones, and each row starts with nothing
                // but its from and to codes.
                buyCurrencyValue = new ArrayList<JSONObject>();
                sellCurrencyValue = new ArrayList<JSONObject>();
                buyValues = new HashMap<String, JSONObject>();
                sellValues = new HashMap<String, JSONObject>();

                for (int j = 0; j < array.length(); j++) {
                    JSONObject jCurrencyValues = array.getJSONObject(j);
                    JSONObject buyRow = new JSONObject();
                    JSONObject sellRow = new JSONObject();

                    String  shortCode = jCurrencyValues.getString("shortCode");
                    // MYR is the base side of every pair, so it gets no row of its own; XXX is
                    // skipped as well.
                    if(!shortCode.equals("MYR") && !shortCode.equals("XXX")) {

                        // Buy rows run from the currency to MYR and sell rows from MYR to the
                        // currency. Both lists grow together, so index i names the same currency
                        // in each.
                        buyRow.put("from", shortCode);
                        buyRow.put("to", "MYR");
                        buyValues.put(getRateKey(shortCode,"MYR"),buyRow);

                        sellRow.put("to", shortCode);
                        sellRow.put("from", "MYR");
                        sellValues.put(getRateKey("MYR",shortCode),sellRow);

                        buyCurrencyValue.add(buyRow);
                        sellCurrencyValue.add(sellRow);
                    }
                }

                Log.i("BUY", buyCurrencyValue.toString());
                Log.i("SELL", sellCurrencyValue.toString());
                buyRateAdapter.notifyDataSetChanged();
                sellRateAdapter.notifyDataSetChanged();

                // Rate replies that beat the currency list were only stored; they are merged now.
                // onResult(String, JSONObject) covers the opposite order, so the rows fill in
                // whichever reply arrives last.
                if (buyRates != null) {
                    updateRates(true);
                }
                if (sellRates != null) {
                    updateRates(false);
                }



            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void onResult(String tag, JSONObject jsonObject) {
        // Tags outside the three fixed ones fall to the default case; those are the "buy,i" and
        // "sell,i" replies to updateRate.
        int OP = -1;
        switch (tag) {
            case "get_buy_rate":
                OP = 0;
                break;
            case "get_sell_rate":
                OP = 1;
                break;
            case "currency_board":
                OP = 2;
                break;
        }
        switch (OP) {
            case 0:
                try {
                    // Stored even when the rows don't exist yet, so the currency list handler can
                    // merge it later.
                    buyRates = jsonObject;
                    if(buyCurrencyValue != null) {
                        updateRates(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    sellRates = jsonObject;
                    if(sellCurrencyValue != null)
                        updateRates(false);
                } catch (Exception e) {
                    e.printStackTrace();

                }
                break;
            case 2:
                try {
                    // A reply with no success field throws and is only printed, with no toast.
                    if (jsonObject.getBoolean("success")) {
                        Toast.makeText(UpdateRate.this, R.string.image_updated, Toast.LENGTH_SHORT).show();
                    } else if (!jsonObject.getBoolean("success")) {
                        Toast.makeText(UpdateRate.this, R.string.image_upload_error_message, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                update_buy_sell_rate(jsonObject, tag);
                break;
        }
        spinner.setVisibility(View.GONE);

    }

    /**
     * Function that just handles the result messages on each of the currency
     * item after getting a successful response from the server on an update
     *
     * @param jObj
     * @param requestTag
     */
    private void update_buy_sell_rate(JSONObject jObj, String requestTag) {
        String[] split_Tag = requestTag.split(",");

        try {
            if (jObj.getBoolean("success")) {

                Toast.makeText(UpdateRate.this, "Successfully Updated.", Toast.LENGTH_SHORT).show();
                if (split_Tag[0].compareTo("buy") == 0) {
                    int position = Integer.parseInt(split_Tag[1]);
                    Log.i("update rate", String.valueOf(position));

                    // The index is looked up in the current list, so it assumes the list has not
                    // been rebuilt since the request was sent.
                    JSONObject buyCurrency = getBuyCurrencyRate().get(position);
                    buyCurrency.put("is_updated", true);
                    buyCurrency.put("is_edited", false);
                    buyCurrency.put("is_confirmed", false);

                    Log.i("BUY-UPDATED", buyCurrency.toString());
                    if (buyCurrency.has("edited_rate")) {
                        buyCurrency.put("rate", buyCurrency.getDouble("edited_rate") / buyCurrency.getDouble("scaleFactor"));
                    }

                    buyRateAdapter.notifyDataSetChanged();

                } else if (split_Tag[0].compareTo("sell") == 0) {
                    int position = Integer.parseInt(split_Tag[1]);

                    JSONObject sellCurrency = getSellCurrencyRate().get(position);
                    sellCurrency.put("is_updated", true);
                    sellCurrency.put("is_confirmed", false);
                    sellCurrency.put("is_edited", false);

                    if (sellCurrency.has("edited_rate")) {
                        sellCurrency.put("rate", sellCurrency.getDouble("scaleFactor") / sellCurrency.getDouble("edited_rate"));
                    }

                    sellRateAdapter.notifyDataSetChanged();
                }
            } else {
                // The row keeps is_confirmed, so the next publish sends it again.
                Toast.makeText(UpdateRate.this, R.string.error_message, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void imageCaptured(String image_path) {
        imageChanged = true;
        imagePath = image_path;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Flurry sessions follow the visible lifetime of the activity.
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the login result to the CallbackManager that verifyLogin created; before any login
        // prompt it is null and nothing is forwarded.
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Tapping the existing-rate area of a row that is not yet confirmed copies the current display
     * rate into its edit box and marks the row confirmed. A new listener is made each time getView
     * binds the row.
     */
    private class OnClickListener implements View.OnClickListener {
        final int position;
        final EditText editView;
        final TextView mTextView;

        public OnClickListener(TextView textView, EditText editView) {
            // The tag is the Integer row index set in getView, and Integer's hashCode is its int
            // value, so this is that index.
            this.position = editView.getTag(R.id.chng_cur_val).hashCode();
            this.mTextView = textView;
            this.editView = editView;
        }

        @Override
        public void onClick(View v) {
            JSONObject exchangeInfo;
            if (toggleBuy.isChecked()) {
                exchangeInfo = getBuyCurrencyRate().get(position);
            } else {
                exchangeInfo = getSellCurrencyRate().get(position);
            }

            // Climbs three parents from the rate label, so it depends on the row layout's nesting.
            ViewSwitcher rowSwitcher = (ViewSwitcher) mTextView.getParent().getParent()
                    .getParent();

            try {

                if (rowSwitcher.getDisplayedChild() == 0) {
                    // Same display transform as getView: buy shows rate * scaleFactor, sell shows
                    // scaleFactor / rate.
                    double displayRate = toggleBuy.isChecked() ? // is buy
                            exchangeInfo.getDouble("rate") * exchangeInfo.getDouble("scaleFactor")
                            : exchangeInfo.getDouble("scaleFactor") / exchangeInfo.getDouble("rate");
                    // The ICU pattern "@@##" keeps two to four significant digits, for example
                    // 4.56789 gives "4.568" and 100 gives "100".
                    String moneyString = new DecimalFormat("@@##").format(displayRate);

                    // This fires CustomTextWatcher, which flips the row to its second child. Since
                    // the text matches the formatted rate, no edited_rate is stored, so the
                    // publish sends the stored rate.
                    editView.setText(moneyString);
                    exchangeInfo.put("is_confirmed", true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * TextWatcher Class that handles the updated/edited text box entries that
     * happen in the list view
     *
     */
    private class CustomTextWatcher implements TextWatcher {

        private final EditText mEditText;
        private final TextView mTextView;

        public CustomTextWatcher(EditText editText, TextView textView) {
            mEditText = editText;
            mTextView = textView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Read at each change, not at construction, so a recycled row view edits the row it
            // now shows.
            int position = ((Integer) mEditText.getTag(R.id.chng_cur_val)).intValue();

            JSONObject exchangeInfo;
            if (toggleBuy.isChecked()) {
                exchangeInfo = getBuyCurrencyRate().get(position);
            } else {
                exchangeInfo = getSellCurrencyRate().get(position);
            }

            Log.i("Position", String.valueOf(position));

            ViewSwitcher rowSwitcher = (ViewSwitcher) mTextView.getParent().getParent()
                    .getParent();
            Log.i("RATE SWITCHER", rowSwitcher.toString());
            Log.i("DISPLAY CHILD", String.valueOf(rowSwitcher.getDisplayedChild()));

            // Any change, including text set by the code, moves the row to its second child.
            if (rowSwitcher.getDisplayedChild() == 0) {
                rowSwitcher.showNext();
            }

            try {
                // Stays null when the row has no rate yet, which makes any typed number count as
                // an edit.
                Double origRate = null;
                if (exchangeInfo.has("rate")) {
                    origRate = toggleBuy.isChecked() ? // is buy
                            exchangeInfo.getDouble("rate") * exchangeInfo.getDouble("scaleFactor")
                            : exchangeInfo.getDouble("scaleFactor") / exchangeInfo.getDouble("rate");

                }

                if (s.toString().length() > 0) {
                    double newRate = Double.parseDouble(s.toString());

                    // An edit is recorded only if the text differs from the formatted display rate
                    // and the number differs too. With a display rate of 4.5678, typing "4.568"
                    // matches the formatted string and is ignored, while "4.6" stores edited_rate
                    // 4.6. When nothing is recorded, is_confirmed keeps whatever value it had.
                    if (origRate == null ||
                            !(s.toString().compareToIgnoreCase(new DecimalFormat("@@##").format(origRate)) == 0
                                    || newRate == origRate)) {
                        exchangeInfo.put("edited_rate", newRate);
                        // Rows without a rate have no scaleFactor; 1 makes the divisions in
                        // updateRate and update_buy_sell_rate pass the typed value through.
                        if (!exchangeInfo.has("scaleFactor"))
                            exchangeInfo.put("scaleFactor", 1);

                        exchangeInfo.put("is_confirmed", true);
                    }

                    Log.i("TEXT-WATCHER", "TEXT-WATCHER called");

                } else {
                    // An empty box drops the edit, unconfirms the row and returns it to its first
                    // child.
                    exchangeInfo.remove("edited_rate");
                    exchangeInfo.put("is_confirmed", false);
                    rowSwitcher.showPrevious();

                }
            } catch (JSONException | NumberFormatException e) {
                // A box that holds no number yet (".") keeps the row's last edit.
                e.printStackTrace();
            }
        }

    }

    /**
     * Custom adapter class to process items in the Buy/Sell List View
     *
     */
    public class BuySellRateAdapter extends BaseAdapter {

        final Boolean buy;
        public BuySellRateAdapter(Boolean checkBuyOrSell) {
            super();
            buy = checkBuyOrSell;

        }

        @Override
        public int getCount() {

            // Zero while the currency list hasn't arrived, so the lists draw empty instead of
            // failing.
            if(buy && getBuyCurrencyRate() != null) {
                return getBuyCurrencyRate().size();
            } else if(!buy && getSellCurrencyRate() != null) {
                return getSellCurrencyRate().size();
            }

            return 0;
        }

        @Override
        public Object getItem(int position) {
            try {
                // Returns null when the list is missing or the index is out of range; getView then
                // fails to bind and leaves the view as it was.
                return buy ? getBuyCurrencyRate().get(position) : getSellCurrencyRate().get(position);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            View currencyRateView = view;

            if (currencyRateView == null) {

                // Buy and sell rows use different layouts, and only sell rows have the stock
                // switch used below.
                if (buy) {
                    currencyRateView = getLayoutInflater().inflate(R.layout.buy_rate_item, null);
                }else{
                    currencyRateView = getLayoutInflater().inflate(R.layout.rate_item, null);
                }
                Util.setViewTypeface((ViewGroup)currencyRateView, UpdateRate.this);
                // One watcher per row view: it finds the row's currency through the position tag.
                EditText rateEdit = (EditText) currencyRateView.findViewById(R.id.chng_cur_val);
                rateEdit.addTextChangedListener(new CustomTextWatcher(rateEdit, (TextView) currencyRateView.findViewById(R.id.existing_rate)));
            }
            try {
                JSONObject exchangeInfo = (JSONObject) getItem(position);

                String fromCurrency = exchangeInfo.getString("from");
                String toCurrency = exchangeInfo.getString("to");
                // Null when no rate has been merged yet. Buy shows rate * scaleFactor and sell
                // shows scaleFactor / rate, so a sell rate of 400 with scaleFactor 100 shows 0.25.
                Double displayRate = exchangeInfo.has("rate")
                        ? buy.booleanValue() ?
                            exchangeInfo.getDouble("rate") * exchangeInfo.getDouble("scaleFactor") :
                            exchangeInfo.getDouble("scaleFactor")/exchangeInfo.getDouble("rate")
                        : null;

                TextView from_textView = (TextView) currencyRateView.findViewById(R.id.from_cur);
                TextView to_textView = (TextView) currencyRateView.findViewById(R.id.to_cur);

                from_textView.setText(fromCurrency);
                to_textView.setText(toCurrency);

                EditText editText = ((EditText) currencyRateView.findViewById(R.id.chng_cur_val));
                // The watcher and the click listener both use this tag to find the row.
                editText.setTag(R.id.chng_cur_val, Integer.valueOf(position));

                ViewSwitcher buy_sell_ViewSwitcher = (ViewSwitcher) currencyRateView
                        .findViewById(R.id.is_confirmViewSwitcher);

                TextView confirm = (TextView) currencyRateView.findViewById(R.id.confirmText);
                TextView header = (TextView) currencyRateView.findViewById(R.id.confirm_txt);

                // Rows still waiting for a rate show no Confirm header.
                if (!exchangeInfo.has("rate")) {

                    header.setText("");
                } else {
                    header.setText("Confirm");
                }

                // Rows already published, or touched through the stock switch, show their rate in
                // a disabled box with the updated label. Setting the box text runs the watcher,
                // which finds it equal to the display rate and records nothing.
                if ((exchangeInfo.has("is_updated") && exchangeInfo.getBoolean("is_updated"))
                        || exchangeInfo.has("in_stock")) {

                    if(displayRate != null) {
                        String moneyString = new DecimalFormat("@@##").format(displayRate);
                        editText.setText(moneyString);
                    }

                    buy_sell_ViewSwitcher.setDisplayedChild(1);


                    confirm.setTag(R.id.confirmText, Integer.valueOf(position));

                    confirm.setText(R.string.updated);
                    confirm.setTextSize(15);

                    editText.setEnabled(false);
                } else {
                    // Rows not yet published show the submit label and stay editable through the
                    // watcher and the click listener.
                    confirm.setText(R.string.ready_to_submit);

                    // Confirmed rows show the second child; others show the first, where a tap
                    // copies the rate in.
                    if ((exchangeInfo.has("is_confirmed") && exchangeInfo.getBoolean("is_confirmed")) || exchangeInfo.has("in_stock")) {
                        buy_sell_ViewSwitcher.setDisplayedChild(1);
                    } else {
                        buy_sell_ViewSwitcher.setDisplayedChild(0);
                    }

                    TextView existing_rate = (TextView) currencyRateView
                            .findViewById(R.id.existing_rate);

                    RelativeLayout relLayout = (RelativeLayout) existing_rate.getParent()
                            .getParent();

                    if(displayRate != null) {
                        String moneyString = new DecimalFormat("@@##").format(displayRate);
                        existing_rate.setText(moneyString);
                    }

                    // The tap target is the rate label's grandparent layout.
                    relLayout.setOnClickListener(new UpdateRate.OnClickListener(existing_rate, editText));

                }

                // Only sell rows have a stock switch.
                if (!buy) {
                    ToggleButton inStockSwitch = (ToggleButton) currencyRateView
                            .findViewById(R.id.inOroutStock);

                    // With no stored flag, the switch shows in stock. A reused row's listener is
                    // taken off first, so setting the switch doesn't change the row it last showed.
                    inStockSwitch.setOnCheckedChangeListener(null);
                    if (exchangeInfo.has("in_stock")) {

                        if (exchangeInfo.getBoolean("in_stock")) {
                            inStockSwitch.setChecked(true);
                        } else {
                            inStockSwitch.setChecked(false);
                        }
                    } else {
                        inStockSwitch.setChecked(true);
                    }

                    // Each toggle flips the row between its two children, refills the box with the
                    // rate captured at bind time and stores in_stock. Once stored, hasEdits counts
                    // the row and the next bind shows it in the updated state.
                    inStockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (buy_sell_ViewSwitcher.getDisplayedChild() == 0) {
                                buy_sell_ViewSwitcher.showNext();
                            } else if (buy_sell_ViewSwitcher.getDisplayedChild() == 1) {
                                buy_sell_ViewSwitcher.showPrevious();
                            }

                            if(displayRate != null) {
                                String moneyString = new DecimalFormat("@@##").format(displayRate);
                                editText.setText(moneyString);
                            }

                            try {
                                if (isChecked)
                                    exchangeInfo.put("in_stock", true);
                                else
                                    exchangeInfo.put("in_stock", false);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return currencyRateView;
        }
    }
}
