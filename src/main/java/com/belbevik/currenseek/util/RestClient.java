/*
 * Turns app actions (outlet and rate lookups, reviews, bookings, alerts, profiles, image uploads
 * and clock sync) into HTTP calls against one base URL, each run on AsyncTask's shared thread pool
 * through StartAsyncTaskInParallel. A public method builds a URL and, where needed, a JSON body,
 * then hands them as string params to a task whose doInBackground calls one of the static GET,
 * POST, PUT, DELETE or UPLOAD helpers. The task's onPostExecute turns the returned string into a
 * JSONObject or JSONArray for the single RestClientListener. Every callback carries the code given
 * to the constructor, so results are told apart by which RestClient instance sent them. Each
 * request carries an X-WSSE header from Util.getAuthenticationString.
 */
package com.belbevik.currenseek.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.belbevik.currenseek.PreferenceData;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.model.Outlet;
import com.belbevik.currenseek.model.Outletreview;
import com.jaredrummler.android.device.DeviceName;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {
    /**
     * Read once, when the class loads, from the currenseek.base_url system property, with a
     * built-in default; setting the property later in the same process does not change the URLs
     * built here.
     */
    private static final String base_url = System.getProperty("currenseek.base_url", "https://partner.rates.example/webservice");
    /**
     * Values sent as the image_type form part by UPLOAD; binaryImageUpload picks one per upload
     * kind, while outletImageUpload always sends the branch profile value.
     */
    private static final String CURRENCY_BOARD_IMAGE_TYPE = "1";
    private static final String NEW_BRANCH_PROFILE_IMAGE_TYPE = "2";
    private static final String BRANCH_PROFILE_IMAGE_TYPE = "3";
    private static final String RECEIPT_IMAGE = "4";
    /**
     * Multipart delimiters used by UPLOAD and addFormData. The boundary must be the same one
     * announced in the Content-Type header; each part opens with twoHyphens + boundary + lineEnd,
     * and the body closes with twoHyphens + boundary + twoHyphens.
     */
    private static final String boundary = "*****";
    private static final String lineEnd = "\r\n";
    private static final String twoHyphens = "--";
    /**
     * Receives every result produced by this instance, always on the main thread, since
     * onPostExecute runs there.
     */
    private final RestClientListener listener;
    /**
     * Passed back unchanged with each result so one listener can serve several RestClient
     * instances and tell their replies apart.
     */
    private final String code;


    public RestClient(String code, RestClientListener listener) {
        this.code = code;
        this.listener = listener;
    }

    /**
     * The listener gets {"offset": value} only when the time request succeeds; on a failure or
     * timeout no callback is made at all.
     */
    public void getDeviceTimeOffset(){
        StartAsyncTaskInParallel(new SynchronizeClock(), "pool.ntp.org");
    }

    public void searchOutlets(Location location, String from, String to, double distance, String deviceId, int count){
        // Locale.US keeps the decimal separator a dot whatever the device locale, and %f gives six
        // decimals, so latitude 51.5 and longitude -0.12 become location=51.500000,-0.120000.
        String url = String.format(Locale.US, "%s/search/?location=%f,%f&from=%s&to=%s&deviceId=%s&order=desc", base_url, location.getLatitude(), location.getLongitude(), from, to, deviceId);
        // Zero or negative distance leaves the parameter out; otherwise it is formatted with two
        // decimals, so 1.5 becomes &distance=1.50.
        if(distance > 0){
            url += String.format(Locale.US, "&distance=%.2f", distance);
        }
        // A count of zero or less adds no count parameter, which is how the five-argument overload
        // asks for the server's default.
        if(count > 0){
            url += String.format(Locale.US, "&count=%d", count);
        }
        Log.d("RESTCLIENT SEARCHOUTLET", url);
        StartAsyncTaskInParallel(new HttpGetAsyncTask(), url);
    }

    public void searchOutlets(Location location, String from, String to, double distance, String deviceId){
        searchOutlets(location, from, to, distance, deviceId, 0);
    }

    /**
     * Same URL as getSellRate; a GET here reads the rate that UpdateRate writes with a POST to the
     * same path.
     */
    public void branchDetails(String branchId, String from, String to){
        String url = String.format("%s/branch/%s/rate/from/%s/to/%s", base_url, branchId, from, to);
        StartAsyncTaskInParallel(new HttpGetAsyncTask(), url);
    }

    public void getSearchRadius(){
        String url = String.format("%s/search/radius", base_url);
        StartAsyncTaskInParallel(new HttpGetAsyncTask(), url);
    }

    public void branchDetails(String branchId){
        String url = String.format("%s/branch/%s", base_url, branchId);
        StartAsyncTaskInParallel(new HttpGetAsyncTask(), url);
    }

    /**
     * urls[0] is the address; an optional urls[1] is a JSON object whose every key and value
     * becomes a request header. Returns the body with its line breaks dropped, or null when any
     * exception is thrown or the entity stream is null. The status code is not checked, so an
     * error body comes back just like a success body and HttpGetAsyncTask decides by its first
     * character.
     */
    private static String GET(String... urls){
        Log.d("Fetch URL", urls[0]);
        String result = null;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet(urls[0]);
            if(urls.length  > 1){
                String data = urls[1];
                System.out.println(data);
                System.out.println();
                // Bad header JSON is logged and the request still goes out, without the extra
                // headers.
                try{
                    JSONObject headers = new JSONObject(data);
                    Iterator<String> iterator = headers.keys();
                    while(iterator.hasNext()){
                        String key = iterator.next();
                        request.addHeader(key, headers.getString(key));
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
            // addHeader appends rather than replaces, so a key of the same name in the header JSON
            // would give the request two such headers.
            request.addHeader("Authorization", "WSSE profile=\"UsernameToken\"");
            request.addHeader("X-WSSE", Util.getAuthenticationString());
            // The timing covers both execute and reading the whole body, and it is logged only
            // when a stream was returned.
            long startTime = System.currentTimeMillis();
            HttpResponse response = client.execute(request);
            Log.d("Server_Responses", response.toString());
            InputStream is = response.getEntity().getContent();
            if(is != null){
                result = convertInputStreamToString(is);
                long endTime = System.currentTimeMillis();
                Log.i("REST-CLIENT", "Total elapsed time in milliseconds:" + (endTime - startTime));
                Log.d("Result", result);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * readLine strips the line terminators, so a body of "a" newline "b" comes back as "ab"; JSON
     * survives this because newlines outside strings are only whitespace. Bytes are decoded with
     * the platform default charset, and the stream is closed only after the whole body was read.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader streamBufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder responseBuffer = new StringBuilder();
        String stringLine;

        while ((stringLine = streamBufferedReader.readLine()) != null){
            responseBuffer.append(stringLine);
        }
        inputStream.close();

        return responseBuffer.toString();
    }

    public void updateOutlets(Outlet outlet, Context context){
        // The two auth values ride along as extra task params after the URL and body.
        String[] user_auth = Util.getUserAuthentication(context);
        String data = Util.getJSonString(outlet);
        data = checkForAnonymousLogin(data, context);
        System.out.println(data);
        String url = String.format("%s/branch/%s", base_url, outlet.id);
        StartAsyncTaskInParallel(new HttpPutAsyncTask(), url, data, user_auth[0], user_auth[1]);
    }

    /**
     * Only for a user without a stored member id, any memberId key is stripped from the body, so
     * {"id":5,"memberId":"x"} becomes {"id":5}. With a member id the data is returned untouched;
     * if the data is not a JSON object, the error is logged and the original string is returned.
     */
    private String checkForAnonymousLogin(String data, Context context) {
        if(PreferenceData.getUserMemberId(context) == null){
            try {
                JSONObject jsonObject = new JSONObject(data);
                if(jsonObject.has("memberId"))
                    jsonObject.remove("memberId");
                data = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * Same body rules as updateOutlets, but sent as a POST to the collection URL with no id in the
     * path.
     */
    public void createOutlets(Outlet outlet, Context context){
        String[] user_auth = Util.getUserAuthentication(context);
        String data = Util.getJSonString(outlet);
        data = checkForAnonymousLogin(data, context);
        String url = String.format("%s/branch/", base_url);
        StartAsyncTaskInParallel(new HttpPostAsyncTask(), url, data, user_auth[0], user_auth[1]);
    }

    public void writeReview(Outletreview outletReview, Context context){
        String[] user_auth = Util.getUserAuthentication(context);
        String data = Util.getJSonString(outletReview);
        // The review's own id field is used as the branch id in the path, so it must hold the
        // outlet the review belongs to.
        int outletId = outletReview.id;
        data = checkForAnonymousLogin(data, context);
        String url = String.format("%s/branch/%s/review/", base_url, outletId);
        StartAsyncTaskInParallel(new HttpPostAsyncTask(), url, data, user_auth[0], user_auth[1]);
    }

    /**
     * Only the target currency is sent, so the server decides which source currencies to list;
     * getSellRates is the mirror case with only the source currency.
     */
    public void getBuyRates(String to, String branchId){
        String url = String.format("%s/branch/%s/search?to=%s", base_url, branchId, to);
        Log.d("RESTCLIENT", url);
        StartAsyncTaskInParallel(new HttpGetAsyncTask(), url);
    }

    public void getSellRates(String from, String branchId){
        String url = String.format("%s/branch/%s/search?from=%s", base_url, branchId, from);
        Log.d("RESTCLIENT", url);
        StartAsyncTaskInParallel(new HttpGetAsyncTask(), url);
    }

    /**
     * offset and limit are strings and are inserted as given, so callers must pass numeric text.
     */
    public void getAllReviews(String branchId, String offset, String limit, Context context){
        String url = String.format("%s/branch/%s/review/?offset=%s&limit=%s", base_url, branchId, offset, limit);
        Log.d("RESTCLIENT", url);
        StartAsyncTaskInParallel(new HttpGetAsyncTask(), url);
    }

    /**
     * Despite the name, this sends a GET for the profile; the fetched profile goes to the listener
     * as the result.
     */
    public void updateUserProfile(String memberId){
        String url = String.format("%s/profile/%s", base_url, memberId);
        Log.d("RESTCLIENT", url);
        try{
            StartAsyncTaskInParallel(new HttpGetAsyncTask(), url);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void getAllCurrency(){
        getAllCurrency(null);
    }

    /**
     * A branch id is sent as a branchid request header, through GET's second param, not in the
     * URL, so both forms hit the same address.
     */
    public void getAllCurrency(String branchId){
        String url = String.format("%s/currency/", base_url);
        Log.d("RESTCLIENT", url);
        if(branchId != null){
            try {
                JSONObject data = new JSONObject();
                data.put("branchid", branchId);
                StartAsyncTaskInParallel(new HttpGetAsyncTask(), url, data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else{
            StartAsyncTaskInParallel(new HttpGetAsyncTask(), url);
        }
    }


    /**
     * A null userId is allowed; UPLOAD then leaves the memberId part out of the form.
     */
    public void outletImageUpload(String path, String branchId, Context context){
        String url = String.format("%s/branch/%s/image", base_url, branchId);
        Log.d("RESTCLIENT", url);
        String userId = PreferenceData.getUserMemberId(context);
        String deviceId = PreferenceData.getDeviceRegistrationId(context);
        StartAsyncTaskInParallel(new HttpFileUploadAsyncTask(), url, path, userId, deviceId, BRANCH_PROFILE_IMAGE_TYPE);
    }

    /**
     * Each of these picks the image_type value; binaryImageUpload sends all of them to the same
     * image endpoint.
     */
    public void newOutletImageUpload(String path, Context context){
        binaryImageUpload(path, context, NEW_BRANCH_PROFILE_IMAGE_TYPE);
    }

    public void currencyBoardImageUpload(String path, Context context){
        binaryImageUpload(path, context, CURRENCY_BOARD_IMAGE_TYPE);
    }

    public void userImageUpload(String path, Context context){
        binaryUserImageUpload(path, context);
    }

    public void uploadReceipt(String path, Context context){
        binaryImageUpload(path, context, RECEIPT_IMAGE);
    }

    /**
     * The member id goes both into the path and into the memberId form part, and image_type is
     * sent as an empty part rather than left out.
     */
    private void binaryUserImageUpload(String path, Context context) {
        String userId = PreferenceData.getUserMemberId(context);
        String url = String.format("%s/profile/%s/image", base_url, userId);
        Log.d("RESTCLIENT", url);
        String deviceId = PreferenceData.getDeviceRegistrationId(context);
        StartAsyncTaskInParallel(new HttpFileUploadAsyncTask(), url, path, userId, deviceId, "");
    }

    /**
     * Params are passed in the exact order UPLOAD reads them: URL, file path, member id, device
     * id, image type.
     */
    private void binaryImageUpload(String path, Context context, String type) {
        String url = String.format("%s/image/", base_url);
        Log.d("RESTCLIENT", url);
        String userId = PreferenceData.getUserMemberId(context);
        String deviceId  = PreferenceData.getDeviceRegistrationId(context);
        StartAsyncTaskInParallel(new HttpFileUploadAsyncTask(), url, path, userId, deviceId, type);
    }

    /**
     * Posts a new rate to the same path branchDetails reads with a GET, carrying the rate, an
     * optional memberId and the deviceId.
     */
    public void UpdateRate(String from, String to, double rate, String branchID, Context context){

        String url = String.format("%s/branch/%s/rate/from/%s/to/%s", base_url, branchID, from, to);
        String[] user_auth = Util.getUserAuthentication(context);
        String memberId = PreferenceData.getUserMemberId(context);
        try{
            JSONObject json = new JSONObject();
            json.put("exchangeRate", rate);

            if(memberId != null)
                json.put("memberId", memberId);

            Log.d("Device____Id",String.valueOf(PreferenceData.getDeviceRegistrationId(context)));

            // org.json's put with a null value removes the key instead of storing null, so with no
            // stored device id the body simply has no deviceId.
            json.put("deviceId",PreferenceData.getDeviceRegistrationId(context) );

            StartAsyncTaskInParallel(new HttpPostAsyncTask(), url, json.toString(), user_auth[0], user_auth[1]);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void bookRate(Context context, double rate, double fromAmount, double toAmount, String fromCurrency,
                         String toCurrency, int branchId, long collectionTime, int duration){
        String url = String.format("%s/order/", base_url);
        String[] user_auth = Util.getUserAuthentication(context);
        String memberId = PreferenceData.getUserMemberId(context);
        try{
            JSONObject data = new JSONObject();
            data.put("rate", rate);
            data.put("fromAmount", fromAmount);
            data.put("toAmount", toAmount);
            data.put("fromCurrency", fromCurrency);
            data.put("toCurrency", toCurrency);
            data.put("memberId", memberId);
            data.put("branchId", branchId);
            // The timestamp is taken as milliseconds and sent as whole seconds by integer
            // division, so 90500 becomes 90.
            data.put("collectionBy", collectionTime / 1000);
            data.put("duration", duration);
            Log.i("POST DATA", data.toString());
            StartAsyncTaskInParallel(new HttpPostAsyncTask(), url, data.toString(), user_auth[0], user_auth[1]);
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * A missing member id is formatted by %s as the text null, so the query reads memberId=null.
     */
    public void getBookings(Context context){
        String url = String.format("%s/order/?memberId=%s", base_url, PreferenceData.getUserMemberId(context));
        Log.d("RESTCLIENT GETBOOKING", url);
        StartAsyncTaskInParallel(new HttpGetAsyncTask(), url);
    }

    public void getBookings(Context context, int limit, int offset){
        // The signature takes limit before offset, but the query writes offset first;
        // getBookings(ctx, 10, 20) gives offset=20&limit=10. Both are named, so their order in the
        // URL is only cosmetic.
        String url = String.format("%s/order/?memberId=%s&offset=%s&limit=%s", base_url, PreferenceData.getUserMemberId(context), offset, limit);
        Log.d("RESTCLIENT GETBOOKING", url);
        StartAsyncTaskInParallel(new HttpGetAsyncTask(), url);
    }

    public void getBookingDetails(String bookingId){
        String url = String.format("%s/order/booking/%s", base_url, bookingId);
        Log.d("BOOKING DETAILS", url);
        StartAsyncTaskInParallel(new HttpGetAsyncTask(), url);
    }

    public void getPaymentStatus(String bookingId){
        String url = String.format("%s/order/booking/%s/payment_status", base_url, bookingId);
        Log.d("PAYMENT STATUS", url);
        StartAsyncTaskInParallel(new HttpGetAsyncTask(), url);
    }

    /**
     * The reason sent is always the fixed text, whatever made the user cancel.
     */
    public void cancelOnlinePayment(String bookingId, String transactionId, Context context){
        String[] user_auth = Util.getUserAuthentication(context);
        String url = String.format("%s/order/payment/cancel/%s", base_url, bookingId);
        Log.d("CANCEL PAYMENT", url);
        try{
            JSONObject data = new JSONObject();
            data.put("transactionId", transactionId);
            data.put("reason", "Transaction canceled by user");
            StartAsyncTaskInParallel(new HttpPostAsyncTask(), url, data.toString(), user_auth[0], user_auth[1]);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void getAdvertisement(){
        String url = String.format("%s/image/advertisement/", base_url);
        Log.d("GET ADVERTISEMENT", url);
        StartAsyncTaskInParallel(new HttpGetAsyncTask(), url);
    }

    public void getAdvertisements(){
        // Unlike getAdvertisement, this reads the adv endpoint filtered by the store-specific
        // category constant.
        String url = String.format("%s/adv/?category=%s", base_url, Constants.STORE_SPECIFIC);
        StartAsyncTaskInParallel(new HttpGetAsyncTask(), url);
    }

    /**
     * Reports one ad impression. Unlike the other POSTs, a missing member id is sent as an empty
     * string, not left out, and display is always true.
     */
    public void advertisementViewed(Context context, String uuid, double duration, boolean isClicked){
        String url = String.format("%s/adv/%s", base_url, uuid);
        String[] user_auth = Util.getUserAuthentication(context);
        String memberId = PreferenceData.getUserMemberId(context);
        try{
            JSONObject data = new JSONObject();
            Log.d("RESTCLIENT AD VIEWED", url);
            if(memberId != null)
                data.put("memberId", memberId);
            else
                data.put("memberId", "");
            data.put("display", true);
            data.put("duration", duration);
            data.put("clicked", isClicked);
            String deviceName;
            // DeviceName may throw, for example when it cannot resolve the model; any exception
            // falls back to Util.getDeviceName so a make is always put in.
            try {
                deviceName = DeviceName.getDeviceName();
            }catch (Exception e){
                e.printStackTrace();
                deviceName = Util.getDeviceName();
            }
            data.put("make", deviceName);
            data.put("deviceId", PreferenceData.getDeviceRegistrationId(context));
            System.out.println("POST DATA");
            System.out.println(data);
            StartAsyncTaskInParallel(new HttpPostAsyncTask(), url, data.toString(), user_auth[0], user_auth[1]);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Reading and sending messages share one URL; GET lists them and sendMessage POSTs a new one.
     */
    public void getMessages(Context context, String bookingId){
        String url = String.format("%s/order/%s/alert", base_url, bookingId);
        Log.d("RESTCLIENT GETBOOKING", url);
        StartAsyncTaskInParallel(new HttpGetAsyncTask(), url);
    }

    public void sendMessage(Context context, String bookingId, String message){
        String url = String.format("%s/order/%s/alert", base_url, bookingId);
        String[] user_auth = Util.getUserAuthentication(context);
        String memberId = PreferenceData.getUserMemberId(context);

        try{
            JSONObject data = new JSONObject();
            data.put("bookingId", bookingId);
            data.put("message", message);
            Log.d("RESTCLIENT GETBOOKING", url);
            if(memberId != null)
                data.put("memberId", memberId);

            System.out.println("POST DATA");
            System.out.println(data);
            StartAsyncTaskInParallel(new HttpPostAsyncTask(), url, data.toString(), user_auth[0], user_auth[1]);
        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    /**
     * The deadline is passed through as the caller's string and is not converted here. updateAlert
     * builds the same body, so any field added here must be added there too.
     */
    public void setAlert(String alertName, final double rate, double amount, double distance, String collectionTime, double centreLatitude, double centreLongitude, String fromCurrency, String toCurrency, boolean ihave, Context context){
        String url = String.format("%s/alert/", base_url);
        String[] user_auth = Util.getUserAuthentication(context);
        String memberId = PreferenceData.getUserMemberId(context);

        try{
            JSONObject data = new JSONObject();
            data.put("name", alertName);
            data.put("rate", rate);
            data.put("amount", amount);
            data.put("distance", distance);
            data.put("deadline", collectionTime);
            data.put("searchLatitude", centreLatitude);
            data.put("searchLongitude", centreLongitude);
            data.put("fromCurrency", fromCurrency);
            data.put("toCurrency", toCurrency);
            data.put("iHave", ihave);
            if(memberId != null)
                data.put("memberId", memberId);
            System.out.println("POST DATA");
            System.out.println(data);
            StartAsyncTaskInParallel(new HttpPostAsyncTask(), url, data.toString(), user_auth[0], user_auth[1]);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Same body as setAlert, but sent with PUT to the edit path, so the listener gets PUT's result
     * shape.
     */
    public void updateAlert(String alertId, String alertName, final double rate, double amount, double distance, String collectionTime, double centreLatitude, double centreLongitude, String fromCurrency, String toCurrency, boolean ihave, Context context){
        String url = String.format("%s/alert/edit/%s", base_url, alertId);
        String[] user_auth = Util.getUserAuthentication(context);
        String memberId = PreferenceData.getUserMemberId(context);

        try{
            JSONObject data = new JSONObject();
            data.put("name", alertName);
            data.put("rate", rate);
            data.put("amount", amount);
            data.put("distance", distance);
            data.put("deadline", collectionTime);
            data.put("searchLatitude", centreLatitude);
            data.put("searchLongitude", centreLongitude);
            data.put("fromCurrency", fromCurrency);
            data.put("toCurrency", toCurrency);
            data.put("iHave", ihave);
            if(memberId != null)
                data.put("memberId", memberId);
            System.out.println("POST DATA");
            System.out.println(data);
            StartAsyncTaskInParallel(new HttpPutAsyncTask(), url, data.toString(), user_auth[0], user_auth[1]);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * HttpDelAsyncTask reports only success and any Location header; no response body reaches the
     * listener.
     */
    public void deleteAlert(String alertId, Context context){
        String url = String.format("%s/alert/delete/%s", base_url, alertId);
        String[] user_auth = Util.getUserAuthentication(context);
        String memberId = PreferenceData.getUserMemberId(context);

        try{
            JSONObject data = new JSONObject();
            if(memberId != null)
                data.put("memberId", memberId);

            System.out.println("POST DATA");
            System.out.println(data);
            StartAsyncTaskInParallel(new HttpDelAsyncTask(), url, data.toString(), user_auth[0], user_auth[1]);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    /**
     * Starts phone verification; verifyOTP then confirms the code, and resendOTP asks for a new
     * one for the same number.
     */
    public void registerPhone(String phoneNo, Context context){
        String url = String.format("%s/order/contact/update", base_url);
        String[] user_auth = Util.getUserAuthentication(context);
        String memberId = PreferenceData.getUserMemberId(context);
        try{
            JSONObject data = new JSONObject();
            if(memberId != null)
                data.put("memberId", memberId);
            data.put("phoneNo", phoneNo);
            System.out.println(data);
            StartAsyncTaskInParallel(new HttpPostAsyncTask(), url, data.toString(), user_auth[0], user_auth[1]);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void verifyOTP(String otp, Context context){
        String url = String.format("%s/order/verify/otp", base_url);
        String[] user_auth = Util.getUserAuthentication(context);
        String memberId = PreferenceData.getUserMemberId(context);
        try{
            JSONObject data = new JSONObject();
            if(memberId != null)
                data.put("memberId", memberId);
            data.put("otp", otp);
            StartAsyncTaskInParallel(new HttpPostAsyncTask(), url, data.toString(), user_auth[0], user_auth[1]);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    /**
     * Both arguments must be non-null: message.length() and the unboxing of isAuthenticated would
     * throw otherwise. An empty message sends no reason key, and the flag picks confirmed or
     * rejected.
     */
    public void authenticateBooking(Boolean isAuthenticated, String bookingId, String message, Context context){
        String url = String.format("%s/order/%s/bookingcollected", base_url, bookingId);
        String[] user_auth = Util.getUserAuthentication(context);
        String memberId = PreferenceData.getUserMemberId(context);
        try{
            JSONObject data = new JSONObject();
            if(memberId != null)
                data.put("memberId", memberId);
            if (message.length()>0)
                data.put("reason", message);

            if (isAuthenticated)
                data.put("status","confirmed");
            else
                data.put("status","rejected");

            StartAsyncTaskInParallel(new HttpPostAsyncTask(), url, data.toString(), user_auth[0], user_auth[1]);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void resendOTP(String phoneNO, Context context){
        String url = String.format("%s/order/resend/otp", base_url);
        String[] user_auth = Util.getUserAuthentication(context);
        String memberId = PreferenceData.getUserMemberId(context);
        try{
            JSONObject data = new JSONObject();
            if(memberId != null)
                data.put("memberId", memberId);
            data.put("phoneNo", phoneNO);
            StartAsyncTaskInParallel(new HttpPostAsyncTask(), url, data.toString(), user_auth[0], user_auth[1]);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * The reason is always sent; memberId only when one is stored.
     */
    public void cancelBooking(Context context, String reason, String bookingId){
        String url = String.format("%s/order/cancel/%s", base_url, bookingId);
        String[] user_auth = Util.getUserAuthentication(context);
        String memberId = PreferenceData.getUserMemberId(context);
        try{
            JSONObject data = new JSONObject();
            data.put("reason", reason);
            if(memberId != null)
                data.put("memberId", memberId);
            Log.i("CANCEL POST DATA", data.toString());
            StartAsyncTaskInParallel(new HttpPostAsyncTask(), url, data.toString(), user_auth[0], user_auth[1]);
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other POSTs, no auth values are passed; the body is built by getUserDetails.
     */
    public void createUserProfile(Context context){
        String url = String.format("%s/profile/", base_url);
        try{
            StartAsyncTaskInParallel(new HttpPostAsyncTask(), url, getUserDetails(context));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the profile body from stored preferences. When no OneSignal id is stored,
     * Util.createOneSignalRegistrationId is called and the id is read again; if it is still null,
     * put drops the key. Exactly one of googleId, twitterId or facebookId is added, by login type,
     * and any other type adds none. A JSONException is logged and the fields put so far are still
     * returned.
     */
    private static String getUserDetails(Context context){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userName", PreferenceData.getLoggedInUserName(context));
            jsonObject.put("firstName", PreferenceData.getLoggedInUserFirstName(context));
            jsonObject.put("lastName", PreferenceData.getLoggedInUserLastName(context));
            jsonObject.put("email", PreferenceData.getLoggedInEmailUser(context));
            jsonObject.put("password", "PASSWORD_PLACEHOLDER");
            if(PreferenceData.getOnesignalUserId(context) == null){
                Util.createOneSignalRegistrationId(context);
            }
            jsonObject.put("oneSignalId", PreferenceData.getOnesignalUserId(context));
            PreferenceData.LoginType loginType = PreferenceData.getLoggedInUserType(context);
            if(loginType == PreferenceData.LoginType.Google){
                jsonObject.put("googleId", PreferenceData.getGooglePlusUserId(context));
            } else if (loginType == PreferenceData.LoginType.Twitter){
                jsonObject.put("twitterId", PreferenceData.getTwitterLoggedInUserId(context));
            } else if (loginType == PreferenceData.LoginType.Facebook){
                jsonObject.put("facebookId", PreferenceData.getFacebookLoggedInUserId(context));
            }
            String memberId = PreferenceData.getUserMemberId(context);
            if(memberId != null){
                jsonObject.put("memberId", memberId);
            }
            jsonObject.put("deviceId", PreferenceData.getDeviceRegistrationId(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println("userProfile array " + jsonObject);
        return jsonObject.toString();
    }

    public void getOutletDetails(String outletId){
        // Same URL as branchDetails(String); both results reach the listener the same way.
        String url = String.format("%s/branch/%s", base_url, outletId);
        Log.d("RESTCLIENT", url);
        StartAsyncTaskInParallel(new HttpGetAsyncTask(), url);
    }

    public void getCurrencies(){
        String url = String.format("%s/currency/list", base_url);
        Log.d("RESTCLIENT", url);
        StartAsyncTaskInParallel(new HttpGetAsyncTask(), url);
    }

    public void getOffers(Context context){
        String url = String.format("%s/offer/%s", base_url, PreferenceData.getUserMemberId(context));
        Log.d("RESTCLIENT", url);
        StartAsyncTaskInParallel(new HttpGetAsyncTask(), url);
    }

    public void getSellRate(String from, String to, String branchId){
        String url = String.format("%s/branch/%s/rate/from/%s/to/%s", base_url, branchId, from, to);
        Log.d("RESTCLIENT", url);
        StartAsyncTaskInParallel(new HttpGetAsyncTask(), url);
    }

    public void getReviewsSummary(String outletId){
        String url = String.format("%s/branch/%s/review/summary", base_url, outletId);
        Log.d("RESTCLIENT", url);
        StartAsyncTaskInParallel(new HttpGetAsyncTask(), url);
    }

    public void isBooked(String outletId, Context context){
        // The member id is the last path segment; with none stored, %s writes the text null there.
        String url = String.format("%s/branch/%s/member/%s", base_url, outletId, PreferenceData.getUserMemberId(context));
        Log.d("RESTCLIENT", url);
        StartAsyncTaskInParallel(new HttpGetAsyncTask(), url);
    }

    /**
     * The caller's JSON is sent as it is, with no auth values and no memberId stripping.
     */
    public void sendComplianceData(Context context, JSONObject data){
        String url = String.format("%s/profile/%s/compliance", base_url, PreferenceData.getUserMemberId(context));
        Log.d("RESTCLIENT", url);
        try {
            StartAsyncTaskInParallel(new HttpPostAsyncTask(), url, data.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Params are URL, file path, member id (may be null), device id and image type. The image is
     * shrunk, re-encoded as JPEG into a temp file, given the source EXIF, then posted as a
     * multipart body with text parts after it. Returns a JSON object whose success is true only
     * when the server answers exactly 200; a path that is not a file sends nothing and returns
     * success false.
     */
    private static String UPLOAD(String... urls){
        JSONObject response = new JSONObject();
        try {
            response.put("success", false);
            File fileToUpload = new File(urls[1]);
            String memberId = urls[2];
            String deviceId = urls[3];
            String image_type = urls[4];
            if(fileToUpload.isFile()) {
                String fileName = fileToUpload.getName();
                HttpURLConnection urlConnection;
                File data = null;
                try {
                    URL url = new URL(urls[0]);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setUseCaches(false);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Connection", "Keep-Alive");
                    urlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
                    urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    // The file name is also sent as a custom binary request header, besides the
                    // filename in the part header.
                    urlConnection.setRequestProperty("binary", fileName);
                    urlConnection.setRequestProperty("X-WSSE",Util.getAuthenticationString());
                    // Opening the output stream starts the request, so every request property must
                    // be set before this line.
                    DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
                    outputStream.writeBytes(twoHyphens + boundary + RestClient.lineEnd);
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"binary\";filename=\"" + fileName + "\"" + lineEnd);
                    outputStream.writeBytes("Content-Type: image/jpeg" + lineEnd);
                    outputStream.writeBytes("Content-Transfer-Encoding: base64" + lineEnd);
                    outputStream.writeBytes(lineEnd);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A bounds-only decode fills outWidth and outHeight without allocating pixels,
                    // which calculateInSampleSize then reads from the same options object.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(urls[1], options);
                    final int width = options.outWidth;
                    final int height = options.outHeight;
                    Log.i("PhotoW:", String.valueOf(width));
                    Log.i("PhotoH:", String.valueOf(height));
                    // Target size 2048 by 1536. A 4000 by 3000 photo is halved once to 2000 by
                    // 1500, where the height is no longer above 1536, giving a scale factor of 2.
                    double given_width = 2048;
                    double given_height = 1536;
                    int scaleFactor = calculateInSampleSize(options, (int) given_width, (int) given_height);
                    Log.i("Scale Factor:", String.valueOf(scaleFactor));
                    // The second decode loads pixels at the chosen sample size; if the file cannot
                    // be decoded, bitmap is null, compress throws, and the outer catch leaves
                    // success false.
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = scaleFactor;
                    options.inPurgeable = true;
                    Bitmap bitmap = BitmapFactory.decodeFile(urls[1], options);

                    // The re-encoded image goes to a temp file at JPEG quality 85;
                    // try-with-resources closes it before EXIF is written into the same file.
                    data = createImageFile();
                    try (FileOutputStream out = new FileOutputStream(data)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                        out.flush();
                    }

                    try{
                        // Re-encoding drops the metadata, so the tags are copied from the source
                        // into the new file, with the size divided by the scale factor (4000 / 2 =
                        // 2000). A failure here is only logged, and the image is uploaded without
                        // the metadata.
                        ExifInterface sourceExif = new ExifInterface(urls[1]);
                        ExifInterface newExif = new ExifInterface(data.getAbsolutePath());
                        copyExif(sourceExif, newExif, width / scaleFactor, height / scaleFactor);
                        Log.i("Exif Copy", "Exif Transfer successful");
                    } catch (Exception e){
                        Log.e("Exif Copy", "Exif Transfer Failed");
                    }

                    // The file is read only after copyExif saved its tags, so the uploaded bytes
                    // include them; the whole image is held in memory at once.
                    outputStream.write(FileUtils.readFileToByteArray(data));
                    outputStream.writeBytes(lineEnd);
                    // The parts after the image are memberId (only when not null), then deviceId
                    // and image_type, each written by addFormData; the closing delimiter follows
                    // the last one.
                    if (memberId != null){
                        addFormData(outputStream, "memberId", memberId);
                    }
                    addFormData(outputStream, "deviceId", deviceId);
                    addFormData(outputStream, "image_type", image_type);
                    outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                    outputStream.flush();
                    outputStream.close();

                    // getResponseCode waits for the server's reply; any status other than 200, 201
                    // included, leaves success false.
                    int serverResponseCode = urlConnection.getResponseCode();
                    if(serverResponseCode == 200){
                        response.put("success", true);
                    }
                    String serverResponseMessage = urlConnection.getResponseMessage();
                    Log.i("UPLOAD FILE", "HTTP Response is : " + serverResponseMessage + ": " + serverResponseCode);
                } catch (Exception ex){
                    ex.printStackTrace();
                } finally {
                    // The temporary JPEG is removed whether or not the upload got through, after
                    // the response code when it was read.
                    if(data != null && data.exists()){
                        data.delete();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return response.toString();
    }

    /**
     * Writes one text part: delimiter, Content-Disposition with the given name, blank line, then
     * value. Write errors are logged and not passed on, so later parts are still attempted.
     */
    private static void addFormData(DataOutputStream outputStream, String name, String value){
        try {
            outputStream.writeBytes(twoHyphens + boundary + RestClient.lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + RestClient.lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(value + RestClient.lineEnd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file in 8 KB chunks into one array; on an IOException it returns null or
     * nothing read, never a partial array.
     */
    public static byte[] convertFileToByteArray(File f)
    {
        byte[] byteArray = null;
        try
        {
            InputStream inputStream = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int bytesRead =0;

            while ((bytesRead = inputStream.read(buffer)) != -1)
            {
                bos.write(buffer, 0, bytesRead);
            }

            byteArray = bos.toByteArray();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return byteArray;
    }

    /**
     * Copies each listed tag only when the source has it, so missing tags stay absent instead of
     * being blanked. The SDK_INT groups limit tags to API levels where ExifInterface defines them.
     * Width and length are always set to the new size, and orientation is kept so viewers rotate
     * the result the same way. saveAttributes writes into the new file and may throw IOException,
     * which UPLOAD catches and logs.
     */
    private static void copyExif(ExifInterface oldExif, ExifInterface newExif, int newWidth, int newHeight) throws IOException {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            if(oldExif.getAttribute(ExifInterface.TAG_F_NUMBER) != null){
                newExif.setAttribute(ExifInterface.TAG_F_NUMBER, oldExif.getAttribute(ExifInterface.TAG_F_NUMBER));
            }
            if(oldExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) != null){
                newExif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, oldExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
            }
            if(oldExif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS) != null){
                newExif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, oldExif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
            }
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
            if(oldExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null ){
                newExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, oldExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
            }
            if(oldExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF) != null){
                newExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, oldExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
            }
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
            if(oldExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) != null){
                newExif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, oldExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
            }
            if(oldExif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) != null){
                newExif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, oldExif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
            }
            if(oldExif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD) != null){
                newExif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, oldExif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));
            }
            if(oldExif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) != null){
                newExif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, "" + oldExif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
            }
        }
        if(oldExif.getAttribute(ExifInterface.TAG_DATETIME) != null){
            newExif.setAttribute(ExifInterface.TAG_DATETIME, oldExif.getAttribute(ExifInterface.TAG_DATETIME));
        }
        if(oldExif.getAttribute(ExifInterface.TAG_FLASH) != null){
            newExif.setAttribute(ExifInterface.TAG_FLASH, oldExif.getAttribute(ExifInterface.TAG_FLASH));
        }
        if(oldExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null){
            newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, oldExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        }
        if(oldExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null){
            newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, oldExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        }
        if(oldExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null){
            newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, oldExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
        }
        if(oldExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) != null){
            newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, oldExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        }
        newExif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(newHeight));
        newExif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(newWidth));
        if(oldExif.getAttribute(ExifInterface.TAG_MAKE) != null){
            newExif.setAttribute(ExifInterface.TAG_MAKE, oldExif.getAttribute(ExifInterface.TAG_MAKE));
        }
        if(oldExif.getAttribute(ExifInterface.TAG_MODEL) != null){
            newExif.setAttribute(ExifInterface.TAG_MODEL, oldExif.getAttribute(ExifInterface.TAG_MODEL));
        }
        if(oldExif.getAttribute(ExifInterface.TAG_ORIENTATION) != null){
            newExif.setAttribute(ExifInterface.TAG_ORIENTATION, oldExif.getAttribute(ExifInterface.TAG_ORIENTATION));
        }
        if(oldExif.getAttribute(ExifInterface.TAG_WHITE_BALANCE) != null){
            newExif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, oldExif.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
        }
        newExif.saveAttributes();
    }
    /**
     * createTempFile adds its own unique digits after the prefix, and the UUID makes collisions
     * between parallel uploads still less likely. The file lands in the external storage root, so
     * that storage must be writable.
     */
    private static File createImageFile () throws IOException {
        // Create an image file name
        String imageFileName = String.format("JPEG_%s", UUID.randomUUID().toString());
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                Environment.getExternalStorageDirectory()      /* directory */
        );
    }

    /**
     * Returns a power of two. The loop stops as soon as either side is at or below its target, so
     * the other side may still be above it: 5000 by 1600 gives 1 because 1600 is only just over
     * 1536, and 8000 by 6000 gives 4 (4000 by 3000, then 2000 by 1500).
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // Halve both sides while both still exceed the requested size
        while (height > reqHeight && width > reqWidth) {
            height /= 2;
            width /= 2;
            inSampleSize *= 2;
        }

        return inSampleSize;
    }


    /**
     * params[0] is the URL and params[1] the JSON body; there must be at least two, since
     * params[1] is read before the try. A 2xx reply with a non-empty body is returned as the raw
     * body. A 2xx with an empty body gives status_code, success true and any Location or Type
     * header under lowercase keys. Other statuses give success false. An exception gives success
     * false, with status_code only if it was already read.
     */
    private static String POST(String... params) throws JSONException{
        String responseBody;
        Log.d("Fetch URL", params[0]);
        Log.d("Fetch URL", params[1]);
        JSONObject responseJson = new JSONObject();
        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost request = new HttpPost(params[0]);
            StringEntity data = new StringEntity(params[1]);
            request.setEntity(data);
            request.setHeader("Content-Type", "application/json");
            request.setHeader("X-WSSE", Util.getAuthenticationString());
            HttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            responseJson.put("status_code", statusCode);
            if (statusCode >= 200 && statusCode < 300) {
                try {
                    InputStream is;
                    is = response.getEntity().getContent();
                    if (is != null) {
                        responseBody = convertInputStreamToString(is);
                        if(responseBody.length() > 0)
                            return responseBody;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                responseJson.put("success", true);
                for (Header header : response.getAllHeaders()) {
                    // Header names are compared case-sensitively, so a server sending location in
                    // lowercase is not copied.
                    if(header.getName().equals("Location") || header.getName().equals("Type")){
                        responseJson.put(header.getName().toLowerCase(), header.getValue());
                    }
                    Log.i("RESPONSE-HEADERS", String.format("Key : %s ,Value : %s",
                            header.getName(),header.getValue()));
                }
            }
            else {
                responseJson.put("success", false);
            }
            Log.d("Final", String.format("%d", statusCode));
        } catch (Exception e) {
            e.printStackTrace();
            // This put can itself throw JSONException, which leaves the method and makes
            // HttpPostAsyncTask return null.
            responseJson.put("success", false);
        }
        return responseJson.toString();
    }

    /**
     * Same result rules as POST, except no status_code is added and only Location is copied. An
     * IOException or JSONException leaves the object empty, with no success key at all.
     */
    private static String PUT(String... urls){
        Log.d("Fetch URL", urls[0]);
        JSONObject response = new JSONObject();
        try {
            HttpClient client = new DefaultHttpClient();
            HttpPut request = new HttpPut(urls[0]);
            StringEntity data = new StringEntity(urls[1]);
            request.setEntity(data);
            request.setHeader("X-WSSE", Util.getAuthenticationString());
            request.setHeader("Content-Type", "application/json");
            HttpResponse resp = client.execute(request);
            int statusCode = resp.getStatusLine().getStatusCode();
            if (statusCode >= 200 && statusCode < 300 ){

                String result = null;
                try {
                    InputStream is;
                    is = resp.getEntity().getContent();
                    if (is != null) {
                        result = convertInputStreamToString(is);
                        Log.d("Result", result);
                        if(result.length() > 0)
                            return result;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                response.put("success", true);
                for (Header header : resp.getAllHeaders()) {
                    if(header.getName().equals("Location")){
                        response.put("location", header.getValue());
                    }
                    Log.i("RESPONSE-HEADERS", String.format("Key : %s ,Value : %s",
                            header.getName(),header.getValue()));
                }
            }
            else {
                response.put("success", false);
            }
            Log.d("Final", String.format("%d", statusCode));
        } catch (IOException | JSONException e) {
            e.printStackTrace();

        }
        return response.toString();
    }

    /**
     * No body is sent and the reply body is never read; the result only reports whether the status
     * was 2xx and any Location header. On an IOException it is an empty object.
     */
    private static String DELETE(String... urls){
        Log.d("Fetch URL", urls[0]);
        JSONObject response = new JSONObject();
        try {

            HttpClient client = new DefaultHttpClient();
            HttpDelete request = new HttpDelete(urls[0]);
            request.setHeader("X-WSSE", Util.getAuthenticationString());
            request.setHeader("Content-Type", "application/json");
            HttpResponse resp = client.execute(request);
            int statusCode = resp.getStatusLine().getStatusCode();

            if (statusCode >= 200 && statusCode < 300 ){
                response.put("success", true);
                for (Header header : resp.getAllHeaders()) {
                    if(header.getName().equals("Location")){
                        response.put("location", header.getValue());
                    }
                    Log.i("RESPONSE-HEADERS", String.format("Key : %s ,Value : %s",
                            header.getName(),header.getValue()));
                }
            }
            else {
                response.put("success", false);
            }
            Log.d("Final", String.format("%d", statusCode));
        } catch (IOException | JSONException e) {
            e.printStackTrace();

        }
        return response.toString();
    }


    /**
     * The thread pool executor runs tasks side by side instead of one after another, so replies
     * from one client can reach the listener in any order. An AsyncTask instance can run only
     * once, which is why every caller builds a new task. The cast passes the array as the varargs
     * itself, not as a single element.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void StartAsyncTaskInParallel(AsyncTask task, String... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) params);
    }

    private class HttpPutAsyncTask extends AsyncTask<String, Void, String>{
        protected String doInBackground(String... urls){
            return PUT(urls);
        }

        /**
         * Runs on the main thread. Text starting with { or [ is parsed and passed on, other text
         * is reported as success true, and a parse failure as success false. A null result makes
         * no callback.
         */
        protected void onPostExecute(String result){
            if(result != null) {
                try {
                    if(result.startsWith("{")){
                        listener.onResult(code, new JSONObject(result));
                    }
                    else if(result.startsWith("[")){
                        listener.onResult(code, new JSONArray(result));
                    }
                    else {
                        JSONObject jsonResult = new JSONObject();
                        jsonResult.put("success", true);
                        listener.onResult(code, jsonResult);
                    }
                }catch (Exception e){
                    // If the listener itself throws during the first call, it is called again here
                    // with success false.
                    try {
                        JSONObject jsonResult = new JSONObject();
                        jsonResult.put("success", false);
                        listener.onResult(code, jsonResult);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                }
            }
        }
    }

    private class HttpDelAsyncTask extends  AsyncTask<String, Void, String>{
        protected String doInBackground(String... urls){
            return DELETE(urls);
        }

        /**
         * Same mapping as the PUT task; since DELETE always returns a JSON object, in practice
         * only the first branch is taken.
         */
        protected void onPostExecute(String result){
            if(result != null) {
                try {
                    if(result.startsWith("{")){
                        listener.onResult(code, new JSONObject(result));
                    }
                    else if(result.startsWith("[")){
                        listener.onResult(code, new JSONArray(result));
                    }
                    else {
                        JSONObject jsonResult = new JSONObject();
                        jsonResult.put("success", true);
                        listener.onResult(code, jsonResult);
                    }
                }catch (Exception e){
                    try {
                        JSONObject jsonResult = new JSONObject();
                        jsonResult.put("success", false);
                        listener.onResult(code, jsonResult);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                }
            }
        }
    }

    private class HttpFileUploadAsyncTask extends AsyncTask<String, Void, String>{
        protected String doInBackground(String... urls){
            Log.d("In_upload", String.valueOf(urls[0]));
            return UPLOAD(urls);
        }

        /**
         * UPLOAD always returns a JSON object, so the listener gets it parsed with its success
         * flag.
         */
        protected void onPostExecute(String result){
            if(result != null) {
                try {
                    if(result.startsWith("{")){
                        listener.onResult(code, new JSONObject(result));
                    }
                    else if(result.startsWith("[")){
                        listener.onResult(code, new JSONArray(result));
                    }
                    else {
                        JSONObject jsonResult = new JSONObject();
                        jsonResult.put("success", true);
                        listener.onResult(code, jsonResult);
                    }
                }catch (Exception e){
                    try {
                        JSONObject jsonResult = new JSONObject();
                        jsonResult.put("success", false);
                        listener.onResult(code, jsonResult);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                }
            }
        }
    }

    private class HttpPostAsyncTask extends AsyncTask<String, Void, String>{
        /**
         * A null return, which comes only from POST throwing JSONException, makes onPostExecute
         * skip the callback entirely.
         */
        protected String doInBackground(String... urls){
            try {
                return POST(urls);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(String result){
            if(result != null) {
                try {
                    if(result.startsWith("{")){
                        System.out.println(result);
                        listener.onResult(code, new JSONObject(result));
                    }
                    else if(result.startsWith("[")){
                        listener.onResult(code, new JSONArray(result));
                    }
                    else {
                        JSONObject jsonResult = new JSONObject();
                        jsonResult.put("success", true);
                        listener.onResult(code, jsonResult);
                    }
                }catch (Exception e){
                    try {
                        JSONObject jsonResult = new JSONObject();
                        jsonResult.put("success", false);
                        listener.onResult(code, jsonResult);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks the time server with a 30000 ms timeout and hands back SntpClient's offset; null on
     * failure means no callback.
     */
    private class SynchronizeClock extends AsyncTask<String, Void, Long>{
        protected Long doInBackground(String... servers){
            return sync(servers[0]);
        }

        private Long sync(String server){
            try {
                SntpClient sntpClient = new SntpClient();
                if (sntpClient.requestTime(server, 30000)) {
                    return sntpClient.getOffset();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Long offset){
            if(offset != null){
                JSONObject result = new JSONObject();
                try {
                    result.put("offset", offset);
                    listener.onResult(code, result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * Unlike the other tasks, a null result or a body that is not JSON is reported as success
     * false, so each GET ends in a callback unless the listener throws on that failure call too.
     */
    private class HttpGetAsyncTask extends AsyncTask<String, Void, String>{
        protected String doInBackground(String... urls){
            return GET(urls);
        }

        protected void onPostExecute(String result){
            try {
                if (result != null) {
                    if(result.startsWith("{")){
                        listener.onResult(code, new JSONObject(result));
                    }
                    else if(result.startsWith("[")){
                        listener.onResult(code, new JSONArray(result));
                    }
                    else {
                        JSONObject jsonResult = new JSONObject();
                        jsonResult.put("success", false);
                        listener.onResult(code, jsonResult);
                    }
                } else {
                    JSONObject jsonResult = new JSONObject();
                    jsonResult.put("success", false);
                    listener.onResult(code, jsonResult);
                }
            }catch (Exception e){
                try {
                    JSONObject jsonResult = new JSONObject();
                    jsonResult.put("success", false);
                    listener.onResult(code, jsonResult);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
        }
    }
}
