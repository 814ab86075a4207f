package com.belbevik.currenseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * An exchange point's rates viewed, updated together and edited one at a time, with a
 * rate-board photo, including a currency's first rate.
 */
public class RatesTest extends AppTestBase {

    @Test
    public void updateRatesSendsTypedRatesAndTheBoardPhoto() throws Exception {
        double[] place = freePlace();
        String name = "Update Changer " + System.nanoTime();
        String id = newPoint(name, place, "USD>MYR", 4.4, "MYR>USD", 0.22);
        MainActivity home = home(place[0], place[1]);
        logIn(home);
        OutletDetails details = details(home, name);
        details.findViewById(R.id.update_rates).performClick();
        UpdateRate update = next(details, UpdateRate.class);
        ListView buy = (ListView) update.findViewById(R.id.buy_rate_list);
        // (Rates show with DecimalFormat "@@##", which only Android's ICU-backed DecimalFormat
        // reads as significant digits; on this host the tests read rates from the replacement.)
        waitUntil(() -> buy.getAdapter().getCount() > 0 && !text(row(buy, 0), R.id.existing_rate).isEmpty());
        update.findViewById(R.id.publish_rate).performClick();
        assertToast(update, R.string.no_changes);

        // USD, which has a rate, and SGD, which gets its first; rows follow the currency list.
        assertEquals("USD", text(row(buy, 0), R.id.from_cur));
        assertEquals("SGD", text(row(buy, 1), R.id.from_cur));
        ((EditText) row(buy, 0).findViewById(R.id.chng_cur_val)).setText("4.5");
        ((EditText) row(buy, 1).findViewById(R.id.chng_cur_val)).setText("3.3");
        takePhoto(update);
        update.findViewById(R.id.publish_rate).performClick();

        waitUntil(() -> ShadowToast.showedToast(update.getString(R.string.image_updated))
                && rateOnService(id, "USD", "MYR") == 4.5 && rateOnService(id, "SGD", "MYR") == 3.3);
        assertTrue(ShadowToast.showedToast("Successfully Updated."));
        assertEquals(0.22, rateOnService(id, "MYR", "USD"), 1e-9);
    }

    @Test
    public void editRateChangesARateAndGivesAFirstOne() throws Exception {
        double[] place = freePlace();
        String name = "Edit Changer " + System.nanoTime();
        String id = newPoint(name, place, "USD>MYR", 4.4);
        MainActivity home = home(place[0], place[1]);
        logIn(home);
        OutletDetails details = details(home, name);

        // The point's own pair from its details: it buys USD.
        details.findViewById(R.id.edit_one_rate).performClick();
        EditRate edit = next(details, EditRate.class);
        assertTrue(text(edit, R.id.existing_rate).length() > 0);
        edit.findViewById(R.id.publish_rate).performClick();
        assertToast(edit, R.string.no_changes);
        // A board photo that can't be sent is reported; the rate still goes.
        assertTrue(takePhoto(edit).delete());
        type(edit, R.id.chng_cur_val, "4.6");
        // A typed rate turns the current one into "Rate changed".
        assertEquals(1, ((ViewSwitcher) edit.findViewById(R.id.existing_rate).getParent().getParent().getParent()).getDisplayedChild());
        edit.findViewById(R.id.publish_rate).performClick();
        waitUntil(() -> edit.isFinishing() && ShadowToast.showedToast(edit.getString(R.string.image_upload_error_message)));
        assertTrue(ShadowToast.showedToast(edit.getString(R.string.edit_rate_updated)));
        assertEquals(4.6, rateOnService(id, "USD", "MYR"), 1e-9);

        // All rates: SGD has none yet on the sell side, and gets its first there.
        details.findViewById(R.id.view_all_rates).performClick();
        ViewAllRate all = next(details, ViewAllRate.class);
        ListView buy = (ListView) all.findViewById(R.id.buy_rate_list);
        ListView sell = (ListView) all.findViewById(R.id.sell_rate_list);
        waitUntil(() -> buy.getAdapter().getCount() > 0 && !text(row(buy, 0), R.id.chng_cur_val).isEmpty()
                && sell.getAdapter().getCount() == 5);
        assertEquals("", text(row(buy, 1), R.id.chng_cur_val));
        all.findViewById(R.id.toggleSell).performClick();
        assertEquals("SGD", text(row(sell, 1), R.id.to_cur_txt));
        assertEquals("", text(row(sell, 1), R.id.chng_cur_val));
        row(sell, 1).findViewById(R.id.edit_button).performClick();

        EditRate first = next(all, EditRate.class);
        View form = ((ViewSwitcher) first.findViewById(R.id.viewSwitcher)).getCurrentView();
        assertEquals("MYR", text(form, R.id.from_cur));
        assertEquals("", text(form, R.id.existing_rate));
        // A rate that is no number yet is not sent.
        List<Runnable> held = holdRequests();
        ((EditText) form.findViewById(R.id.chng_cur_val)).setText(".");
        first.findViewById(R.id.publish_rate).performClick();
        answerAll(held);
        assertFalse(first.isFinishing());
        // 3.5 MYR a Singapore dollar, as the board shows it: the point gives 1 / 3.5 SGD a ringgit.
        ((EditText) form.findViewById(R.id.chng_cur_val)).setText("3.5");
        first.findViewById(R.id.publish_rate).performClick();
        waitUntil(first::isFinishing);
        assertEquals(1 / 3.5, rateOnService(id, "MYR", "SGD"), 1e-9);
    }

