/*
 * Lets the user pick a receipt photo from the camera or the gallery, shows a scaled preview, and
 * uploads it. The picker dialog opens in onCreate and again when the preview is tapped. The camera
 * path first creates an empty file and stores its path in mCurrentPhotoPath, then asks the camera
 * app to write into that file. The gallery path sets mCurrentPhotoPath from the picked content URI
 * in onActivityResult, which then decodes the preview. Submit uploads the file with the tag
 * "upload_receipt", and a successful reply closes the screen. Permission requests use the
 * permission-set constants as request codes, so onRequestPermissionsResult can resume the chosen
 * action.
 */
package com.belbevik.currenseek;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.belbevik.currenseek.custom.BaseActivity;
import com.belbevik.currenseek.custom.CameraActivity;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadReceipt extends BaseActivity implements RestClientListener {

    private final Activity context = this;
    private RestClientListener restClientListener;
    private ImageView receiptImage;
    private String mCurrentPhotoPath;
    private ImageView submit;
    /**
     * Set once the upload has been sent, so later taps send nothing. Nothing in this class sets it
     * back to false.
     */
    private boolean submitClicked = false;

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.upload_receipt);
        restClientListener = this;

        receiptImage = (ImageView) findViewById(R.id.receipt_image);
        submit = (ImageView) findViewById(R.id.submit);

        // The picker opens as soon as the screen is created, before the user has touched anything.
        setupCamera();
        setupView();
    }

    private void setupCamera() {
        // The tapped index is looked up in image_picker, and that label is compared with the
        // camera, gallery and cancel strings. The action therefore depends on the labels in that
        // array, not on the position alone.
        final CharSequence[] items = getResources().getStringArray(R.array.image_picker);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.choose_photo).setItems(R.array.pick_image, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (items[which].equals(getResources().getString(R.string.camera))) {
                    // If permission is missing, it is requested, and the matching action resumes
                    // in onRequestPermissionsResult once the user grants it.
                    if (Util.isPermissionsGranted(context, CameraActivity.CAMERA_PERMISSIONS)) {
                        useCamera();
                    } else {
                        Util.requestPermissions(context, CameraActivity.CAMERA_PERMISSIONS);
                    }
                } else if (items[which].equals(getResources().getString(R.string.gallery))) {
                    if (Util.isPermissionsGranted(context, CameraActivity.GALLERY_PERMISSIONS)) {
                        useGallery();
                    } else {
                        Util.requestPermissions(context, CameraActivity.GALLERY_PERMISSIONS);
                    }
                } else if (items[which].equals(getResources().getString(R.string.cancel))) {
                    dialog.cancel();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void setupView() {
        receiptImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setupCamera();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requires a path to a non-empty file. A camera temp file that was created but
                // never written has length 0 and is rejected.
                if (mCurrentPhotoPath != null && new File(mCurrentPhotoPath).length() > 0) {
                    if (!submitClicked) {
                        new RestClient("upload_receipt", restClientListener).uploadReceipt(mCurrentPhotoPath, context);
                        submitClicked = true;
                    }
                } else {
                    Toast.makeText(context, getResources().getString(R.string.select_an_image_to_upload), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Creating the file also sets mCurrentPhotoPath, so the path is known before the camera app
     * returns.
     */
    private void useCamera() {
        FlurryAgent.logEvent("Capture outlet image from camera");
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException e) {
            e.printStackTrace();
            FlurryAgent.onError(e.getClass().toString(), e.getMessage(), e);
        }
        // If the file could not be created, the camera is not launched.
        if (photoFile != null) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Asks the camera app to write the full image into the prepared file.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(takePictureIntent, CameraActivity.CAPTURE_IMAGE);
        }
    }

    private void useGallery() {
        FlurryAgent.logEvent("Capture outlet image from Gallery");
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select File"), CameraActivity.PICK_IMAGE);
    }

    /**
     * The file is created empty at the root of external storage. Its absolute path becomes the
     * current photo path.
     */
    private File createImageFile() throws IOException {
        String imageFileName = String.format("JPEG_%s", UUID.randomUUID().toString());
        File storageDir = Environment.getExternalStorageDirectory();
        // createTempFile adds its own random digits between the prefix and ".jpg", so two calls
        // never reuse a name.
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Only the first grant result is checked. The request code tells which action to resume.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == CameraActivity.CAMERA_PERMISSIONS) {
                useCamera();
            } else if (requestCode == CameraActivity.GALLERY_PERMISSIONS) {
                useGallery();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful camera result reaches the thumbnail fallback. Any other camera result
        // skips it.
        if (requestCode == CameraActivity.CAPTURE_IMAGE && resultCode == RESULT_OK) {
            Log.d("Camera", String.format("*********%s*******", mCurrentPhotoPath));
            File file = new File(mCurrentPhotoPath);
            try {
                // If the camera did not write to the given (empty) file, the small thumbnail from
                // the result extras is saved in its place.
                if (file.length() == 0) {
                    FileOutputStream fOut = null;
                    try {
                        fOut = new FileOutputStream(mCurrentPhotoPath);
                        // The thumbnail is taken from the "data" extra and saved as a JPEG at
                        // quality 100.
                        Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fOut != null) {
                                fOut.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                FlurryAgent.onError(e.getClass().toString(), e.getMessage(), e);
            }
        } else if (requestCode == CameraActivity.PICK_IMAGE && resultCode == RESULT_OK) {
            // The gallery returns a content URI, and Util.getPath turns it into a file path for
            // decoding and upload.
            Uri contentURI = data.getData();
            mCurrentPhotoPath = Util.getPath(context, contentURI);
        }

        // This preview step runs after every result, including a cancelled one, as long as a path
        // is set and the file exists.
        if (mCurrentPhotoPath != null) {
            File file = new File(mCurrentPhotoPath);
            try {
                if (file.exists()) {
                    decodeBitmap();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes the photo at a reduced size that still fills the preview, which avoids loading the
     * full-resolution image into memory.
     */
    private void decodeBitmap() {
        int targetW = receiptImage.getWidth();
        int targetH = receiptImage.getHeight();
        // Before layout, the view reports 0 for its size. In that case the target is the screen
        // width and 200 dp of height, scaled by the display density.
        if (targetW == 0 || targetH == 0) {
            float scale = getResources().getDisplayMetrics().density;
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            targetW = size.x;
            targetH = (int) (200 * scale);
        }
        // Get the size of the image
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // This first pass reads only the image dimensions and allocates no pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;
        // Integer division takes the smaller ratio, so both sides still cover the target. For
        // example, a 4000x3000 photo with a 1080x600 target gives min(3, 5) = 3.
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);
        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        // The decoder rounds the sample size down to a power of two, so 3 gives half size. A
        // factor of 0, which happens when the photo is smaller than the target, is treated as 1.
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        if (bitmap != null) {
            Drawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
            receiptImage.setImageDrawable(bitmapDrawable);
        }
    }

    @Override
    public void onResult(String tag, JSONArray jsonArray) {

    }

    /**
     * Replies with any other tag are ignored.
     */
    @Override
    public void onResult(String tag, JSONObject jsonObject) throws JSONException {
        if (tag.equalsIgnoreCase("upload_receipt")) {
            Log.i("UPLOAD RECEIPT", jsonObject.toString());
            // On a false "success" nothing happens and the screen stays open. A missing key throws
            // JSONException to the caller.
            if (jsonObject.getBoolean("success")) {
                Toast.makeText(context, getResources().getString(R.string.receipt_uploaded_successfully), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
}
