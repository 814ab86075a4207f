package com.belbevik.currenseek.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.SignInButton;
import com.belbevik.currenseek.PreferenceData;
import com.belbevik.currenseek.R;
import com.belbevik.currenseek.custom.CustomDialog;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.onesignal.OneSignal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers shared by the screens: dates, rate and booking rules over the web service's
 * exchange-point entries, permissions, login prompts, tracking, fonts and request tokens.
 */
public class Util {
    /**
     * The app's own web-service account for the X-WSSE token. The real credentials are not part
     * of the code, so these are placeholders.
     */
    private static final String WSSE_USERNAME = "currenseek_app";
    private static final String WSSE_SECRET = "APP_SECRET_PLACEHOLDER";
    /** The regular font, a file in the app's assets. */
    private static final String REGULAR_FONT = "fonts/Regular.ttf";
    /** Flag images are assets named flags/<currency code in lower case>.png. */
    private static final String FLAG_ASSET = "flags/%s.png";
    /** How long a fetched advertisement image URL stays fresh: one day. */
    private static final long AD_UPDATE_INTERVAL = 24L * 60 * 60 * 1000;
    /**
     * Date forms the web service sends, tried in order. The first is the usual one; the last is
     * the alert deadline's.
     */
    private static final String[] SERVICE_DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-M-d"};

    private static Typeface regularTypeface;

    /**
     * The current date and time. Every "now" of the app comes from here.
     */
    public static Date getCurrentDate() {
        return new Date();
    }

