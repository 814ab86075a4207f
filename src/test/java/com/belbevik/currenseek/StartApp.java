package com.belbevik.currenseek;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.annotation.Config;

import webservice.WebService;

/**
 * The README's start command: starts the web-service replacement, then the app under Robolectric from
 * the manifest's launcher at the seed place, and prints the text of each visible view of the home
 * screen once the nearby exchange points have arrived.
 */
@Config(qualifiers = "w411dp-h891dp")
public class StartApp extends AppTestBase {

    public static void main(String[] args) {
        System.out.println("Web service: " + WebService.startIfNeeded());
        Result result = new JUnitCore().run(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Robolectric leaves a non-daemon thread behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void printHomeScreen() throws Exception {
        standAt(SEED_LAT, SEED_LNG);
        Activity home = launch().get();
        final ListView list = (ListView) home.findViewById(R.id.main_list_view);
        waitUntil(() -> list.getChildCount() > 0);
        System.out.println("=== " + home.getClass().getSimpleName() + " ===");
        print(home.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
