package com.belbevik.currenseek.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Spinner adapter of the currencies the app offers: each row shows the code with its flag.
 */
public class CurrencyListAdapter extends BaseAdapter {
    /** The currency codes, in spinner order; a position indexes this list. */
    public static final List<String> currencies = Arrays.asList("MYR", "USD", "SGD", "EUR", "GBP", "AUD", "JPY",
            "CNY", "THB", "IDR", "HKD", "INR");

    private final Context context;
    private final LayoutInflater inflater;
    private final Map<String, Bitmap> flags = new HashMap<>();

    public CurrencyListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The position of a currency code; 0 (the first) when the code isn't offered, so that a
     * spinner always gets a valid selection.
     */
    public int getPosition(String code) {
        return Math.max(0, currencies.indexOf(code));
    }

    @Override
    public int getCount() {
        return currencies.size();
    }

    /**
     * The currency code (a String) at a position.
     */
    @Override
    public Object getItem(int position) {
        return currencies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindRow(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindRow(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * A row: the code, with the flag (Util.getBitmapFromAsset) on its left when there is one.
     */
    private View bindRow(int position, View convertView, ViewGroup parent, int layout) {
        TextView row = (TextView) (convertView != null ? convertView : inflater.inflate(layout, parent, false));
        String code = currencies.get(position);
        row.setText(code);
        if (!flags.containsKey(code)) {
            flags.put(code, Util.getBitmapFromAsset(context, code));
        }
        Bitmap flag = flags.get(code);
        row.setCompoundDrawablesWithIntrinsicBounds(flag == null ? null
                : new BitmapDrawable(context.getResources(), flag), null, null, null);
        row.setCompoundDrawablePadding((int) (8 * context.getResources().getDisplayMetrics().density));
        return row;
    }
}
