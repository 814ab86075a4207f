package com.belbevik.currenseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.belbevik.currenseek.custom.CustomActivity;
import com.belbevik.currenseek.model.Booking;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Job 11: confirming or rejecting the collection of a booking, and uploading a receipt.
 */
public class CollectionTest extends OnBookingTestBase {

    /** The booking's page, visited again after the exchanger marked the booking collected, asks to confirm. */
    private static ConfirmCollection collected() throws Exception {
        book(loggedInHome());
        push("BCL", bookingGuid(), "fromAmount", "100", "toAmount", "440", "collectedOn", now(), "description", "Collected");
        return next(reopenBookingPage(), ConfirmCollection.class);
    }

    private static String guidOf(ConfirmCollection screen) {
        return screen.getIntent().getStringExtra("bookingGuid");
    }

    @Test
    public void collectedBookingIsConfirmedThenFeedbackOpens() throws Exception {
        ConfirmCollection screen = collected();
        String guid = guidOf(screen);
        assertEquals(Booking.getByUUID(guid).bookingCode, ((TextView) screen.findViewById(R.id.booking_code)).getText().toString());

        screen.findViewById(R.id.confirm).performClick();
        waitUntil(screen::isFinishing);
        assertEquals("collection_confirmed", statusOnService(guid));
        assertTrue(Booking.getByUUID(guid).confirmed);
        Intent feedback = shadowOf(screen).getNextStartedActivity();
        assertEquals(Feedback.class.getName(), feedback.getComponent().getClassName());
        assertEquals(guid, feedback.getStringExtra("booking_guid"));
    }

    @Test
    public void rejectionNeedsAReason() throws Exception {
        ConfirmCollection screen = collected();
        String guid = guidOf(screen);

        screen.findViewById(R.id.incorrect).performClick();
        assertEquals(screen.getString(R.string.enter_the_reason), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.incorrect).isEnabled());
        assertEquals("booked", statusOnService(guid));

        ((TextView) screen.findViewById(R.id.reason)).setText("I got 430 MYR");
        screen.findViewById(R.id.incorrect).performClick();
        waitUntil(screen::isFinishing);
        assertEquals("collection_rejected", statusOnService(guid));
        assertEquals("I got 430 MYR", Booking.getByUUID(guid).rejectionMessage);
    }

    @Test
    public void receiptFromGalleryOrCameraIsUploaded() throws Exception {
        Activity home = loggedInHome();

        // Gallery: the storage permission is asked for first.
        UploadReceipt upload = openUploadReceipt(home);
        upload.findViewById(R.id.submit).performClick();
        assertEquals(upload.getString(R.string.select_an_image_to_upload), ShadowToast.getTextOfLatestToast());
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(upload).getNextStartedActivityForResult().intent.getAction());
        shadowOf(upload.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        upload.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(upload).getNextStartedActivityForResult().intent;
        File picked = File.createTempFile("receipt", ".jpg");
        writeJpeg(picked);
        shadowOf(upload).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        submitAndWait(upload);

        // Camera: the photo is written to the file the app handed to it.
        shadowOf(upload.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        upload = openUploadReceipt(home);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent camera = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        writeJpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, new Intent());
        submitAndWait(upload);
    }

    private static UploadReceipt openUploadReceipt(Activity home) {
        shadowOf(home).clickMenuItem(CustomActivity.MENU_UPLOAD_RECEIPT);
        return next(home, UploadReceipt.class);
    }

    private static void submitAndWait(UploadReceipt upload) {
        upload.findViewById(R.id.submit).performClick();
        waitUntil(upload::isFinishing);
        assertEquals(upload.getString(R.string.receipt_uploaded_successfully), ShadowToast.getTextOfLatestToast());
    }

    private static void writeJpeg(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
