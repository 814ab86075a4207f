/*
 * Books a rate, then drives the compliance form and the online payment web page. Along the way it
 * checks the booking and payment records, the booking page's status label and what the service
 * stored. The web page talks to the app through a JavaScript interface named "Android". bridge
 * calls its methods by name through reflection and idles the main looper, so posted work lands
 * before the asserts. Each test books afresh and reads the new booking's guid with bookingGuid
 * after the booking. openPaymentPage starts the payment page directly with that guid, without
 * going through the form.
 */
package com.belbevik.currenseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.RadioButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.belbevik.currenseek.model.Booking;
import com.belbevik.currenseek.model.Payment;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * The compliance form and the online payment page with its JavaScript bridge.
 */
public class PaymentTest extends AppTestBase {

    /**
     * The page URL continues with the booking guid, "/pay" and a query carrying the email and the
     * retry count.
     */
    private static final String PAYMENT_PAGE = "https://partner.appvendor.example/admin/payment/booking/";

    @Test
    public void complianceFormIsSentAndOpensThePaymentPage() throws Exception {
        BookingConfirmation page = book(loggedInHome());
        String guid = bookingGuid();
        // A payment-request push is what makes the pay-online button appear on the booking page.
        push("PR", "bookingGuid", guid, "fromAmount", "100", "toAmount", "440", "title", "Payment", "description", "Pay online");
        assertEquals(View.VISIBLE, page.findViewById(R.id.pay_online).getVisibility());
        page.findViewById(R.id.pay_online).performClick();
        // The dialog shown first must be agreed to before the form opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.agree).performClick();
        ComplianceData form = next(page, ComplianceData.class);

        // The form comes prefilled with the logged-in user's name and a phone number.
        assertEquals(PreferenceData.getLoggedInUserName(form), text(form, R.id.full_name));
        assertEquals("+60 123456789", text(form, R.id.new_telephone));
        type(form, R.id.passport_no, "A1234567");
        type(form, R.id.new_addr_line_1, "1 Jalan Ampang");
        type(form, R.id.new_city, "Kuala Lumpur");
        type(form, R.id.new_state, "WP");
        type(form, R.id.new_zip_code, "50450");
        type(form, R.id.nationality, "Malaysian");
        form.findViewById(R.id.new_country).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter countries = picker.getListView().getAdapter();
        // The country is chosen by its text, so the index is found by scanning the picker's list.
        int malaysia = 0;
        while (!"Malaysia".equals(countries.getItem(malaysia))) {
            malaysia++;
        }
        shadowOf(picker).clickOnItem(malaysia);
        assertEquals("Malaysia", text(form, R.id.new_country));
        form.findViewById(R.id.calendar).performClick();
        DatePickerDialog birth = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 2 is March, which the form shows as "5 March
        // 1990".
        birth.updateDate(1990, 2, 5);
        birth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5 March 1990", text(form, R.id.date));

        // Others needs its text; a collector needs both fields; the email must be one.
        ((RadioButton) form.findViewById(R.id.others)).setChecked(true);
        submitRefused(form, R.string.type_a_purpose);
        type(form, R.id.others_text, "Medical treatment");
        CheckBox noCollector = (CheckBox) form.findViewById(R.id.collector_data);
        noCollector.setChecked(true);
        // Ticking and then unticking the box leaves the collector fields required; left empty,
        // they are refused.
        noCollector.setChecked(false);
        submitRefused(form, R.string.collector_empty);
        type(form, R.id.collector_id, "880101-14-5566");
        type(form, R.id.collector_name, "Lee");
        type(form, R.id.email, "amy at example");
        submitRefused(form, R.string.enter_valid_email);
        type(form, R.id.email, "amy@example.com");
        form.findViewById(R.id.compliance_data_submit).performClick();

        WebViewAcitvity pay = next(form, WebViewAcitvity.class);
        // emailId carries the typed email, and retry=0 marks the first attempt.
        assertEquals(PAYMENT_PAGE + guid + "/pay?emailId=amy@example.com&retry=0", loadedUrl(pay));
        // The form finishes only after sending, so its closing is polled.
        waitUntil(form::isFinishing);
        // Reads the booking back from the service to see the stored purpose.
        assertEquals("Medical treatment", ask(c -> c.getBookingDetails(guid)).getString("purposeOfTransaction"));

        // The next visit shows what was sent.
        page.findViewById(R.id.compliance_data).performClick();
        ComplianceData again = next(page, ComplianceData.class);
        assertEquals("A1234567", text(again, R.id.passport_no));
        assertEquals("5 March 1990", text(again, R.id.date));
        assertTrue(((RadioButton) again.findViewById(R.id.others)).isChecked());
        assertEquals("Medical treatment", text(again, R.id.others_text));
        assertEquals(View.GONE, again.findViewById(R.id.collector_id).getVisibility());

        // Sent again without picking the date: the shown date of birth is sent and kept.
        again.findViewById(R.id.compliance_data_submit).performClick();
        waitUntil(again::isFinishing);
        // The date of birth is kept as yyyyMMdd, so 5 March 1990 becomes "19900305".
        assertEquals("19900305", new JSONObject(PreferenceData.getPrefComplianceData(again)).optString("dateOfBirth"));
    }

