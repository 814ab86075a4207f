/*
 * Places the device at the seeded position, starts the launcher, and checks that the home screen
 * lists the nearby exchange points with the search form below.
 */
package com.belbevik.currenseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

/**
 * The launcher opens the home screen with its search form and the nearby exchange points.
 */
public class MainActivityTest extends AppTestBase {

    @Test
    public void launcherOpensHomeWithNearbyPointsAndSearchForm() throws Exception {
        // The position is set before launch, since the list is built from where the device stands.
        standAt(SEED_LAT, SEED_LNG);
        Activity home = launch().get();
        assertTrue(home instanceof MainActivity);
        final ListView list = (ListView) home.findViewById(R.id.main_list_view);
        // The list fills asynchronously, so its count is polled before the exact rows are read.
        waitUntil(() -> list.getAdapter().getCount() > 0);

        // The seeded points within the default radius, nearest first.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("KLCC Suria Exchange", text(row(list, 0), R.id.outlet_name));
        assertEquals("Bintang Money Changer", text(row(list, 1), R.id.outlet_name));
        assertEquals("Chow Kit Exchange", text(row(list, 2), R.id.outlet_name));
        assertNotNull(home.findViewById(R.id.spinner_from));
        assertNotNull(home.findViewById(R.id.amount));
        assertEquals(View.VISIBLE, home.findViewById(R.id.search_button).getVisibility());
    }
}
