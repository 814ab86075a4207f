// Stand-in for the country picker library (not served by any registry): a small dialog fragment that
// lists the countries Java knows (Locale.getISOCountries, by display name) and hands the picked one
// to the listener. Calling codes come from the phone number metadata that Android itself carries.
package com.mukesh.countrypicker.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.android.i18n.phonenumbers.PhoneNumberUtil;
import com.mukesh.countrypicker.interfaces.CountryPickerListener;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * CountryPicker.newInstance(title), then show(fragmentManager, tag) and setListener(listener).
 * Tapping a country calls the listener; the dialog then closes.
 */
public class CountryPicker extends DialogFragment {

    private static final String TITLE = "title";

    private CountryPickerListener listener;

    public static CountryPicker newInstance(String title) {
        CountryPicker picker = new CountryPicker();
        Bundle arguments = new Bundle();
        arguments.putString(TITLE, title);
        picker.setArguments(arguments);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<Locale> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new Locale("", code));
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(countries, new Comparator<Locale>() {
            @Override
            public int compare(Locale a, Locale b) {
                return collator.compare(a.getDisplayCountry(), b.getDisplayCountry());
            }
        });
        String[] names = new String[countries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = countries.get(i).getDisplayCountry();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments() != null ? getArguments().getString(TITLE) : null)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Locale country = countries.get(which);
                        if (listener != null) {
                            listener.onSelectCountry(country.getDisplayCountry(), country.getCountry(),
                                    dialCode(country.getCountry()), 0);
                        }
                    }
                })
                .create();
    }

    /**
     * "+" and the country's calling code, or "" for a country without one.
     */
    private static String dialCode(String code) {
        PhoneNumberUtil phoneNumbers = PhoneNumberUtil.getInstance();
        Set<String> regions = phoneNumbers.getSupportedRegions();
        return regions.contains(code) ? "+" + phoneNumbers.getCountryCodeForRegion(code) : "";
    }
}
