package com.belbevik.currenseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belbevik.currenseek.custom.CustomActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import webservice.WebService;

/**
 * Job 19: Settings (travel currency, a phone change through OTP), About and the privacy policy.
 */
public class SettingsTest extends IsolatedTestBase {

    @Test
    public void settingsSaveTheTravelCurrencyAndVerifyANewPhoneByOtp() throws Exception {
        standAt(SEED_LAT, SEED_LNG);
        Activity home = launch().get();
        Activity settings = open(home, CustomActivity.MENU_SETTINGS);
        ((Spinner) settings.findViewById(R.id.travel_currency)).setSelection(2); // SGD
        ((EditText) settings.findViewById(R.id.pincode)).setText("65");
        ((EditText) settings.findViewById(R.id.phone_number)).setText("91234567");
        settings.findViewById(R.id.save_settings).performClick();
        assertEquals("SGD", PreferenceData.getTravelCurrency(settings));

        // The replacement takes the number and issues a code; OTP asks for it, without the rate lock.
        waitUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(OTP.class.getName(), next.getComponent().getClassName());
        Activity otp = Robolectric.buildActivity(OTP.class, next).setup().get();
        assertEquals(View.GONE, otp.findViewById(R.id.lock_img).getVisibility());
        assertEquals("+65", ((TextView) otp.findViewById(R.id.code)).getText().toString());
        ((EditText) otp.findViewById(R.id.otp)).setText(WebService.lastOtp());
        otp.findViewById(R.id.ok_button).performClick();
        waitUntil(() -> shadowOf(otp).peekNextStartedActivity() != null);
        assertEquals(PhoneVerified.class.getName(), shadowOf(otp).getNextStartedActivity().getComponent().getClassName());
        assertEquals("91234567", PreferenceData.getPrefPhoneNumber(otp));

        // The verified number is shown again; saving it unchanged only closes the screen.
        Activity again = open(home, CustomActivity.MENU_SETTINGS);
        assertEquals("65", ((EditText) again.findViewById(R.id.pincode)).getText().toString());
        assertEquals("91234567", ((EditText) again.findViewById(R.id.phone_number)).getText().toString());
        again.findViewById(R.id.save_settings).performClick();
        assertEquals(again.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void settingsRefuseAPhoneNumberOfTheWrongLength() throws Exception {
        standAt(SEED_LAT, SEED_LNG);
        Activity settings = open(launch().get(), CustomActivity.MENU_SETTINGS);
        ((EditText) settings.findViewById(R.id.phone_number)).setText("12345");
        settings.findViewById(R.id.save_settings).performClick();
        assertEquals(settings.getString(R.string.enter_valid_phone_number), ShadowToast.getTextOfLatestToast());
        assertTrue(!settings.isFinishing());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void aboutShowsTheVersionAndOpensThePrivacyPolicy() throws Exception {
        standAt(SEED_LAT, SEED_LNG);
        Activity about = open(launch().get(), CustomActivity.MENU_ABOUT);
        assertEquals("Version 2.9.5", ((TextView) about.findViewById(R.id.version)).getText().toString());
        about.findViewById(R.id.privacy_info).performClick();
        Intent next = shadowOf(about).getNextStartedActivity();
        Activity policy = Robolectric.buildActivity(PrivacyPolicy.class, next).setup().get();
        WebView page = policy.findViewById(R.id.privacyPolicyWebView);
        assertEquals("http://www.appvendor.example/privacy-policy/", shadowOf(page).getLastLoadedUrl());
    }
}
