/*
 * Shows the buy and sell exchange rates against MYR for one branch, whose JSON arrives in the
 * launching intent's extras. onCreate wires two list adapters and sends three REST requests, and
 * the replies come back through the two onResult overloads in any order. The currency list reply
 * builds one buy row (foreign to MYR) and one sell row (MYR to foreign) per currency. Each rate
 * reply is merged into those rows by updateRates, but only once both the currency list and that
 * rate reply have arrived. Two toggle buttons act as tabs over a ViewSwitcher, and the edit
 * controls hand data to other activities through the IntentDataHolder singleton.
 */
package com.belbevik.currenseek;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.flurry.android.FlurryAgent;
import com.belbevik.currenseek.custom.CustomActivity;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.util.IntentDataHolder;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;

import android.icu.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewAllRate extends CustomActivity implements RestClientListener {

	private JSONObject outlet;
	private String fromCurrency;
	private String toCurrency;

	/**
	 * Raw rate replies are kept here so they can still be merged if they arrive before the
	 * currency list.
	 */
	private JSONObject buyRates;
	private JSONObject sellRates;

	private ListView buyRateListView;
	private ListView sellRateListView;

	private List<JSONObject> buyCurrencyValue;
	private List<JSONObject> sellCurrencyValue;

	/**
	 * These maps hold the same JSONObject instances as the two lists, keyed "FROM-TO", so writing
	 * a rate into a map entry changes the row the adapter shows.
	 */
	private Map<String, JSONObject> buyValues;
	private Map<String, JSONObject> sellValues;

	/**
	 * Screen density from onCreate, passed to the list-height helpers; it stays 0 if the branch
	 * JSON fails to parse.
	 */
	private float scale;

	private final Context context = this;
	private BuySellRateAdapter buyRateAdapter;
	private BuySellRateAdapter sellRateAdapter;
	
	private ToggleButton toggleBuy;
	private ToggleButton toggleSell;
	private ProgressBar spinner;
	
	private ViewSwitcher switcher;

	private List<JSONObject> getBuyCurrencyRate() {
		return buyCurrencyValue;
	}

	private List<JSONObject> getSellCurrencyRate() {
		return sellCurrencyValue;
	}
	
	/**
	 * Keeps the two toggles mutually exclusive, and only this listener flips the switcher; when
	 * sell is checked, sellListener unchecks buy, which lands here and calls showNext.
	 */
	private final CompoundButton.OnCheckedChangeListener buyListener = new CompoundButton.OnCheckedChangeListener() {		
		@SuppressWarnings("deprecation")
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			try {
				if(!isChecked){
					toggleBuy.setBackground(getResourceDrawable(R.drawable.left_side_white_corner));
					toggleBuy.setTextColor(getResourceColor(R.color.gray));
					
					toggleSell.setBackground(getResourceDrawable(R.drawable.right_side_grey_corner));
					toggleSell.setTextColor(getResourceColor(R.color.text_red));
					// setChecked only fires a listener when the state actually changes, so if sell
					// is already checked this does not bounce back into sellListener.
					toggleSell.setChecked(true);
					
					switcher.showNext();
				}else{
					toggleSell.setBackground(getResourceDrawable(R.drawable.right_side_white_corner));
					toggleSell.setTextColor(getResourceColor(R.color.gray));
					
					toggleBuy.setBackground(getResourceDrawable(R.drawable.left_side_grey_corner));
					toggleBuy.setTextColor(getResourceColor(R.color.text_red));
					toggleSell.setChecked(false);
					
					switcher.showPrevious();
				}
			}catch(Exception e){
				e.printStackTrace();
				FlurryAgent.onError("VIEW-ALL-RATE", "BUY TAB CHECKED", e);
			}			
		}		
	};
	
	private final CompoundButton.OnCheckedChangeListener sellListener = new CompoundButton.OnCheckedChangeListener() {		
		@SuppressWarnings("deprecation")
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			try{
				if(!isChecked){
					toggleSell.setBackground(getResourceDrawable(R.drawable.right_side_white_corner));
					toggleSell.setTextColor(getResourceColor(R.color.gray));
					
					toggleBuy.setBackground(getResourceDrawable(R.drawable.left_side_grey_corner));
					toggleBuy.setTextColor(getResourceColor(R.color.text_red));
					toggleBuy.setChecked(true);					
				}else{
					toggleBuy.setBackground(getResourceDrawable(R.drawable.left_side_white_corner));
					toggleBuy.setTextColor(getResourceColor(R.color.gray));
					
					toggleSell.setBackground(getResourceDrawable(R.drawable.right_side_grey_corner));
					toggleSell.setTextColor(getResourceColor(R.color.text_red));
					
					toggleBuy.setChecked(false);					
				}
			}catch(Exception e){
				e.printStackTrace();
				FlurryAgent.onError("VIEW-ALL-RATE", "SELL TAB CHECKED", e);
			}
			
		}		
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_all_rate);
		Bundle extras = getIntent().getExtras();
		
		ViewGroup root = (ViewGroup) getWindow().getDecorView().findViewById(
				android.R.id.content);
		Util.setViewTypeface(root, this);

		try {
			// The Branch extra must be JSON with an int "id" and a "name"; if parsing fails,
			// setupRateView is skipped, so no adapters or requests exist, but the controls are
			// still wired.
			outlet = new JSONObject(extras.getString("Branch"));
			String branchId = String.valueOf(outlet.getInt("id"));
			String outletName = outlet.getString("name");
			
			fromCurrency = extras.getString("fromCurrency");
			toCurrency = extras.getString("toCurrency");

			setupRateView(toCurrency, branchId, outletName);
			
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			scale = metrics.density;

		} catch (JSONException e) {
			e.printStackTrace();
		}

		setupControls();
		
		closeCurrentActivity();
	}
	
	private void closeCurrentActivity() {
		ImageButton btnClose = (ImageButton) findViewById(R.id.close_btn);
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});		
	}

	private void setupControls() {
		
		toggleBuy = (ToggleButton)findViewById(R.id.toggleBuy);
		toggleSell = (ToggleButton)findViewById(R.id.toggleSell);
		switcher = (ViewSwitcher)findViewById(R.id.ViewSwitcher);
		
		toggleBuy.setOnCheckedChangeListener(buyListener);
		toggleSell.setOnCheckedChangeListener(sellListener);

	    spinner = (ProgressBar) findViewById(R.id.progressBar1);
	    
		final Button btnUpdateRate = (Button) findViewById(R.id.edit_rate);
		btnUpdateRate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes the branch and currency pair to UpdateRate and then closes this screen.
				Intent updateRateIntent = new Intent(context, UpdateRate.class);
				try {
					IntentDataHolder intentDataHolder = IntentDataHolder.getInstance();
					// Cleared first so values left from an earlier screen don't reach UpdateRate.
					intentDataHolder.clear();
					intentDataHolder.putData("Branch", outlet.toString());
					intentDataHolder.putData("fromCurrency", fromCurrency);
					intentDataHolder.putData("toCurrency", toCurrency);
				} catch (Exception e) {
					e.printStackTrace();
				}
				startActivity(updateRateIntent);
				finish();
			}
		});
	}

	private void setupRateView(String toCurrency, String branchId,
			String outletName) {

		// initialise ListView
		buyRateListView = ((ListView) findViewById(R.id.buy_rate_list));
		sellRateListView = ((ListView) findViewById(R.id.sell_rate_list));
		
		buyRateAdapter = new BuySellRateAdapter(true);
		buyRateListView.setAdapter(buyRateAdapter);		
		
		sellRateAdapter = new BuySellRateAdapter(false);
		sellRateListView.setAdapter(sellRateAdapter);
		
		// Set outlet display name
		TextView tvOutletTitle = (TextView) findViewById(R.id.lbl_outlet_nm);
		tvOutletTitle.setText(outletName);

		// The tag strings given here are what the onResult overloads match on; both rate requests
		// use MYR as the base currency.
		new RestClient("get_all_curr", this).getAllCurrency(branchId);
		new RestClient("get_buy_rate", this).getBuyRates("MYR", branchId);
		new RestClient("get_sell_rate", this).getSellRates("MYR", branchId);
	}
	
	private int getResourceColor(int resourceId)
	{
		return ContextCompat.getColor(context, resourceId);
	}
	
	@SuppressWarnings("deprecation")
	private Drawable getResourceDrawable(int resourceId)
	{
		return getResources().getDrawable(resourceId);
	}
	
	/**
	 * The visible tab's list is sized to its rows (75 per row, scaled by density), and the hidden
	 * list gets a fixed height of 100.
	 */
	private void resizeListViews() {
		if (toggleBuy.isChecked()) {
			Util.setListViewHeightBasedOnChildren(buyRateListView, 75,
					scale);
			Util.setListViewHeight(sellRateListView, 100);
		} else {
			Util.setListViewHeightBasedOnChildren(sellRateListView, 75,
					scale);
			Util.setListViewHeight(buyRateListView, 100);
		}
	}

	public void onResult(String tag, JSONArray json) {
		
		// Only the currency list reply comes back as an array; other tags are ignored here.
		if(tag.equals("get_all_curr")){
			try {
				Log.i("DATA RESPONSE", json.toString());
				// Construct full list of rates
				buyCurrencyValue = new ArrayList<JSONObject>();
				sellCurrencyValue = new ArrayList<JSONObject>();
				buyValues = new HashMap<String, JSONObject>();
				sellValues = new HashMap<String, JSONObject>();

				for (int i = 0; i < json.length(); i++) {
					JSONObject curr = json.getJSONObject(i);
					JSONObject buy = new JSONObject();
					JSONObject sell = new JSONObject();

					String from = curr.getString("shortCode");
					// MYR cannot be paired with itself, and XXX is excluded as well, so neither
					// gets a row.
					if (from.equals("MYR") || from.equals("XXX"))
						continue;

					buy.put("from", from);
					buy.put("to", "MYR");

					// For a shortCode of USD, this gives the buy key "USD-MYR" and the sell key
					// "MYR-USD", matching the from/to codes in the rate entries.
					String buyKey = getRateKey(from, "MYR");
					buyValues.put(buyKey, buy);

					sell.put("to", from);
					sell.put("from", "MYR");

					String sellKey = getRateKey("MYR", from);
					sellValues.put(sellKey, sell);

					buyCurrencyValue.add(buy);
					sellCurrencyValue.add(sell);
				}
				
				Log.i("BUY", buyCurrencyValue.toString());
				Log.i("SELL", sellCurrencyValue.toString());
				buyRateAdapter.notifyDataSetChanged();
				sellRateAdapter.notifyDataSetChanged();

				// Update rates if rate data is available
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

	private String getRateKey(String from, String to) {
		return String.format("%s-%s", from, to);
	}

	/**
	 * Walks the reply's "entries" array and copies scaleFactor, rate and lastUpdated into the row
	 * whose "FROM-TO" key matches. An entry for a pair with no row, or with no "rate", is ignored.
	 * A JSONException stops the loop partway: rows updated before it keep their values, but the
	 * adapter is not notified.
	 */
	private void updateRates(Boolean isBuy) {
		JSONObject json;
		Map<String, JSONObject> rates;

		if (isBuy) {
			json = buyRates;
			rates = buyValues;
		} else {
			json = sellRates;
			rates = sellValues;
		}

		try {
			JSONArray entries = json.getJSONArray("entries");
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);

				JSONObject f = entry.getJSONObject("from");
				JSONObject t = entry.getJSONObject("to");

				String fromCode = f.getString("shortCode");
				String toCode = t.getString("shortCode");

				String key = getRateKey(fromCode, toCode);
				JSONObject row = rates.get(key);
				if (row != null && entry.has("rate")) {
					row.put("scaleFactor", entry.getDouble("scaleFactor"));
					row.put("rate", entry.getDouble("rate"));
					row.put("lastUpdated", entry.getString("lastUpdated"));
				}
			}

			if (isBuy) {
				buyRateAdapter.notifyDataSetChanged();
				Util.setListViewHeightBasedOnChildren(buyRateListView,
						77.5f, scale);
			} else {
				sellRateAdapter.notifyDataSetChanged();
				Util.setListViewHeightBasedOnChildren(sellRateListView,
						77.5f, scale);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stores each rate reply and merges it only if the currency list already exists. The spinner
	 * is hidden and the update button shown after any object reply, so this happens as soon as the
	 * first of the two rate replies arrives.
	 */
	public void onResult(String tag, JSONObject json) {
		if (tag.equals("get_buy_rate")) {
			try {
				buyRates = json;
				if (buyCurrencyValue != null) {
					updateRates(true);
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (tag.equals("get_sell_rate")) {
			try {
				sellRates = json;
				if (sellCurrencyValue != null) {
					updateRates(false);
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		spinner.setVisibility(View.GONE);
		((Button)findViewById(R.id.edit_rate)).setVisibility(View.VISIBLE);
	}

	/**
	 * The Flurry session spans onStart to onStop, so the onError reports in the tab listeners fall
	 * inside a session.
	 */
	@Override
    protected void onStart() {
       super.onStart();
       FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }
	
	public class BuySellRateAdapter extends BaseAdapter {

		/**
		 * True selects the buy list and false the sell list for every count, item and view lookup.
		 */
		final Boolean buy;

		public BuySellRateAdapter(Boolean buy) {
			this.buy = buy;
		}

		/**
		 * Returns 0 until the currency list reply has created the lists, so an empty list is shown
		 * meanwhile.
		 */
		public int getCount() {
			if (buy && getBuyCurrencyRate() != null) {
				return getBuyCurrencyRate().size();
			} else if (!buy && getSellCurrencyRate() != null) {
				return getSellCurrencyRate().size();
			}
			return 0;
		}

		public Object getItem(int i) {
			try {
				if (buy) {
					return getBuyCurrencyRate().get(i);
				} else {
					return getSellCurrencyRate().get(i);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		public long getItemId(int i) {
			return i;
		}

		public View getView(int i, View view, ViewGroup viewgroup) {
			
			if (view == null) {
				
				// The typeface is applied only when a row is inflated; recycled rows already have
				// it.
				view = getLayoutInflater().inflate(R.layout.all_rate_item, null);
				
				ViewGroup root = (ViewGroup) view;
				Util.setViewTypeface(root, context);
			}

			try {
				JSONObject obj = (JSONObject) getItem(i);
				String from = obj.getString("from");
				String to = obj.getString("to");
				Double rate = null;
				String updated = null;

				// Buy shows rate × scaleFactor and sell shows scaleFactor ÷ rate. For rate 0.25
				// and scaleFactor 100, buy shows 25 and sell shows 400.
				if (obj.has("rate")) {
					if (buy) {
						rate = obj.getDouble("rate") * obj.getDouble("scaleFactor");
					} else {
						rate = obj.getDouble("scaleFactor") / obj.getDouble("rate");
					}

					String date = obj.getString("lastUpdated");
					Date dateObj = Util.parseDate(date);
					updated = Util.getElapsedTime(dateObj);
				}

				TextView lastUpdatedTextView = (TextView) view.findViewById(R.id.last_updated);
				TextView lastReportedTextView = (TextView) view.findViewById(R.id.last_reportedby);

				// Rows without a rate clear these fields, because a recycled view may still show
				// another row's values.
				if (updated != null) {
					lastUpdatedTextView.setText(updated);
					lastReportedTextView.setText("Reported");
				} else {
					lastUpdatedTextView.setText("");
					lastReportedTextView.setText("");
				}

				TextView fromTextView = (TextView) view.findViewById(R.id.from_cur_txt);
				TextView toTextView = (TextView) view.findViewById(R.id.to_cur_txt);

				fromTextView.setText(from);
				toTextView.setText(to);

				TextView rateTextView = (TextView) view.findViewById(R.id.chng_cur_val);

				if (rate != null) {
					// The ICU pattern keeps 2 to 4 significant digits, so 400 prints as "400",
					// 4.2567 as "4.257" and 0.5 as "0.50".
					DecimalFormat df = new DecimalFormat("@@##");
					rateTextView.setText(df.format(rate));
				} else {
					rateTextView.setText("");
				}


				ImageButton editBtn = (ImageButton) view.findViewById(R.id.edit_button);
				// A new listener is attached each time the row is bound, so the position it holds
				// matches the row currently in this recycled view.
				editBtn.setOnClickListener(new OnImageClickListener(i));

			} catch (Exception e) {
				e.printStackTrace();
			}

			return view;
		}

	}

	/**
	 * Chooses the list from toggleBuy's state at click time rather than from the adapter's flag,
	 * which agrees with the row tapped while the tabs are in sync.
	 */
	private class OnImageClickListener implements View.OnClickListener {

		final int position;

		public OnImageClickListener(int position) {
			this.position = position;
		}

		public void onClick(View v) {
			
			JSONObject rate = null;
			String type = "";
			
			if (toggleBuy.isChecked()) {
				rate = getBuyCurrencyRate().get(position);
				type = "BUY";
			} else {
				rate = getSellCurrencyRate().get(position);
				type = "SELL";
			}

			Intent updateActivity = new Intent(context, EditRate.class);

			try {
				IntentDataHolder intentDataHolder = IntentDataHolder.getInstance();
				intentDataHolder.clear();
				intentDataHolder.putData("Branch", outlet.toString());
				intentDataHolder.putData("fromCurrency", rate.getString("from"));
				
				// The rate and scaleFactor are sent only for rows that have one, so EditRate must
				// handle them being absent.
				if (rate.has("rate")) {
					intentDataHolder.putData("rate", rate.getDouble("rate"));
					intentDataHolder.putData("scaleFactor", rate.getDouble("scaleFactor"));
				}
				
				intentDataHolder.putData("toCurrency", rate.getString("to"));
				intentDataHolder.putData("type", type);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Unlike the update button, this leaves the current screen open underneath EditRate.
			startActivity(updateActivity);

		}

	}

}