    @Test
    public void rateScreensTakeRepliesInAnyOrderAndKeepEachRowsInput() throws Exception {
        double[] place = freePlace();
        String name = "Order Changer " + System.nanoTime();
        String id = newPoint(name, place, "USD>MYR", 4.4, "MYR>USD", 0.22);
        MainActivity home = home(place[0], place[1]);
        logIn(home);
        OutletDetails details = details(home, name);
        // Its details are in, and with them its own last requests made, before others are held.
        waitUntil(() -> !text(details, R.id.lbl_address).isEmpty());

        // The currency list (asked first) answers before the rates: its rows show at once.
        details.findViewById(R.id.view_all_rates).performClick();
        List<Runnable> held = holdRequests();
        ViewAllRate all = next(details, ViewAllRate.class);
        answer(held.remove(0));
        ListView allSell = (ListView) all.findViewById(R.id.sell_rate_list);
        assertTrue(allSell.getAdapter().getCount() > 1);
        assertEquals(allSell.getAdapter().getCount(), allSell.getCount());
        answerAll(held);

        // Publish before any reply: nothing to send yet.
        details.findViewById(R.id.update_rates).performClick();
        held = holdRequests();
        UpdateRate update = next(details, UpdateRate.class);
        update.findViewById(R.id.publish_rate).performClick();
        assertToast(update, R.string.no_changes);
        answer(held.remove(0));
        ListView buy = (ListView) update.findViewById(R.id.buy_rate_list);
        ListView sell = (ListView) update.findViewById(R.id.sell_rate_list);
        assertEquals(buy.getAdapter().getCount(), buy.getCount());
        answerAll(held);

        // USD's sell row set out of stock, its view then reused for SGD as the list scrolls.
        View reused = row(sell, 0);
        ((ToggleButton) reused.findViewById(R.id.inOroutStock)).performClick();
        sell.getAdapter().getView(1, reused, sell);
        assertFalse(((ToggleButton) row(sell, 0).findViewById(R.id.inOroutStock)).isChecked());

        // A rate typed from its decimal point.
        EditText sgd = (EditText) row(buy, 1).findViewById(R.id.chng_cur_val);
        sgd.setText(".");
        sgd.append("5");
        update.findViewById(R.id.publish_rate).performClick();
        waitUntil(() -> rateOnService(id, "SGD", "MYR") == 0.5);
    }

    /** Holds the app's requests from now on, in the order it makes them. */
    private static List<Runnable> holdRequests() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Lets a held request go and delivers its answer. */
    private static void answer(Runnable request) throws InterruptedException {
        Thread thread = new Thread(request);
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the held requests go, in order, and the app's requests run freely again. */
    private static void answerAll(List<Runnable> held) throws InterruptedException {
        ShadowPausedAsyncTask.reset();
        while (!held.isEmpty()) {
            answer(held.remove(0));
        }
    }

    /**
     * A board photo whose upload loses its connection is reported and leaves no copy in storage;
     * the form sent carries its kind, device and member before its closing delimiter, where a
     * reader of the form stops.
     */
    @Test
    public void boardPhotoUploadEndsItsFormAfterItsFieldsAndLeavesNoCopy() throws Exception {
        double[] place = freePlace();
        String name = "Board Changer " + System.nanoTime();
        newPoint(name, place, "USD>MYR", 4.4);
        MainActivity home = home(place[0], place[1]);
        logIn(home);
        OutletDetails details = details(home, name);
        details.findViewById(R.id.edit_one_rate).performClick();
        EditRate edit = next(details, EditRate.class);
        takePhoto(edit);
        File storage = Environment.getExternalStorageDirectory();
        int files = storage.list().length;

        String form = droppedUpload(() -> edit.findViewById(R.id.publish_rate).performClick(),
                () -> ShadowToast.showedToast(edit.getString(R.string.image_upload_error_message)));
        assertEquals(files, storage.list().length);
        String fields = form.substring(0, form.indexOf("--*****--"));
        assertTrue(fields.contains("name=\"image_type\"\r\n\r\n1\r\n")
                && fields.contains("name=\"deviceId\"\r\n\r\n" + PreferenceData.getDeviceRegistrationId(edit) + "\r\n")
                && fields.contains("name=\"memberId\"\r\n\r\n" + PreferenceData.getUserMemberId(edit) + "\r\n"));
    }

    /**
     * Runs the step with the app's uploads to /image/ sent to a recorder that reads the form and
     * drops the connection without an answer, until the failure is reported; returns the form.
     */
    private static String droppedUpload(Runnable step, BooleanSupplier reported) throws IOException {
        AtomicReference<String> form = new AtomicReference<>();
        HttpServer recorder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        recorder.createContext("/", exchange -> {
            form.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            exchange.close();
        });
        recorder.start();
        ProxySelector given = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(uri.getPath().endsWith("/image/") ? new Proxy(Proxy.Type.HTTP, recorder.getAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            step.run();
            waitUntil(() -> form.get() != null && reported.getAsBoolean());
            return form.get();
        } finally {
            ProxySelector.setDefault(given);
            recorder.stop(0);
        }
    }

    /** The replacement's rate of the point for the pair (NaN when it has none). */
    private static double rateOnService(String id, String from, String to) {
        try {
            return new JSONObject(callService("GET", "/branch/" + id + "/rate/from/" + from + "/to/" + to, null)).optDouble("rate");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
