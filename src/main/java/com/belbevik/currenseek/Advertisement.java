/*
 * Shows an advert dialog for a given duration, picks the advert from a list cached in preferences,
 * and reports each viewing to the server. displayAdvert calls getAdvertisements, which walks a
 * stored index through the cached list and asks RestClient for a new list as the end nears.
 * onResult stores the reply through downloadImage, which also caches each image on disk. Closing
 * takes two events from the AdTimer deadline and close(): the first only sets canClose, and the
 * second, or a tap on the close button that close() reveals, reports the view via adViewed and
 * dismisses the dialog.
 */
package com.belbevik.currenseek;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbevik.currenseek.custom.CustomDialog;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.event.AdDismiss;
import com.belbevik.currenseek.util.IntentDataHolder;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Advertisement implements RestClientListener {
    private static final String TAG = Advertisement.class.getSimpleName();
    private final Activity context;
    private CustomDialog adDialog;
    private String link = null;
    private ImageView closeAdImg;
    /**
     * Set by whichever of close() and AdTimer runs first; the next of them then really closes the
     * dialog.
     */
    private boolean canClose = false;
    private Timer adTimer;
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Maps each image URL to its advert guid, so a finished download can name its cache file from
     * the URI alone.
     */
    private Map<String, String> map = new HashMap<>();
    /**
     * Time the advert image began loading, used by adViewed to work out how long the ad was shown.
     */
    private long tStart;
    private String adGuid;
    private boolean adClicked = false;
    /**
     * Details of the advert chosen by getAdvertisements; all are reset to null at the start of
     * each pick.
     */
    Date expiry = null;
    String localPath = null, imgUrl = null;


    public Advertisement(Activity context) {
        this.context = context;
    }

    /**
     * Returns early while a dialog is still open, so repeated calls show at most one ad. The
     * advert is picked before the dialog is built because the image branch below reads the fields
     * that getAdvertisements fills.
     */
    public void displayAdvert(String currencyDetails, int duration) {
        if (adDialog != null) {
            return;
        }
        getAdvertisements(currencyDetails, duration);
        // Create custom dialog object
        adDialog = new CustomDialog(context, "ads");
        adDialog.show();// Set progress dialog text
        TextView progressTxt = (TextView) adDialog.findViewById(R.id.progress_text);
        progressTxt.setText(currencyDetails);
        // Fires AdTimer once after duration milliseconds; a negative duration makes Timer.schedule
        // throw IllegalArgumentException.
        adTimer =new Timer();
        AdTimer adTimerTask = new AdTimer();
        adTimer.schedule(adTimerTask, duration);
        ImageView ad_img = (ImageView) adDialog.findViewById(R.id.ad_image);
        // Image order is cached local file, then remote image URL, then the default advert image,
        // whose URL can be overridden with a system property.
        if (localPath!=null){
            tStart = System.currentTimeMillis();
            ImageLoader.getInstance().displayImage(localPath, ad_img, Util.getImageDisplayOptions());
        }else if (imgUrl != null) {
            tStart = System.currentTimeMillis();
            Ion.with(ad_img)
                    .placeholder(R.drawable.default_ad)
                    .error(R.drawable.default_ad)
                    .load(imgUrl);
        }
        else {
            tStart = System.currentTimeMillis();
            Ion.with(ad_img)
                    .placeholder(R.drawable.default_ad)
                    .error(R.drawable.default_ad)
                    .load(System.getProperty("currenseek.default_ad_url", "https://partner.currenseek.com/bundles/csaadmin/images/default_ad_img.gif"));
        }
        LinearLayout ad_container = (LinearLayout) adDialog.findViewById(R.id.ad);
        ad_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no link, for example when the picked advert had expired, taps do nothing
                // and adClicked stays false.
                if (link != null && link.length() > 0) {
                    adClicked = true;
                    // The shared holder is cleared first so WebViewActivityAds reads only this
                    // link.
                    IntentDataHolder data = IntentDataHolder.getInstance();
                    data.clear();
                    data.putData("link", link);
                    Intent intent = new Intent(context, WebViewActivityAds.class);
                    context.startActivity(intent);
                }
            }
        });
        closeAdImg = (ImageView) adDialog.findViewById(R.id.close_ad);
        closeAdImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close ad prompt. The button shows only once close() has been called, so this
                // closes the ad as the timer would, and the timer is not left to do it again.
                adTimer.cancel();
                close();
            }
        });
    }

    /**
     * Reads the cached list, takes the advert at the stored index and moves the index on by one. A
     * JSONException from a missing key skips the index update, so the same advert is tried again
     * next time.
     */
    private void getAdvertisements(String currencyDetails, final int duration) {
        expiry = null;
        localPath = null;
        imgUrl = null;
        link = null;
        adGuid = null;

        try {
            // Nothing is stored before the first fetch: that reads as an empty list.
            JSONArray advertisementArray = new JSONArray(PreferenceData.getPrefAdvertisements(context).length() > 0 ? PreferenceData.getPrefAdvertisements(context) : "[]");
            if(advertisementArray.length() < 1) {
                // Fetch new set of adverts
                Log.i(TAG, "FETCHING NEW ADS");
                RestClient restClient = new RestClient("get_advertisements",this);
                restClient.getAdvertisements();
            }
            else if (advertisementArray.length() > 0) {
                JSONObject advert;
                int pos = PreferenceData.getPrefAdCurrentIndex(context);
                // Fetches when at most one advert remains from pos on: with 5 adverts, pos 4 gives
                // 5 - 4 = 1 and fetches, pos 3 gives 2 and does not.
                if (advertisementArray.length() - pos <=1) {
                    //Fetch new set of adverts
                    Log.i(TAG, "FETCHING NEW ADS");
                    RestClient restClient = new RestClient("get_advertisements",this);
                    restClient.getAdvertisements();
                }

                // A stale index past the end wraps to the first advert: 5 adverts with pos 7 use
                // and store index 0.
                if (pos >= advertisementArray.length()) {
                    pos = 0;
                    PreferenceData.setPrefAdCurrentIndex(context, 0);
                }

                advert = advertisementArray.getJSONObject(pos);

                if (advert.has("validity") && advert.getString("validity").length() > 0){
                    try {
                        expiry = Util.parseDate(advert.getString("validity"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // An expired advert is removed and the shortened list saved, but no advert is
                // picked, so the dialog shows the default image. The index is not moved, so the
                // advert that followed now sits at pos and is shown next time.
                if (expiry!=null && expiry.before(Util.getCurrentDate())) {
                    // JSONArray.remove exists only from API 19, so older builds copy every entry
                    // except pos into a new array.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        advertisementArray.remove(pos);
                    }else{
                        JSONArray filteredAds = new JSONArray();
                        for (int i = 0; i < advertisementArray.length(); ++i) {
                            if (i != pos) {
                                try {
                                    filteredAds.put(advertisementArray.get(i));
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            }

                        }
                        advertisementArray = filteredAds;
                    }

                    PreferenceData.setPrefAdvertisements(context, advertisementArray.toString());
                    return;
                }

                //Prefer local image for caching
                if (advert.has("localImgPath")){
                    if (new File(advert.getString("localImgPath")).exists()){
                        localPath = "file://"+advert.getString("localImgPath");
                    }else
                        imgUrl = advert.getString("image");
                }else
                    imgUrl = advert.getString("image");

                link = advert.getString("link");
                adGuid = advert.getString("guid");

                // Only reached when the advert was read without error.
                PreferenceData.setPrefAdCurrentIndex(context, pos + 1);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call with a dialog open only sets canClose and shows the close button. Once
     * canClose is set, a call reports the view, dismisses the dialog and notifies the four listed
     * screens through an AdDismiss event.
     */
    public void close() {
        if (adDialog == null) return;
        if (canClose) {
            adViewed();
            // Activity.isDestroyed exists only from API 17, so older versions always dismiss; here
            // the view is reported but the dialog is left as it is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && context.isDestroyed()) {
                return;
            }
            adDialog.dismiss();
            adDialog = null;

            // The class name is compared without regard to case.
            if (context.getClass().getSimpleName().equalsIgnoreCase("OutletDetails")
                    || context.getClass().getSimpleName().equalsIgnoreCase("OTP")
                    || context.getClass().getSimpleName().equalsIgnoreCase("Feedback")
                    || context.getClass().getSimpleName().equalsIgnoreCase("RegisterPhone")) {

                EventBus.getDefault().post(new AdDismiss());
            }
        }
        else {
            canClose = true;
            closeAdImg.setVisibility(View.VISIBLE);
        }
    }



    private void adViewed() {
        long duration = System.currentTimeMillis() - tStart;
        // Whole seconds the ad was shown
        double dura = duration / 1000L;
        RestClient restClient = new RestClient("ad_viewed",this);
        restClient.advertisementViewed(context, adGuid, dura, adClicked);

    }

    @Override
    public void onResult(String method, JSONArray response) {
        // Whether or not a list was stored, downloadImage saves the response as the new list. The
        // index is reset to 0 only when a list was already stored.
        if (method.equalsIgnoreCase("get_advertisements")) {
            try {
                JSONArray outputAds;
                if (PreferenceData.getPrefAdvertisements(context).length()> 0){
                    outputAds = new JSONArray(PreferenceData.getPrefAdvertisements(context));
                }else{
                    outputAds = new JSONArray();
                }
                if (outputAds.length()<1){
                    downloadImage(response);
                }else {
                    JSONArray newAds = new JSONArray();
                    if (response.length() > 0) {
                        for (int it = 0; it < response.length(); ++it) {
                            newAds.put(response.get(it));
                        }
                    }
                    downloadImage(newAds);
                    PreferenceData.setPrefAdCurrentIndex(context,0);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the given list as the advert list and starts a download for each image whose guid.jpg
     * is not yet in the external cache directory. The list is saved right after the loads are
     * requested, without waiting for them.
     */
    public void downloadImage(JSONArray advertisementArray){
        String saveDirectory = context.getExternalCacheDir().getAbsolutePath();
        File saveDirectoryFile = new File(saveDirectory);
        try {
            for (int i=0;i<advertisementArray.length();i++){
                JSONObject advert = advertisementArray.getJSONObject(i);
                String imgUrl = advert.getString("image");
                String guid = advert.getString("guid");
                // If two adverts share one image URL, both downloads resolve to the guid put last.
                map.put(imgUrl, guid);
                File imgFileLocation = new File(saveDirectoryFile,guid+".jpg");
                if (!imgFileLocation.exists()) {

                    imageLoader.loadImage(imgUrl, new SimpleImageLoadingListener() {
                        @SneakyThrows
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            String imageGuid = map.get(imageUri);
                            String path = Util.createImageFile(context,imageGuid).getAbsolutePath();
                            FileOutputStream out = null;


                            try {
                                out = new FileOutputStream(path);
                                // Writes the bitmap as JPEG at quality 100, and the finally block
                                // closes the stream even when compress fails.
                                loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (out != null) {
                                        out.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }

            }
            PreferenceData.setPrefAdvertisements(context, advertisementArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(String method, JSONObject response) throws JSONException {
        // The view report reply is only logged.
        if (method.equalsIgnoreCase("ad_viewed")) {
            Log.i("AD VIEWED - POST RESP", response.toString());
        }
    }

    /**
     * Runs once at the ad's deadline. It closes the dialog as close() does when close() has
     * already been called; otherwise it only sets canClose, and the next close() call then closes
     * at once.
     */
    private class AdTimer extends TimerTask {

        @Override
        public void run() {
            if (adDialog != null && canClose) {
                // Close ad prompt
                adViewed();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && context.isDestroyed()) {
                    return;
                }

                adDialog.dismiss();
                adDialog = null;

                if (context.getClass().getSimpleName().equalsIgnoreCase("OutletDetails")
                        || context.getClass().getSimpleName().equalsIgnoreCase("OTP")
                        || context.getClass().getSimpleName().equalsIgnoreCase("Feedback")
                        || context.getClass().getSimpleName().equalsIgnoreCase("RegisterPhone")) {

                    EventBus.getDefault().post(new AdDismiss());
                }
            }
            else
                canClose = true;
        }
    }
}
