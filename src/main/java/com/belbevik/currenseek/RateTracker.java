/*
 * Shows the user's saved rate alerts in a list and keeps that list in step with alert changes
 * posted on the event bus. The list is loaded once from Alert.getAlerts() and then changed in
 * place: AlertSet inserts an alert at the top, AlertUpdated copies new values into the matching
 * row, and AlertMatched flags and saves it, each followed by an adapter refresh. Tapping a row
 * opens AddAlert with the alert's values, its "get it now" view opens OutletsActivity, and a long
 * press starts an action mode whose delete item removes the alert locally and sends a delete
 * request. The long-pressed alert's guid is kept in selectedGuid between the long press and the
 * action-mode callbacks.
 */
package com.belbevik.currenseek;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belbevik.currenseek.custom.AlertSet;
import com.belbevik.currenseek.custom.BaseActivity;
import com.belbevik.currenseek.custom.CustomDialog;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.event.AlertMatched;
import com.belbevik.currenseek.event.AlertUpdated;
import com.belbevik.currenseek.model.Alert;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is registered with EventBus from onCreate until onDestroy, and EventBus finds its
 * handlers by the onEvent name and parameter type.
 */
public class RateTracker extends BaseActivity implements AdapterView.OnItemLongClickListener,
		ActionMode.Callback, RestClientListener{
	
	private final static String TAG = RateTracker.class.getSimpleName();
	private final Activity context = this;
	private RateTrackerAdapter rateTrackerAdapter;
	/**
	 * The adapter reads this list directly, so list positions are row positions, and every insert,
	 * removal or field change must be followed by notifyDataSetChanged to show up.
	 */
	private List<Alert> alertList = new ArrayList<>();
	/**
	 * Non-null while the contextual action bar is open; onItemLongClick uses it to allow only one
	 * selection at a time.
	 */
	private ActionMode mActionMode;
	private RelativeLayout toolbar;
	/**
	 * Guid of the long-pressed alert, read by the delete action and by onDestroyActionMode to
	 * clear the highlight.
	 */
	private String selectedGuid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		setContentView(R.layout.rate_tracker);
		setupView();
		// Assigned after setupView has built the adapter; this still works because the adapter
		// reads the alertList field on every call rather than holding its own reference.
		alertList = Alert.getAlerts();
	}

	/**
	 * The saved alert is looked up by guid and put at index 0, so the newest alert is shown first.
	 */
	public void onEvent(AlertSet event) {
		Log.i(TAG, "New Alert added");
		Alert alert = Alert.getByUUID(event.alertGuid);
		alertList.add(0, alert);
		rateTrackerAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	private void setupView() {
		toolbar = (RelativeLayout) findViewById(R.id.my_toolbar);
		toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.orange));
		ListView rateTrackerList = (ListView) findViewById(R.id.rateTrackerList);

		rateTrackerAdapter = new RateTrackerAdapter();
		rateTrackerList.setAdapter(rateTrackerAdapter);
		
		rateTrackerList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									int position, long id) {
				// The click position indexes alertList directly, matching what getItem returns for
				// that row.
				final Alert alert = alertList.get(position);
				Intent intent = new Intent(context, AddAlert.class);
				// The provider name only labels the Location; its coordinates are set from the
				// alert, passing through float, which keeps about seven significant digits.
				String provider = ((LocationManager) getSystemService(LOCATION_SERVICE)).getBestProvider(new Criteria(), true);
				Location location = new Location(provider);
				location.setLatitude(alert.latitude.floatValue());
				location.setLongitude(alert.longitude.floatValue());
				Util.geocode(context, Double.valueOf(alert.latitude.toString()), Double.valueOf(alert.longitude.toString()));
				intent.putExtra("tripName", alert.name);
				intent.putExtra("iHave", alert.iHave);
				intent.putExtra("amount",alert.amount);
				intent.putExtra("distance",alert.distance);
				// A want-alert is stored with the currency paid first; AddAlert takes the wanted one first.
				intent.putExtra("from_curr",alert.iHave ? alert.fromCurrency : alert.toCurrency);
				intent.putExtra("to_curr",alert.iHave ? alert.toCurrency : alert.fromCurrency);
				intent.putExtra("location",location);
				intent.putExtra("newAlert", false);
				intent.putExtra("alertID",alert.alertGuid);
				intent.putExtra("rate", alert.rate);
				context.startActivity(intent);	
			}

		});

		// Long presses go to this activity's onItemLongClick, which opens the action mode.
		rateTrackerList.setOnItemLongClickListener(this);

		TextView addAlertButton = (TextView) findViewById(R.id.add_alert);
		addAlertButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The add-alert dialog opens only when Util.isInternetAvailable reports a
				// connection; otherwise a message box is shown instead.
				if(Util.isInternetAvailable(context)){
					String provider = ((LocationManager) getSystemService(LOCATION_SERVICE)).getBestProvider(new Criteria(), true);
					Location location = new Location(provider);
					location.setLatitude(3.945651);
					location.setLongitude(108.142868);
					// The dialog gets the travel currency from PreferenceData and the literal
					// "MYR" as its two currencies, plus the fixed location built above.
					CustomDialog customDialog = new CustomDialog(context, "add_alert", true, 0, 1000, PreferenceData.getTravelCurrency(context), "MYR", location);
					customDialog.show();
				}else{
					Util.showMessageBox(context, getResources().getString(R.string.no_internet_connection));
				}
			}
		});
	}
	
	/**
	 * Fields are copied into the list's own Alert object instead of replacing it, so the row keeps
	 * its position; name and matched are not copied, and nothing is saved here.
	 */
	public void onEvent(AlertUpdated event) {
		Log.i("ALERT UPDATED",event.alert.alertGuid);
		int position = getItemPosition(event.alert.alertGuid);
		// A guid that is not in the list, such as one already deleted here, gives -1 and the event
		// is ignored.
		if(position >= 0){
			Alert alert = (Alert) rateTrackerAdapter.getItem(position);
			alert.rate = event.alert.rate;
			alert.amount = event.alert.amount;
			alert.distance = event.alert.distance;
			alert.deadline = event.alert.deadline;
			alert.latitude = event.alert.latitude;
			alert.longitude = event.alert.longitude;
			alert.location = event.alert.location;
			alert.fromCurrency = event.alert.fromCurrency;
			alert.toCurrency = event.alert.toCurrency;
			alert.iHave = event.alert.iHave;
			rateTrackerAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The flag is set and saved on the delivering thread, but the refresh is posted through
	 * runOnUiThread so the list view is only touched on the main thread.
	 */
	public void onEvent(AlertMatched event) {
		Log.i("ALERT UPDATED", event.alertGuid);
		int position = getItemPosition(event.alertGuid);
		if(position >= 0){
			Alert alert = (Alert) rateTrackerAdapter.getItem(position);
			alert.matched = true;
			alert.save();
			runOnUiThread( new Runnable() {
				@Override
				public void run() {
					rateTrackerAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * Linear, case-insensitive search returning the first match; an empty list or an unknown guid
	 * returns -1.
	 */
	private int getItemPosition(String alertGuid){
		for(int i=0;i<alertList.size();i++){
			if(alertList.get(i).alertGuid.equalsIgnoreCase(alertGuid)){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Inner class, so it reads the activity's alertList and context on every call.
	 */
	private class RateTrackerAdapter extends BaseAdapter {

		/**
		 * Guids drawn as selected; getView consults this set so the highlight follows the alert
		 * when rows are recycled. Added to in onItemLongClick and removed from in
		 * onDestroyActionMode.
		 */
		public Set<String> selectedAlertGuids =  new HashSet<>();
		
		@Override
		public int getCount() {
			if (alertList != null) {
				return alertList.size();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			// An out-of-range position prints the stack trace and returns null instead of
			// throwing.
			try {
				return alertList.get(position);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so the same alert gets a new id whenever one is
			// inserted above it or removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View rowView = convertView;
			// A row is inflated only when the list has no recycled view to reuse.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.rate_tracker_item, null);
			}

			TextView tripNameTextView = (TextView) rowView.findViewById(R.id.trip_name);
			TextView dateTextView = (TextView) rowView.findViewById(R.id.date);
			TextView locationTextView = (TextView) rowView.findViewById(R.id.location);
			TextView haveOrWantTextView = (TextView) rowView.findViewById(R.id.have_or_want);
			ImageView fromCurrencyFlagImage = (ImageView) rowView.findViewById(R.id.from_curr_flag);
			TextView fromCurrencyTextView = (TextView) rowView.findViewById(R.id.from_curr);
			TextView fromCurrencyAmountTextView = (TextView) rowView.findViewById(R.id.amt1);
			TextView toGetOrFromTextView = (TextView) rowView.findViewById(R.id.to_get_or_from);
			ImageView toCurrencyFlagImage = (ImageView) rowView.findViewById(R.id.to_curr_flag);
			TextView toCurrencyTextView = (TextView) rowView.findViewById(R.id.to_curr);
			TextView toCurrencyAmountTextView = (TextView) rowView.findViewById(R.id.amt2);
			TextView getItNowTextView = (TextView) rowView.findViewById(R.id.get_it_now);
			
			final Alert alert = (Alert) getItem(position);	
			tripNameTextView.setText(alert.name);			
			// The pattern gives an unpadded day, the full month name and a four-digit year, in the
			// device's default locale.
			String deadlineDate = new SimpleDateFormat("d MMMM yyyy").format(alert.deadline);	
			dateTextView.setText(deadlineDate);		
			locationTextView.setText(alert.location);
			// A recycled row shows the selection of the alert it now holds, not the one before.
			boolean selected = selectedAlertGuids.contains(alert.alertGuid);
			rowView.setSelected(selected);
			rowView.setBackgroundResource(selected ? R.color.gray_color : 0);
			// A new listener is set on every bind and captures this row's alert, so a recycled row
			// never acts on the alert it showed before.
			getItNowTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(Util.isInternetAvailable(context)){
						Intent intent = new Intent(context, OutletsActivity.class);
						Location location = new Location("");
						location.setLatitude(alert.latitude.floatValue());
						location.setLongitude(alert.longitude.floatValue());
						intent.putExtra("sort_by_rate", true);
						intent.putExtra("DISTANCE", alert.distance);
						intent.putExtra("SEL_LOC", location);
						// Both branches send the same FROM_CUR and TO_CUR; only the key of the
						// amount tells the outlet screen whether it is a have or a want amount.
						if(alert.iHave){
							intent.putExtra("HAVE_AMOUNT", alert.amount.doubleValue());
							intent.putExtra("FROM_CUR", alert.fromCurrency);
							intent.putExtra("TO_CUR", alert.toCurrency);
						}else{
							intent.putExtra("WANT_AMOUNT", alert.amount.doubleValue());
							intent.putExtra("FROM_CUR", alert.fromCurrency);
							intent.putExtra("TO_CUR", alert.toCurrency);
						}
						intent.putExtra("from_alert", true);
						intent.putExtra("alert_guid", alert.alertGuid);
						startActivity(intent);
					}else{
						Util.showMessageBox(context, getResources().getString(R.string.no_internet_connection));
					}
				}
			});
			
			if(alert.iHave){
				haveOrWantTextView.setText(getResources().getString(R.string.label_have));
				toGetOrFromTextView.setText(getResources().getString(R.string.to_get));
				String fromCur = alert.fromCurrency;
				String toCur = alert.toCurrency;
				
				// Flag images are looked up by the lower-cased code, so "MYR" loads the asset
				// "myr".
				fromCurrencyFlagImage.setImageBitmap(Util.getBitmapFromAsset(context, fromCur.toLowerCase()));
				fromCurrencyTextView.setText(fromCur);
				
				toCurrencyFlagImage.setImageBitmap(Util.getBitmapFromAsset(context, toCur.toLowerCase()));
				toCurrencyTextView.setText(toCur);
				 
				fromCurrencyAmountTextView.setText(String.valueOf(alert.amount));
				// The received amount is amount × rate: 100 at rate 3.5 shows "350.00"; "#.00"
				// drops the leading zero, so 0.5 shows ".50".
				toCurrencyAmountTextView.setText(new DecimalFormat("#.00").format((alert.amount.doubleValue()*alert.rate.doubleValue())));
			}else{
				haveOrWantTextView.setText(getResources().getString(R.string.label_want));
				toGetOrFromTextView.setText(getResources().getString(R.string.from));
				// In "want" mode the wanted currency is shown first
				String fromCur = alert.toCurrency;
				String toCur = alert.fromCurrency;
				
				fromCurrencyFlagImage.setImageBitmap(Util.getBitmapFromAsset(context, fromCur.toLowerCase()));
				fromCurrencyTextView.setText(fromCur);
				
				toCurrencyFlagImage.setImageBitmap(Util.getBitmapFromAsset(context, toCur.toLowerCase()));
				toCurrencyTextView.setText(toCur);
			
				fromCurrencyAmountTextView.setText(String.valueOf(alert.amount));
				// The wanted amount is divided by the rate to get the amount paid: 350 at rate 3.5
				// shows "100.00".
				toCurrencyAmountTextView.setText(new DecimalFormat("#.00").format((alert.amount.doubleValue()/alert.rate.doubleValue())));
			}
			return rowView;
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		
		// While an action mode is open, another long press returns false and changes nothing.
		if(mActionMode != null){
			return false;
		}
		
		// The row is marked selected, added to the adapter's set and greyed at once, so the
		// highlight shows without waiting for a rebind.
		if(!view.isSelected()){
			final Alert alert = (Alert) rateTrackerAdapter.getItem(position);
			mActionMode = startActionMode(this);	
			view.setSelected(true);
			selectedGuid = alert.alertGuid;
			rateTrackerAdapter.selectedAlertGuids.add(selectedGuid);
			view.setBackgroundResource(R.color.gray_color);
		}else{
			view.setSelected(false);
		}
		return true;
	}

	@Override
	public boolean onCreateActionMode(ActionMode action, Menu menu) {
		// The custom toolbar is hidden while the action bar replaces it; onDestroyActionMode makes
		// it visible again.
		toolbar.setVisibility(View.GONE);
		MenuInflater menuInflater = action.getMenuInflater();
		menuInflater.inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {
		// Returning false tells the framework the menu was not changed.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode action, MenuItem mi) {
		// The alert is flagged deleted and saved locally before the network request, so the row
		// disappears without waiting for the server.
		if(mi.getItemId() ==  R.id.delete){
			Alert alert = Alert.getByUUID(selectedGuid);
			alert.deleted = true;
			alert.save();
			alertList.remove(alert);
			rateTrackerAdapter.notifyDataSetChanged();
			RestClient restClient = new RestClient("delete_alert", this);
			restClient.deleteAlert(alert.alertGuid, context);
			// Finishing the mode calls onDestroyActionMode, which clears the selection and
			// restores the toolbar.
			action.finish();
			return true;
		}
		// Any other item returns false and leaves the action mode open.
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode arg0) {
		// Clearing the field lets the next long press start a new action mode.
		if(mActionMode != null){
			mActionMode = null;
		}
		// Removing the guid and refreshing repaints the row without the grey background.
		rateTrackerAdapter.selectedAlertGuids.remove(selectedGuid);
		rateTrackerAdapter.notifyDataSetChanged();
		toolbar.setVisibility(View.VISIBLE);
	}

	/**
	 * Replies to the delete request are not acted on; both callbacks are empty.
	 */
	@Override
	public void onResult(String tag, JSONObject jsonObject)
			throws JSONException {
	}

	@Override
	public void onResult(String service, JSONArray jsonArray) {
	}

}
