/*
 * Shows the exchange points held by the hosting MainActivity as a plain list with name, image,
 * rating and distance, and opens the outlet details screen for a tapped row without any rate data.
 * The adapter reads the activity's list on every draw, and dataSetChanged must be called after
 * that list changes so the rows are redrawn. Data for the details screen goes through the
 * IntentDataHolder singleton, which is cleared before the exchange point is put in it.
 */
package com.belbevik.currenseek.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belbevik.currenseek.MainActivity;
import com.belbevik.currenseek.OutletDetails;
import com.belbevik.currenseek.R;
import com.belbevik.currenseek.util.IntentDataHolder;
import com.belbevik.currenseek.util.Util;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class OutletListView extends Fragment {

    /**
     * Set in onAttach; the cast throws ClassCastException if the host is not a MainActivity.
     */
    private MainActivity myContext;
    private OutletListAdapter outletListAdapter;
    private ListView listView;
    private final AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The tracking event is best effort: a JSON error there is logged and the details
            // screen still opens. Only the exchange point JSON and is_withRate false are passed.
            JSONObject exchangePoint = myContext.getExchangePoints().get(position);
            try {
                JSONObject branch = exchangePoint.getJSONObject("branch");
                Util.triggerTrackingEvent(myContext, "Selected Outlet (Main List View)", String.valueOf(branch.getInt("id")));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(myContext, OutletDetails.class);
            IntentDataHolder data = IntentDataHolder.getInstance();
            data.clear();
            data.putData("EXCHANGE", exchangePoint.toString());
            data.putData("is_withRate", false);
            startActivity(intent);

        }

    };

    /**
     * Must be called after onCreateView, because outletListAdapter is created there.
     */
    public void dataSetChanged() {
        outletListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        myContext = (MainActivity) context;
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        myContext = (MainActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_outlet_list, container, false);

        setupView(view);

        return view;
    }

    private void setupView(View view) {
        listView = (ListView) view.findViewById(R.id.main_list_view);
        // The adapter keeps the activity so it can obtain a layout inflater service for new rows.
        outletListAdapter = new OutletListAdapter(getActivity());
        listView.setAdapter(outletListAdapter);

        listView.setOnItemClickListener(listItemClickListener);
    }

    private class OutletListAdapter extends BaseAdapter {

        private final Activity context;

        public OutletListAdapter(Activity context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Also checks myContext, so drawing before attach yields zero rows instead of failing.
            if (myContext != null && myContext.getExchangePoints() != null) {
                return myContext.getExchangePoints().size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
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

        @SuppressWarnings("boxing")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its old contents until each field below is set again. Inflating
            // with a null parent skips the layout root's parameters.
            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.main_outlet_item, null);
            }

            Util.setViewTypeface((ViewGroup) rowView, myContext);

            TextView txtName = (TextView) rowView.findViewById(R.id.outlet_name);
            TextView txtDistance = (TextView) rowView.findViewById(R.id.distance);
            ImageView img = (ImageView) rowView.findViewById(R.id.outlet_image);
            RatingBar rating = (RatingBar) rowView.findViewById(R.id.rating);
            try {
                JSONObject exchangePoint = myContext.getExchangePoints().get(position);
                JSONObject branch = exchangePoint.getJSONObject("branch");
                txtName.setText(branch.getString("name"));
                if (branch.isNull("image")) {
                    // Cancelling the pending load stops an earlier image request for a recycled
                    // row from replacing the placeholder.
                    Picasso.with(getActivity()).cancelRequest(img);
                    img.setImageResource(R.drawable.no_image);
                } else {
                    Picasso.with(getActivity()).load(branch.getString("image")).into(img);
                }

                // A missing or non-numeric averageRating falls back to 0, which shows no stars.
                rating.setRating((float) branch.optDouble("averageRating", 0));

                // distance arrives as a string and must parse as a number. If it does not, the
                // exception is caught and this row keeps the distance text of its recycled view.
                txtDistance.setText(String.format(getResources().getString(R.string.distance_list_view),
                        Double.parseDouble(branch.getString("distance"))));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return rowView;
        }
    }
}
