/*
 * Robolectric tests of the collection confirmation screen, reached when a BCL push marks a booking
 * collected and its page is opened again. Confirming or rejecting changes the service's status and
 * the local Booking, and a finished confirmation starts feedback for that booking. The rest cover
 * the receipt upload screen fed from the gallery, the camera file or a camera thumbnail.
 */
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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.belbevik.currenseek.custom.CustomActivity;
import com.belbevik.currenseek.model.Booking;

import java.io.File;

/**
 * Confirming or rejecting the collection of a booking, and uploading a receipt.
 */
public class CollectionTest extends AppTestBase {

    /** The booking's page, visited again after the exchanger marked the booking collected, asks to confirm. */
    private static ConfirmCollection collected() throws Exception {
        book(loggedInHome());
        // The BCL push must come before the page is reopened, since the reopened page is what
        // starts ConfirmCollection.
        push("BCL", "bookingGuid", bookingGuid(), "fromAmount", "100", "toAmount", "440", "collectedOn", now(), "description", "Collected");
        // The booking's page again, as the user comes back to it (the app's extras are still held).
        return next(start(BookingConfirmation.class, null), ConfirmCollection.class);
    }

    /**
     * The guid is read back from the bookingGuid extra the confirmation screen was started with.
     */
    private static String guidOf(ConfirmCollection screen) {
        return screen.getIntent().getStringExtra("bookingGuid");
    }

    /**
     * Confirming finishes the screen, sets collection_confirmed on the service and confirmed
     * locally, and starts feedback with the same guid.
     */
    @Test
    public void collectedBookingIsConfirmedThenFeedbackOpens() throws Exception {
        ConfirmCollection screen = collected();
        String guid = guidOf(screen);
        assertEquals(Booking.getByUUID(guid).bookingCode, text(screen, R.id.booking_code));

        screen.findViewById(R.id.confirm).performClick();
        waitUntil(screen::isFinishing);
        assertEquals("collection_confirmed", statusOnService(guid));
        assertTrue(Booking.getByUUID(guid).confirmed);
        Intent feedback = shadowOf(screen).getNextStartedActivity();
        assertEquals(Feedback.class.getName(), feedback.getComponent().getClassName());
        assertEquals(guid, feedback.getStringExtra("booking_guid"));
    }

    /**
     * The screen is paused and stopped right after the tap, and the later answer must still finish
     * it and start feedback with the right guid. destroy comes only after that check.
     */
    @Test
    public void feedbackIsForTheBookingWhenTheScreenStoppedBeforeTheAnswer() throws Exception {
        String guid = guidOf(collected());
        // The confirmation again, left by the user right after the tap.
        ActivityController<ConfirmCollection> screen = Robolectric.buildActivity(ConfirmCollection.class,
                new Intent().putExtra("bookingGuid", guid)).setup();
        screen.get().findViewById(R.id.confirm).performClick();
        screen.pause().stop();
        waitUntil(screen.get()::isFinishing);
        assertEquals(guid, shadowOf(screen.get()).getNextStartedActivity().getStringExtra("booking_guid"));
        screen.destroy();
    }

    /**
     * An empty reason only raises a toast, keeps the button enabled and leaves the status booked.
     * A typed reason ends in collection_rejected and is stored as the local rejectionMessage.
     */
    @Test
    public void rejectionNeedsAReason() throws Exception {
        ConfirmCollection screen = collected();
        String guid = guidOf(screen);

        screen.findViewById(R.id.incorrect).performClick();
        assertToast(screen, R.string.enter_the_reason);
        assertTrue(screen.findViewById(R.id.incorrect).isEnabled());
        assertEquals("booked", statusOnService(guid));

        type(screen, R.id.reason, "I got 430 MYR");
        screen.findViewById(R.id.incorrect).performClick();
        waitUntil(screen::isFinishing);
        assertEquals("collection_rejected", statusOnService(guid));
        assertEquals("I got 430 MYR", Booking.getByUUID(guid).rejectionMessage);
    }

    @Test
    public void receiptFromGalleryOrCameraIsUploaded() throws Exception {
        Activity home = loggedInHome();

        // Gallery: the storage permission is asked for first.
        UploadReceipt upload = open(home, CustomActivity.MENU_UPLOAD_RECEIPT, UploadReceipt.class);
        upload.findViewById(R.id.submit).performClick();
        assertToast(upload, R.string.select_an_image_to_upload);
        // Item 1 of the source dialog is the gallery. Without the storage permission, the request
        // shows up as a started activity with the permission request action.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(upload).getNextStartedActivityForResult().intent.getAction());
        shadowOf(upload.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The permission result is delivered by hand with request code 1, as the system would
        // after granting, and only then is the gallery chooser started.
        upload.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(upload).getNextStartedActivityForResult().intent;
        File picked = jpeg(File.createTempFile("receipt", ".jpg"));
        shadowOf(upload).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        submitAndWait(upload);

        // Camera: the photo is written to the file the app handed to it.
        shadowOf(upload.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        upload = open(home, CustomActivity.MENU_UPLOAD_RECEIPT, UploadReceipt.class);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent camera = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A JPEG is written to the path given in EXTRA_OUTPUT, as a camera would, before the
        // result comes back with an empty intent.
        jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, new Intent());
        submitAndWait(upload);
    }

    @Test
    public void cancelledCameraGivesNoReceiptAndAThumbnailIsUploaded() throws Exception {
        Activity home = loggedInHome();
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UploadReceipt upload = open(home, CustomActivity.MENU_UPLOAD_RECEIPT, UploadReceipt.class);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent camera = shadowOf(upload).getNextStartedActivityForResult().intent;
        // A cancelled result with no data leaves no image, so submitting still asks for one.
        shadowOf(upload).receiveResult(camera, Activity.RESULT_CANCELED, null);
        upload.findViewById(R.id.submit).performClick();
        assertToast(upload, R.string.select_an_image_to_upload);

        // A camera that leaves the file alone and returns only a thumbnail.
        upload.findViewById(R.id.receipt_image).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        camera = shadowOf(upload).getNextStartedActivityForResult().intent;
        Bitmap thumbnail = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The result holds only a 40 × 30 bitmap under data, and that thumbnail must be enough to
        // upload.
        shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        submitAndWait(upload);
    }

    /**
     * The screen must finish before the success toast is checked, since that toast only comes once
     * the upload has succeeded.
     */
    private static void submitAndWait(UploadReceipt upload) {
        upload.findViewById(R.id.submit).performClick();
        waitUntil(upload::isFinishing);
        assertToast(upload, R.string.receipt_uploaded_successfully);
    }
}
