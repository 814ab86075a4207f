package com.belbevik.currenseek;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Base of the push, notice, ad and settings tests: the joins these tests share.
 */
public abstract class IsolatedTestBase extends AppTestBase {

    /** A push's additionalData: its type and the given keys and values. */
    static JSONObject push(String type, String... keysAndValues) throws JSONException {
        JSONObject data = new JSONObject().put("type", type);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    /** Picks a menu item of the home screen and starts the screen it opens. */
    @SuppressWarnings("unchecked")
    static Activity open(Activity home, int menuItem) throws ClassNotFoundException {
        shadowOf(home).clickMenuItem(menuItem);
        Intent intent = shadowOf(home).getNextStartedActivity();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