    @Test
    public void bridgeInitiatedThenCancelWarningCancelsThePayment() throws Exception {
        BookingConfirmation page = book(loggedInHome());
        String guid = bookingGuid();
        WebViewAcitvity pay = openPaymentPage(guid);
        String transaction = "TX-" + UUID.randomUUID();

        // "PI" reports an initiated payment. The details go in as one JSON string, as the page's
        // script passes them.
        bridge(pay, "getTransactionDetails", new JSONObject().put("paymentStatus", "PI").put("transactionId", transaction)
                .put("bankName", "Maybank").put("transactionTime", now()).toString());
        Payment payment = Payment.getPaymentByTransactionId(transaction);
        assertEquals(Payment.PAYMENT_INITIATED, payment.status);
        assertEquals("Maybank", payment.bankName);
        assertEquals(Booking.PAYMENT_INITIATED, Booking.getByUUID(guid).status);
        assertEquals(Booking.PAYMENT_MODE_ONLINE, Booking.getByUUID(guid).paymentMode);
        // The booking page, still open beneath the payment page, updates its status label.
        assertEquals(page.getString(R.string.status_payment_initiated), text(page, R.id.status_lbl));

        // Leaving while a payment is initiated asks for confirmation; yes cancels it locally and
        // on the service.
        pay.findViewById(R.id.back_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertTrue(pay.isFinishing());
        assertEquals(Payment.PAYMENT_CANCELED, Payment.getPaymentByTransactionId(transaction).status);
        assertEquals(Booking.PAYMENT_CANCELED, Booking.getByUUID(guid).status);
        assertEquals(page.getString(R.string.status_payment_canceled), text(page, R.id.status_lbl));
        // The service learns of the cancel in the background, so its status is polled.
        waitUntil(() -> "payment_cancelled".equals(statusOnService(guid)));
    }

    @Test
    public void bridgeSuccessFailureRetryAndBack() throws Exception {
        book(loggedInHome());
        String guid = bookingGuid();

        // No status yet: back leaves the page.
        WebViewAcitvity pay = openPaymentPage(guid);
        // The page has reported no status, so back closes it without asking.
        pay.findViewById(R.id.back_button).performClick();
        assertTrue(pay.isFinishing());

        // Failed: the booking fails and a retry loads the page again for a retry.
        pay = openPaymentPage(guid);
        String failed = "TX-" + UUID.randomUUID();
        // "PF" reports a failed payment.
        bridge(pay, "getTransactionDetails", new JSONObject().put("paymentStatus", "PF").put("transactionId", failed).toString());
        assertEquals(Payment.PAYMENT_FAILED, Payment.getPaymentByTransactionId(failed).status);
        assertEquals(Booking.PAYMENT_FAILED, Booking.getByUUID(guid).status);
        bridge(pay, "retry");
        // The email stays empty because this page was opened without the form; retry now counts 1.
        assertEquals(PAYMENT_PAGE + guid + "/pay?emailId=&retry=1", loadedUrl(pay));
        bridge(pay, "done");
        assertTrue(pay.isFinishing());

        // Succeeded: a finished payment leaves without the cancel warning, then feedback.
        pay = openPaymentPage(guid);
        String paid = "TX-" + UUID.randomUUID();
        // "PS" reports success; FpxTransactionId is stored as the payment's fpxId.
        bridge(pay, "getTransactionDetails", new JSONObject().put("paymentStatus", "PS").put("transactionId", paid)
                .put("FpxTransactionId", "FPX-1").toString());
        assertEquals(Payment.PAYMENT_SUCCESS, Payment.getPaymentByTransactionId(paid).status);
        assertEquals("FPX-1", Payment.getPaymentByTransactionId(paid).fpxId);
        assertEquals(Booking.PAYMENT_SUCCESS, Booking.getByUUID(guid).status);
        assertTrue(Booking.getByUUID(guid).confirmed);
        assertEquals(View.GONE, pay.findViewById(R.id.back_button).getVisibility());
        // Back is hidden after success. Clicking it anyway opens no dialog, as the unchanged count
        // of shown dialogs proves.
        int dialogs = ShadowDialog.getShownDialogs().size();
        pay.findViewById(R.id.back_button).performClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // success closes the page and opens Feedback for the same booking.
        bridge(pay, "success");
        assertTrue(pay.isFinishing());
        Intent feedback = shadowOf(pay).getNextStartedActivity();
        assertEquals(Feedback.class.getName(), feedback.getComponent().getClassName());
        assertEquals(guid, feedback.getStringExtra("booking_guid"));
    }

    @Test
    public void bridgeIgnoresOtherPagesAndCancelWithoutATransactionCloses() throws Exception {
        book(loggedInHome());
        String guid = bookingGuid();
        WebViewAcitvity pay = openPaymentPage(guid);
        // The status before the off-site report, so that the report can be shown to change
        // nothing.
        int status = Booking.getByUUID(guid).status;

        // A link to another site: the page there cannot report a payment.
        WebView web = (WebView) pay.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Both WebView callbacks run as the WebView would call them when the page navigates to
        // another site.
        client.shouldOverrideUrlLoading(web, "https://www.example.com/offers");
        client.onPageStarted(web, "https://www.example.com/offers", null);
        String other = "TX-" + UUID.randomUUID();
        bridge(pay, "getTransactionDetails", new JSONObject().put("paymentStatus", "PS").put("transactionId", other).toString());
        assertNull(Payment.getPaymentByTransactionId(other));
        assertEquals(status, Booking.getByUUID(guid).status);

        // A status without its transaction, then a confirmed cancel: the page closes.
        pay = openPaymentPage(guid);
        // A "PI" status with no transaction id.
        bridge(pay, "getTransactionDetails", new JSONObject().put("paymentStatus", "PI").toString());
        pay.findViewById(R.id.back_button).performClick();
        // With no transaction to cancel, confirming just closes the page.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertTrue(pay.isFinishing());
    }

    /** The payment page as ComplianceData opens it. */
    private static WebViewAcitvity openPaymentPage(String guid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewAcitvity.class);
        // Only the guid is passed, so the email in the loaded URL stays empty.
        return start(WebViewAcitvity.class, intent.putExtra("booking_guid", guid));
    }

    /** Calls the page's JavaScript bridge "Android" as the payment page's script does. */
    private static void bridge(WebViewAcitvity pay, String name, String... args) throws Exception {
        Object android = shadowOf((WebView) pay.findViewById(R.id.webview)).getJavascriptInterface("Android");
        // Every public method with that name, inherited ones included, is invoked; the strings
        // must match its parameters or invoke throws.
        for (Method method : android.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // setAccessible lets the call through when the interface's class itself is not
                // public.
                method.setAccessible(true);
                method.invoke(android, (Object[]) args);
            }
        }
        // Bridge methods may post to the main thread; idling runs that work before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String loadedUrl(WebViewAcitvity pay) {
        // The last URL loaded into the page's WebView.
        return shadowOf((WebView) pay.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /**
     * Submits, then expects the given toast with the form still open.
     */
    private static void submitRefused(Activity form, int message) {
        form.findViewById(R.id.compliance_data_submit).performClick();
        assertToast(form, message);
        assertFalse(form.isFinishing());
    }
}
