/*
 * Drives the settings and about screens under Robolectric, each opened from the home screen's
 * menu. The first test saves a travel currency and phone number, verifies the number with the code
 * the web service last issued, then reopens settings to check that the values round-trip. The
 * other tests check that a short number is refused and that the about screen links to the policy
 * page.
 */
package com.belbevik.currenseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import com.belbevik.currenseek.custom.CustomActivity;

import org.junit.Test;

import webservice.WebService;

/**
 * Settings (travel currency, a phone change through OTP), About and the privacy policy.
 */
public class SettingsTest extends AppTestBase {

    @Test
    public void settingsSaveTheTravelCurrencyAndVerifyANewPhoneByOtp() throws Exception {
        Activity home = home(SEED_LAT, SEED_LNG);
        Activity settings = open(home, CustomActivity.MENU_SETTINGS, Settings.class);
        ((Spinner) settings.findViewById(R.id.travel_currency)).setSelection(2); // SGD
        // The country code is typed without a plus sign; the OTP screen shows it as "+65".
        type(settings, R.id.pincode, "65");
        type(settings, R.id.phone_number, "91234567");
        settings.findViewById(R.id.save_settings).performClick();
        assertEquals("SGD", PreferenceData.getTravelCurrency(settings));

        // The replacement takes the number and issues a code; OTP asks for it, without the rate lock.
        Activity otp = next(settings, OTP.class);
        assertEquals(View.GONE, otp.findViewById(R.id.lock_img).getVisibility());
        assertEquals("+65", text(otp, R.id.code));
        // The code comes from the web-service replacement, so the test never hard-codes it.
        type(otp, R.id.otp, WebService.lastOtp());
        otp.findViewById(R.id.ok_button).performClick();
        // The verification finishes asynchronously, so this polls with peek, which leaves the
        // start request in place for the read that follows.
        waitUntil(() -> shadowOf(otp).peekNextStartedActivity() != null);
        assertEquals(PhoneVerified.class.getName(), shadowOf(otp).getNextStartedActivity().getComponent().getClassName());
        // The number is stored only after the code is accepted, so this also proves the OTP step
        // succeeded.
        assertEquals("91234567", PreferenceData.getPrefPhoneNumber(otp));

        // The verified number is shown again; saving it unchanged only closes the screen.
        Activity again = open(home, CustomActivity.MENU_SETTINGS, Settings.class);
        assertEquals("65", text(again, R.id.pincode));
        assertEquals("91234567", text(again, R.id.phone_number));
        // The number is unchanged, so no OTP screen may start; a started activity would make the
        // null check fail.
        again.findViewById(R.id.save_settings).performClick();
        assertToast(again, R.string.settings_saved);
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void settingsRefuseAPhoneNumberOfTheWrongLength() throws Exception {
        Activity settings = open(home(SEED_LAT, SEED_LNG), CustomActivity.MENU_SETTINGS, Settings.class);
        // Five digits are refused while the eight-digit number above was accepted.
        type(settings, R.id.phone_number, "12345");
        settings.findViewById(R.id.save_settings).performClick();
        assertToast(settings, R.string.enter_valid_phone_number);
        // A refused save keeps the screen open for correction.
        assertTrue(!settings.isFinishing());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void aboutShowsTheVersionAndOpensThePrivacyPolicy() throws Exception {
        Activity about = open(home(SEED_LAT, SEED_LNG), CustomActivity.MENU_ABOUT, About.class);
        assertEquals("Version 2.9.5", text(about, R.id.version));
        about.findViewById(R.id.privacy_info).performClick();
        Activity policy = next(about, PrivacyPolicy.class);
        WebView page = policy.findViewById(R.id.privacyPolicyWebView);
        // The policy is loaded over HTTPS.
        assertEquals("https://www.appvendor.example/privacy-policy/", shadowOf(page).getLastLoadedUrl());
    }
}
