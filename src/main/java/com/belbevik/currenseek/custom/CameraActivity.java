package com.belbevik.currenseek.custom;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.belbevik.currenseek.R;
import com.belbevik.currenseek.util.Util;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Base of the screens that take a photo: a tap on the image switcher takes one with the camera
 * (request 1888) or picks one from the gallery (1999), shows it and hands its path to
 * imageCaptured. It registers the screen with EventBus from onCreate to onDestroy, so that the
 * screens receive UserRegistrationEvent after a login.
 */
public class CameraActivity extends BaseFragmentActivity {

    private static final String TAG = "CameraActivity";
    public static final int CAPTURE_IMAGE = 1888;
    public static final int PICK_IMAGE = 1999;
    public static final int GALLERY_PERMISSIONS = 1;
    public static final int CAMERA_PERMISSIONS = 2;

    private ImageSwitcher imageSwitcher;
    private boolean cameraOnly;
    private String photoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        // The screens unregister themselves first; this covers the ones that don't.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Posted after a login creates the user's profile. The screens that wait for it override this.
     */
    public void onEvent(UserRegistrationEvent event) {
    }

    /**
     * Called with the absolute path of the photo taken or picked. The screens override this.
     */
    public void imageCaptured(String absolutePath) {
    }

    /**
     * Makes the switcher show the photo and take a new one when tapped.
     *
     * @param switcher   the view that shows the photo
     * @param imageUrl   a picture to show until a photo is taken, or null
     * @param cameraOnly true takes the photo with the camera only (a rate board must be current);
     *                   false offers the camera or the gallery
     */
    public void setupCameraControls(ImageSwitcher switcher, String imageUrl, boolean cameraOnly) {
        this.imageSwitcher = switcher;
        this.cameraOnly = cameraOnly;
        if (switcher == null) {
            return;
        }
        if (switcher.getChildCount() == 0) {
            switcher.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    ImageView imageView = new ImageView(CameraActivity.this);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setLayoutParams(new ImageSwitcher.LayoutParams(ImageSwitcher.LayoutParams.MATCH_PARENT,
                            ImageSwitcher.LayoutParams.MATCH_PARENT));
                    return imageView;
                }
            });
        }
        if (imageUrl != null && imageUrl.length() > 0) {
            ImageView current = (ImageView) switcher.getCurrentView();
            Picasso.with(this).load(imageUrl).placeholder(R.drawable.no_image).error(R.drawable.no_image).into(current);
        }
        switcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePhoto();
            }
        });
    }

    private void choosePhoto() {
        if (cameraOnly) {
            useCamera();
            return;
        }
        final String[] items = {getString(R.string.camera), getString(R.string.gallery), getString(R.string.cancel)};
        new AlertDialog.Builder(this).setTitle(R.string.choose_photo).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    useCamera();
                } else if (which == 1) {
                    useGallery();
                } else {
                    dialog.cancel();
                }
            }
        }).show();
    }

    private void useCamera() {
        if (!Util.isPermissionsGranted(this, CAMERA_PERMISSIONS)) {
            Util.requestPermissions(this, CAMERA_PERMISSIONS);
            return;
        }
        try {
            File photoFile = Util.createImageFile(this, "IMG_" + System.currentTimeMillis());
            photoPath = photoFile.getAbsolutePath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(intent, CAPTURE_IMAGE);
        } catch (Exception e) {
            Log.e(TAG, "No file for the photo", e);
        }
    }

    private void useGallery() {
        if (!Util.isPermissionsGranted(this, GALLERY_PERMISSIONS)) {
            Util.requestPermissions(this, GALLERY_PERMISSIONS);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == CAMERA_PERMISSIONS) {
                useCamera();
            } else if (requestCode == GALLERY_PERMISSIONS) {
                useGallery();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The screens' login dialogs offer Google sign-in, whose result comes back here.
        if (CustomActivity.handleGoogleSignIn(this, requestCode, resultCode, data) || resultCode != RESULT_OK) {
            return;
        }
        String path = null;
        if (requestCode == CAPTURE_IMAGE && photoPath != null) {
            File file = new File(photoPath);
            // A camera that did not write the file returns a thumbnail in the extras instead.
            if ((!file.exists() || file.length() == 0) && data != null && data.getExtras() != null
                    && data.getExtras().get("data") instanceof Bitmap) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 100, out);
                } catch (Exception e) {
                    Log.e(TAG, "Thumbnail not saved", e);
                }
            }
            path = file.exists() && file.length() > 0 ? file.getAbsolutePath() : null;
        } else if (requestCode == PICK_IMAGE && data != null && data.getData() != null) {
            path = Util.getPath(this, data.getData());
        }
        if (path != null) {
            showPhoto(path);
            imageCaptured(path);
        }
    }

    private void showPhoto(String path) {
        if (imageSwitcher == null) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Halves the size until the larger side is at most 1024 pixels.
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > 1024) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null) {
            imageSwitcher.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
        }
    }
}