    /**
     * Parses a date the web service sent, such as "2024-05-01T10:30:00+0800" or an alert deadline
     * "2024-5-1". Throws ParseException when no known form matches.
     */
    public static Date parseDate(String date) throws ParseException {
        if (date == null) {
            throw new ParseException("null date", 0);
        }
        for (String format : SERVICE_DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(date);
            } catch (ParseException e) {
                // try the next form
            }
        }
        throw new ParseException("Unparseable date: " + date, 0);
    }

    /**
     * Formats epoch milliseconds with a SimpleDateFormat pattern, e.g. "dd/MM/yyyy HH:mm".
     */
    public static String getDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * The time of day of a date, e.g. "04:30 PM".
     */
    public static String getTime(Date date) {
        return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(date);
    }

    /**
     * The day and month of a date, e.g. "05 Mar".
     */
    public static String getMonthDate(Date date) {
        return new SimpleDateFormat("dd MMM", Locale.getDefault()).format(date);
    }

    /**
     * How long ago a date was, in the platform's words (e.g. "5 minutes ago"). An empty text for
     * no date.
     */
    public static String getElapsedTime(Date date) {
        if (date == null) {
            return "";
        }
        return DateUtils.getRelativeTimeSpanString(date.getTime(), getCurrentDate().getTime(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Sends a named event to Flurry; a non-null outlet id goes with it as "branchId".
     */
    public static void triggerTrackingEvent(Context context, String eventName, String branchId) {
        if (branchId == null) {
            FlurryAgent.logEvent(eventName);
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("branchId", branchId);
            FlurryAgent.logEvent(eventName, params);
        }
    }

    /**
     * Sends a named event to Flurry with every key of the JSON object as a text parameter.
     */
    public static void triggerTrackingEvent(Context context, JSONObject properties, String eventName) {
        Map<String, String> params = new HashMap<>();
        if (properties != null) {
            Iterator<String> keys = properties.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                params.put(key, properties.optString(key));
            }
        }
        FlurryAgent.logEvent(eventName, params);
    }

    /**
     * The user's identity for requests: [0] the member id, [1] the device registration id.
     * Either is null when not stored.
     */
    public static String[] getUserAuthentication(Context context) {
        return new String[]{PreferenceData.getUserMemberId(context), PreferenceData.getDeviceRegistrationId(context)};
    }

    /**
     * The X-WSSE header value of the app's account: a fresh UsernameToken (nonce, created time
     * and password digest) on every call.
     */
    public static String getAuthenticationString() {
        return getUsernameToken(WSSE_USERNAME, WSSE_SECRET);
    }

    /**
     * The memberIdToken header value for the vendor's pages: a UsernameToken whose user name is
     * the member id.
     */
    public static String getAuthenticationMemberIdString(String memberId) {
        return getUsernameToken(memberId, WSSE_SECRET);
    }

    /**
     * PasswordDigest = Base64(SHA-1(nonce + created + secret)), with created in UTC.
     */
    private static String getUsernameToken(String username, String secret) {
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String created = format.format(getCurrentDate());
        String digest = "";
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(nonce);
            sha1.update(created.getBytes(StandardCharsets.UTF_8));
            sha1.update(secret.getBytes(StandardCharsets.UTF_8));
            digest = Base64.encodeToString(sha1.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.format("UsernameToken Username=\"%s\", PasswordDigest=\"%s\", Nonce=\"%s\", Created=\"%s\"",
                username, digest, Base64.encodeToString(nonce, Base64.NO_WRAP), created);
    }

    /**
     * Shows a plain message dialog with an OK button.
     */
    public static void showMessageBox(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * The app's regular font from the assets, loaded once. The platform default when the asset
     * can't be read.
     */
    public static Typeface getRegularFontTypeface(Context context) {
        if (regularTypeface == null) {
            try {
                regularTypeface = Typeface.createFromAsset(context.getAssets(), REGULAR_FONT);
            } catch (RuntimeException e) {
                e.printStackTrace();
                regularTypeface = Typeface.DEFAULT;
            }
        }
        return regularTypeface;
    }

    /**
     * Gives every TextView under root (buttons and edit texts included) the regular font, keeping
     * its bold or italic style.
     */
    public static void setViewTypeface(ViewGroup root, Context context) {
        if (root == null) {
            return;
        }
        Typeface typeface = getRegularFontTypeface(context);
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView) {
                TextView textView = (TextView) child;
                int style = textView.getTypeface() != null ? textView.getTypeface().getStyle() : Typeface.NORMAL;
                textView.setTypeface(typeface, style);
            } else if (child instanceof ViewGroup) {
                setViewTypeface((ViewGroup) child, context);
            }
        }
    }

    /**
     * True when a network is connected.
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the GPS or the network location provider is on.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Sizes a list inside a scroll view to the measured height of all its rows and dividers.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int width = listView.getWidth() > 0 ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            row.measure(width, View.MeasureSpec.UNSPECIFIED);
            height += row.getMeasuredHeight();
        }
        setListViewHeight(listView, height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));
    }

    /**
     * Sizes a list to its row count times a fixed row height given in dp; scale is the display
     * density.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView, float rowHeightDp, float scale) {
        ListAdapter adapter = listView.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        int height = (int) (count * rowHeightDp * scale + 0.5f);
        setListViewHeight(listView, height + listView.getDividerHeight() * Math.max(0, count - 1));
    }

    /**
     * Sets a list's height in pixels.
     */
    public static void setListViewHeight(ListView listView, int height) {
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        if (params == null) {
            return;
        }
        params.height = height;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * The rate, amount and collection time of a booking at an exchange point (a search entry).
     * rate is T per 1 F; amount is what the user has in F (isHave) or wants in T. Each entry of
     * discounts, {minAmount, rate, validity (minutes)}, gives its special rate once the amount on
     * the outlet's foreign (non-MYR) side reaches minAmount; the best reached rate wins. The rate
     * holds until today's booking hours end (openingHours toTime, or the next open day's), and a
     * special rate at most its validity. Returns {finalRate, totalAmount (T received or F paid),
     * finalGettingDateTime (epoch ms), finalGettingTime (text), isDiscountPrice, validity
     * (minutes)}.
     */
    public static JSONObject getCalculatedRate(JSONObject point, JSONArray discounts, double rate, boolean isHave,
                                               double amount) throws ParseException {
        JSONObject result = new JSONObject();
        long now = getCurrentDate().getTime();
        long collectBy = getBookingDeadline(point, now);
        double foreignAmount = getForeignAmount(point, rate, isHave, amount);
        double finalRate = rate;
        boolean isDiscountPrice = false;
        int discountValidity = 0;
        if (discounts != null) {
            for (int i = 0; i < discounts.length(); i++) {
                JSONObject tier = discounts.optJSONObject(i);
                if (tier != null && tier.has("minAmount") && tier.optDouble("rate", 0) >= finalRate
                        && foreignAmount >= tier.optDouble("minAmount")) {
                    finalRate = tier.optDouble("rate");
                    isDiscountPrice = true;
                    discountValidity = tier.optInt("validity", 0);
                }
            }
        }
        if (isDiscountPrice && discountValidity > 0) {
            collectBy = Math.min(collectBy, now + discountValidity * DateUtils.MINUTE_IN_MILLIS);
        }
        Calendar today = Calendar.getInstance();
        Calendar collect = Calendar.getInstance();
        collect.setTimeInMillis(collectBy);
        boolean sameDay = today.get(Calendar.YEAR) == collect.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == collect.get(Calendar.DAY_OF_YEAR);
        try {
            result.put("finalRate", finalRate);
            result.put("totalAmount", isHave ? amount * finalRate : amount / finalRate);
            result.put("finalGettingDateTime", collectBy);
            result.put("finalGettingTime", sameDay ? getTime(collect.getTime()) : getDate(collectBy, "EEE, hh:mm a"));
            result.put("isDiscountPrice", isDiscountPrice);
            result.put("validity", (int) ((collectBy - now) / DateUtils.MINUTE_IN_MILLIS));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The amount on the non-MYR side of the entry's pair (the from side when neither is MYR),
     * the figure the outlet's limits and discount tiers are set in.
     */
    private static double getForeignAmount(JSONObject point, double rate, boolean isHave, double amount) {
        JSONObject from = point.optJSONObject("from");
        boolean fromMyr = from != null && "MYR".equalsIgnoreCase(from.optString("shortCode"));
        if (fromMyr) {
            return isHave ? amount * rate : amount;
        }
        return isHave ? amount : amount / rate;
    }

    /**
     * The end of the first booking window (isOpen and isBookingOpen, dow 1 = Sunday) that is still
     * ahead, today or within a week; now itself when there is none.
     */
    private static long getBookingDeadline(JSONObject point, long now) throws ParseException {
        JSONArray hours = point.optJSONArray("openingHours");
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now);
        for (int d = 0; hours != null && d < 8; d++) {
            for (int i = 0; i < hours.length(); i++) {
                JSONObject entry = hours.optJSONObject(i);
                if (entry != null && entry.optInt("dow") == day.get(Calendar.DAY_OF_WEEK) && entry.optBoolean("isOpen")
                        && entry.optBoolean("isBookingOpen")) {
                    Calendar close = (Calendar) day.clone();
                    close.set(Calendar.HOUR_OF_DAY, 0);
                    close.set(Calendar.MINUTE, parseMinuteOfDay(entry.optString("toTime")));
                    close.set(Calendar.SECOND, 0);
                    close.set(Calendar.MILLISECOND, 0);
                    if (close.getTimeInMillis() > now) {
                        return close.getTimeInMillis();
                    }
                }
            }
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        return now;
    }

    private static int minuteOfDay(Calendar calendar) {
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    /**
     * "HH:mm" (or "HH:mm:ss") as minutes after midnight; "24:00" is the day's end.
     */
    private static int parseMinuteOfDay(String time) throws ParseException {
        String[] parts = time == null ? new String[0] : time.trim().split(":");
        try {
            return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        } catch (RuntimeException e) {
            throw new ParseException("Unparseable time: " + time, 0);
        }
    }

    /**
     * Converts an amount at a rate (T per 1 F). isHave true: amount is F, the T side is floored to
     * a whole unit and F derived from it. false: amount is T, the F side is ceiled and T derived.
     * Returns {from_amount, to_amount}.
     */
    public static JSONObject getCalculatedAmount(double amount, double rate, boolean isHave) {
        double fromAmt, toAmt;
        JSONObject ret = new JSONObject();
        if (isHave) {
            toAmt = Math.floor(amount * rate);
            fromAmt = toAmt / rate;
        } else {
            fromAmt = Math.ceil(amount / rate);
            toAmt = fromAmt * rate;
        }
        try {
            ret.put("from_amount", fromAmt);
            ret.put("to_amount", toAmt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * True when today's openingHours entry is open, takes bookings and now is within its hours.
     */
    public static boolean isBookingOpen(JSONObject point) {
        JSONArray hours = point.optJSONArray("openingHours");
        int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        for (int i = 0; hours != null && i < hours.length(); i++) {
            JSONObject entry = hours.optJSONObject(i);
            if (entry != null && entry.optInt("dow") == dow) {
                return entry.optBoolean("isOpen") && entry.optBoolean("isBookingOpen")
                        && isOutletOpen(entry.optString("fromTime"), entry.optString("toTime"));
            }
        }
        return false;
    }

    /**
     * True when the amount (non-MYR side) is outside the outlet's booking limits: below
     * limit.min or above limit.max. An absent or empty bound doesn't limit.
     */
    public static boolean isMinValue(JSONObject point, double amount) {
        JSONObject limit = point.optJSONObject("limit");
        double min = getLimit(limit, "min", 0);
        double max = getLimit(limit, "max", Double.MAX_VALUE);
        return amount < min || amount > max;
    }

    /**
     * True when the amount (non-MYR side) reaches the outlet's limit.approval, above which a
     * booking waits for the outlet's approval. Never when no approval limit is set.
     */
    public static boolean isManualApproal(JSONObject point, double amount) {
        return amount >= getLimit(point.optJSONObject("limit"), "approval", Double.MAX_VALUE);
    }

    private static double getLimit(JSONObject limit, String key, double absent) {
        if (limit == null || limit.isNull(key) || limit.optString(key).length() == 0) {
            return absent;
        }
        try {
            return Double.parseDouble(limit.optString(key));
        } catch (NumberFormatException e) {
            return absent;
        }
    }

    /**
     * True when the outlet takes no bookings, i.e. its allowBooking is not 1.
     */
    public static boolean isBookingDisallowed(JSONObject point) {
        return point.optInt("allowBooking", 0) != 1;
    }

    /**
     * True when now (local time) is from fromTime up to toTime, both "HH:mm". False when either
     * can't be read.
     */
    public static boolean isOutletOpen(String fromTime, String toTime) {
        try {
            int now = minuteOfDay(Calendar.getInstance());
            return now >= parseMinuteOfDay(fromTime) && now < parseMinuteOfDay(toTime);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The branch's address on one line: addressLine1, addressLine2, city, zipCode, state and
     * country, the present ones joined by ", ".
     */
    public static String branchAddress(JSONObject branch) {
        List<String> parts = new ArrayList<>();
        for (String key : new String[]{"addressLine1", "addressLine2", "city", "zipCode", "state", "country"}) {
            String part = branch.isNull(key) ? "" : branch.optString(key).trim();
            if (part.length() > 0) {
                parts.add(part);
            }
        }
        return TextUtils.join(", ", parts);
    }

    /**
     * The permissions of a set: 1 gallery, 2 camera, 3 location, 5 login, 8 phone call.
     */
    private static String[] getPermissions(int type) {
        switch (type) {
            case 1:
                return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            case 2:
                return new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            case 3:
                return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            case 5:
                return new String[]{Manifest.permission.GET_ACCOUNTS};
            case 8:
                return new String[]{Manifest.permission.CALL_PHONE};
            default:
                return new String[0];
        }
    }

    /**
     * True when every permission of the set is granted.
     */
    public static boolean isPermissionsGranted(Context context, int type) {
        for (String permission : getPermissions(type)) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the permissions of a set; the set number is the request code that
     * onRequestPermissionsResult receives.
     */
    public static void requestPermissions(Activity activity, int type) {
        ActivityCompat.requestPermissions(activity, getPermissions(type), type);
    }

    /**
     * The login dialog (Facebook, Twitter, Google) for screens where logging in is asked for.
     * The caller shows it.
     */
    public static Dialog getLoginDialog(Activity activity, CallbackManager callbackManager) {
        return new CustomDialog(activity, "login_alert", callbackManager);
    }

    /**
     * True when logged in; otherwise shows the login dialog of the given type (login_alert,
     * login_booking, ...) and returns false.
     */
    public static boolean verifyLoginOrAlert(Activity activity, String type, CallbackManager callbackManager) {
        if (PreferenceData.getUserLoggedInStatus(activity)) {
            return true;
        }
        new CustomDialog(activity, type, callbackManager).show();
        return false;
    }

    /**
     * Sets the text of the Google sign-in button (of its first TextView).
     */
    public static void setGooglePlusButtonText(SignInButton signInButton, String text) {
        View button = signInButton;
        if (button instanceof TextView) {
            ((TextView) button).setText(text);
            return;
        }
        if (button instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) button;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof TextView) {
                    ((TextView) group.getChildAt(i)).setText(text);
                    return;
                }
            }
        }
    }

    /**
     * A currency's flag: the asset flags/<code in lower case>.png, or null when there is none.
     */
    public static Bitmap getBitmapFromAsset(Context context, String code) {
        if (code == null) {
            return null;
        }
        try (InputStream in = context.getAssets().open(String.format(FLAG_ASSET, code.toLowerCase(Locale.US)))) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The model as JSON with only its @Expose fields (those not marked serialize = false).
     */
    public static String getJSonString(Object object) {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(object);
    }

    /**
     * The address at a point from the platform geocoder, its lines joined by ", "; the
     * coordinates as text when the geocoder has nothing.
     */
    public static String geocode(Context context, double latitude, double longitude) {
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                List<String> lines = new ArrayList<>();
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    lines.add(address.getAddressLine(i));
                }
                if (!lines.isEmpty()) {
                    return TextUtils.join(", ", lines);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.format(Locale.US, "%.5f, %.5f", latitude, longitude);
    }

    /**
     * The file path behind a picked image: the media store's DATA column of a content Uri, or the
     * path of a file Uri. Null when neither gives one.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True for a non-empty text of email form.
     */
    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * An (empty) image file name + ".jpg" in the app's external cache folder, where advertisement
     * images are cached by guid.
     */
    public static File createImageFile(Context context, String name) throws IOException {
        File folder = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        File file = new File(folder, name + ".jpg");
        file.createNewFile();
        return file;
    }

    /**
     * Universal Image Loader options for advertisement images: cached in memory and on disk,
     * default_ad when missing or failing.
     */
    public static DisplayImageOptions getImageDisplayOptions() {
        return new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_ad)
                .showImageOnFail(R.drawable.default_ad)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Re-encodes text as its UTF-8 bytes, one char per byte, so that a request body written as
     * ISO-8859-1 (StringEntity's default) carries UTF-8.
     */
    public static String convertToUTF8(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new String(text.getBytes("UTF-8"), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * True when no advertisement image URL is stored or the last fetch is over a day old.
     */
    public static boolean requiresAdUpdate(Context context) {
        return PreferenceData.getPrefAdUrl(context) == null
                || getCurrentDate().getTime() - PreferenceData.getPrefLastFetchedAdTime(context) > AD_UPDATE_INTERVAL;
    }

    /**
     * The device's maker and model, e.g. "Google Pixel 7", from the build properties.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return model;
        }
        if (manufacturer.length() == 0) {
            return model;
        }
        return Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1) + " " + model;
    }

    /**
     * Asks OneSignal for this device's push ids and stores them (setOnesignalUserId,
     * setDeviceRegistrationId) when they arrive.
     */
    public static void createOneSignalRegistrationId(final Context context) {
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                if (userId != null) {
                    PreferenceData.setOnesignalUserId(context, userId);
                }
                if (registrationId != null) {
                    PreferenceData.setDeviceRegistrationId(context, registrationId);
                }
            }
        });
    }
}
