// Stand-in for the country picker library's listener (not served by any registry).
package com.mukesh.countrypicker.interfaces;

/**
 * Told which country the user picked in a {@link com.mukesh.countrypicker.fragments.CountryPicker}.
 */
public interface CountryPickerListener {

    /**
     * @param name              the country's display name
     * @param code              its ISO 3166 two-letter code
     * @param dialCode          its calling code, e.g. "+60", or "" when it has none
     * @param flagDrawableResID always 0: this replacement shows no flags
     */
    void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID);
}
