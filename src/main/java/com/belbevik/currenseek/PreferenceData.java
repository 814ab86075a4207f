/*
 * Stores and reads the app's settings and signed-in user profile as key/value pairs in the
 * context's default shared preferences. Each setter opens an editor, puts one or more values and
 * calls apply, so the next getter sees the new value at once while the disk write runs in the
 * background. Each getter supplies a fallback that is returned when the key was never written or
 * has been removed. The sign-in setters write a LoginType ordinal plus profile fields under keys
 * shared by all providers, clearLoggedInDetails removes most of those keys on sign-out, and
 * getLoggedInUserType maps the stored ordinal back to a LoginType.
 */
package com.belbevik.currenseek;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.User;
import twitter4j.auth.AccessToken;

public class PreferenceData {
    /**
     * Keys for three independent radius floats; their getters fall back to 1 for default, 3 for
     * max and 0.1 for min when nothing is stored.
     */
    private static final String PREF_DEFAULT_SEARCH_RADIUS = "default_search_radius";
	private static final String PREF_MAX_SEARCH_RADIUS = "max_search_radius";
	private static final String PREF_MIN_SEARCH_RADIUS = "min_search_radius";
    /**
     * Push and device identifiers; clearLoggedInDetails removes the push user id but leaves the
     * registration id in place.
     */
    private static final String PREF_ONESIGNAL_USERID = "onesignal_user_id";
    private static final String PREF_DEVICE_REGISTRATION_ID = "device_registration_id";
    private static final String PREF_AD_CURRENT_INDEX = "ad_current_index";
    private static final String PREF_ADVERTISEMENTS = "advertisements";
    private static final String PREF_COMPLIANCE_DATA = "compliance_data";
    /**
     * Signed-in flag and LoginType ordinal; sign-out writes false to the flag and removes the
     * type, so the type getter falls back to its default.
     */
    private static final String PREF_USER_LOGGED_IN_STATUS = "logged_in_status";
    private static final String PREF_USER_LOGGED_IN_TYPE = "logged_in_type";
	private static final String PREF_KEY_GOOGLE_PHOTO_URL = "google_photo_url";
	private static final String PREF_KEY_GOOGLE_USER_ID = "google_user_id";
	private static final String PREF_USER_MEMBER_ID = "user_member_id";
	private static final String PREF_WARNING_DONT_SHOW = "warning_dont_show";
	/**
	 * Driving distance is stored as an int and walking distance as a float; reading either key
	 * through a getter of the other type would throw ClassCastException.
	 */
	private static final String PREF_DRIVING_DISTANCE = "driving_dist";
	private static final String PREF_WALKING_DISTANCE = "walking_dist";
    private static final String PREF_OFFER_GUID = "offer_guid";
    private static final String PREF_TRAVEL_CURRENCY = "travel_currency";
    private static final String PREF_USER_IMAGE_PATH = "user_image_path";
    /**
     * Last location string written by setCurrentLocation and read by getUserLocation; sign-out
     * does not clear it.
     */
    private static String USER_CURRENT_LOCATION = "user_current_location";
    private static String USER_IMAGE_URL = "user_image_url";
    private static final String PREF_LOGGED_IN_USER_EMAIL = "logged_in_email";
    private static final String PREF_FACEBOOK_USER_ID = "facebook_user_id";
    /**
     * Twitter token, secret and numeric user id; getTwitterAccessToken builds a token only when
     * all three are present.
     */
    private static final String PREF_KEY_TWITTER_OAUTH_TOKEN = "twitter_oauth_token";
    private static final String PREF_KEY_TWITTER_USER_ID = "twitter_user_id";
    private static final String PREF_KEY_TWITTER_OAUTH_SECRET = "twitter_oauth_token_secret";
    private static final String PREF_LOGGED_IN_USER_NAME = "logged_in_user_name";
    private static final String PREF_LOGGED_IN_USER_FIRST_NAME = "logged_in_user_first_name";
    private static final String PREF_LOGGED_IN_USER_LAST_NAME = "logged_in_user_last_name";
    private static final String PREF_AD_URL = "ad_url";
    private static final String PREF_USER_BASED_SHARE_URL = "user_branch_io_url";
    /**
     * Both fetch-time keys hold longs, and their getters return 0 when nothing was ever stored.
     */
    private static final String PREF_LAST_FETCH_TIME = "last_fetch";
    private static final String PREF_LAST_FETCHED_AD_TIME = "last_fetch_ad_time";
    private static final String PREF_FETCHED_CURRENCIES = "fetched_currencies";
    private static final String PREF_USER_ENTERED_EMAIL = "user_entered_email";
	private static final String PREF_PHONE_NUMBER = "phone_number";
	private static final String PREF_COUNTRY_CODE = "country_code";
	private static final String PREF_PHONE_VERIFIED = "phone_verified";
	/**
	 * Collector id and name are always written together by setPrefCollector.
	 */
	private static final String PREF_COLLECTOR_ID = "pref_collector_id";
	private static final String PREF_COLLECTOR_NAME = "pref_collector_name";

	/**
     * @param ctx the context which holds our share preferences
     * @return  the default share preferences of the given context
     */
    private static SharedPreferences getSharedPreferences(Context ctx) {
        // Every accessor goes through this, so all keys live in one preferences store and must
        // stay distinct; reusing a key name with a different value type would make the typed
        // getters throw.
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static void setPrefAdCurrentIndex(Context ctx, int value) {
        final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putInt(PREF_AD_CURRENT_INDEX, value);
        System.out.println("PREF");
        System.out.println(value);
        edit.apply();
    }

    /**
     * Returns 0 when no index has been stored.
     */
    public static int getPrefAdCurrentIndex(Context ctx) {
        return getSharedPreferences(ctx).getInt(PREF_AD_CURRENT_INDEX, 0);
    }

    public static void setPrefAdvertisements(Context ctx, String value) {
        final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putString(PREF_ADVERTISEMENTS, value);
        edit.apply();
    }

    /**
     * Raw advertisement string as the caller stored it; returns "" when unset.
     */
    public static String getPrefAdvertisements(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_ADVERTISEMENTS, "");
    }

	public static void setPrefComplianceData(Context ctx, String value) {
		final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
		edit.putString(PREF_COMPLIANCE_DATA, value);
		edit.apply();
	}

	/**
	 * Returns "" when unset, including after clearLoggedInDetails removes this key.
	 */
	public static String getPrefComplianceData(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_COMPLIANCE_DATA, "");
	}

	public static void setPrefMinSearchRadius(Context ctx, float value) {
        final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putFloat(PREF_MIN_SEARCH_RADIUS, value);
        edit.apply();
    }

    /**
     * Returns 0.1 when unset; min, max and default radius are stored separately, so nothing here
     * enforces min <= default <= max.
     */
    public static float getPrefMinSearchRadius(Context ctx) {
        return getSharedPreferences(ctx).getFloat(PREF_MIN_SEARCH_RADIUS, 0.1f);
    }

    public static void setPrefMaxSearchRadius(Context ctx, float value) {
        final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putFloat(PREF_MAX_SEARCH_RADIUS, value);
        edit.apply();
    }

    public static float getPrefMaxSearchRadius(Context ctx) {
        return getSharedPreferences(ctx).getFloat(PREF_MAX_SEARCH_RADIUS, 3f);
    }

	public static void setPrefDefaultSearchRadius(Context ctx, float value) {
		final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
		edit.putFloat(PREF_DEFAULT_SEARCH_RADIUS, value);
		edit.apply();
	}

	public static float getPrefDefaultSearchRadius(Context ctx) {
		return getSharedPreferences(ctx).getFloat(PREF_DEFAULT_SEARCH_RADIUS, 1f);
	}

	public static void setPrefUserEnteredEmail(Context ctx, String value) {
        final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putString(PREF_USER_ENTERED_EMAIL, value);
        edit.apply();
    }

    public static String getPrefUserEnteredEmail(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_USER_ENTERED_EMAIL, "");
    }

    public static void setLastFetchedCurrencyTime(Context ctx, long value) {
        final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putLong(PREF_LAST_FETCH_TIME, value);
        edit.apply();
    }

    /**
     * Returns 0 when never stored; the time unit is whatever the caller passed to the setter.
     */
    public static long getLastFetchedCurrencyTime(Context ctx) {
        return getSharedPreferences(ctx).getLong(PREF_LAST_FETCH_TIME, 0);
    }

    public static void setPrefAdUrl(Context ctx, String value) {
        final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putString(PREF_AD_URL, value);
        edit.apply();
    }

    public static String getPrefAdUrl(Context ctx) {
        // Unlike most string getters here this returns null, not "", when unset, so callers must
        // check for null.
        return getSharedPreferences(ctx).getString(PREF_AD_URL, null);
    }

    public static void setPrefLastFetchedAdTime(Context ctx, long value) {
        final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putLong(PREF_LAST_FETCHED_AD_TIME, value);
        edit.apply();
    }

    public static long getPrefLastFetchedAdTime(Context ctx) {
        return getSharedPreferences(ctx).getLong(PREF_LAST_FETCHED_AD_TIME, 0);
    }

    public static void setPrefFetchedCurrencies(Context ctx, String value) {
        final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putString(PREF_FETCHED_CURRENCIES, value);
        edit.apply();
    }

    /**
     * Returns null when no currencies have been stored.
     */
    public static String getPrefFetchedCurrencies(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_FETCHED_CURRENCIES, null);
    }

    public static void setLoggedInUserEmail(Context ctx, String email) {
        final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putString(PREF_LOGGED_IN_USER_EMAIL, email);
        edit.apply();
    }

    /**
     * The same key is also written by the Facebook, Google and Twitter setters; for Twitter it
     * holds the screen name rather than an address.
     */
    public static String getLoggedInEmailUser(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_LOGGED_IN_USER_EMAIL, "");
    }

    public static void setPrefUserImagePath(Context ctx, String imagePath) {
        final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putString(PREF_USER_IMAGE_PATH, imagePath);
        edit.apply();
    }

    public static String getPrefUserImagePath(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_USER_IMAGE_PATH, "");
    }

    public static void setPrefPhoneVerified(Context ctx, boolean verified) {
        final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putBoolean(PREF_PHONE_VERIFIED, verified);
        edit.apply();
    }

    /**
     * Returns false until a verification result is stored.
     */
    public static boolean getPrefPhoneVerified(Context ctx) {
        return getSharedPreferences(ctx).getBoolean(PREF_PHONE_VERIFIED, false);
    }

	public static void setPrefCountryCode(Context ctx, String countryCode) {
		final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
		edit.putString(PREF_COUNTRY_CODE, countryCode);
		edit.apply();
	}

	public static void setPrefPhoneNumber(Context ctx, String phoneNumber) {
		final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
		edit.putString(PREF_PHONE_NUMBER, phoneNumber);
		edit.apply();
	}

	/**
	 * Falls back to "+60" when unset, which is also what callers get right after
	 * clearLoggedInDetails removes the key.
	 */
	public static String getPrefCountryCode(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_COUNTRY_CODE, "+60");
	}

	public static String getPrefPhoneNumber(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_PHONE_NUMBER, "");
	}

	public static void setPrefWarningDontShow(Context ctx, boolean value) {
		final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
		edit.putBoolean(PREF_WARNING_DONT_SHOW, value);
		edit.apply();
	}

	/**
	 * Returns false until the user opts out.
	 */
	public static boolean getPrefWarningDontShow(Context ctx) {
		return getSharedPreferences(ctx).getBoolean(PREF_WARNING_DONT_SHOW, false);
	}

    public static void setTravelCurrency(Context ctx, String value) {
        final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putString(PREF_TRAVEL_CURRENCY, value);
        edit.apply();
    }

    public static void setCurrentLocation(Context ctx, String value) {
        final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putString(USER_CURRENT_LOCATION, value);
        edit.apply();
    }

    public static void setUserImageUrl(Context ctx, String value) {
        final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putString(USER_IMAGE_URL, value);
        edit.apply();
    }

    public static String getUserImageUrl(Context ctx) {
        return getSharedPreferences(ctx).getString(USER_IMAGE_URL, "");
    }

    public static String getUserLocation(Context ctx) {
        return getSharedPreferences(ctx).getString(USER_CURRENT_LOCATION, "");
    }

    /**
     * Returns "USD" when no travel currency has been chosen.
     */
    public static String getTravelCurrency(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_TRAVEL_CURRENCY, "USD");
    }

	public static void setWalkingDistance(Context ctx, float value) {
		final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
		edit.putFloat(PREF_WALKING_DISTANCE, value);
		edit.apply();
	}

	/**
	 * Returns 1 when unset.
	 */
	public static float getWalkingDistance(Context ctx) {
		return getSharedPreferences(ctx).getFloat(PREF_WALKING_DISTANCE, 1f);
	}

	public static void setDrivingDistance(Context ctx, int value) {
		final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
		edit.putInt(PREF_DRIVING_DISTANCE, value);
		edit.apply();
	}

	/**
	 * Reads the int written by setDrivingDistance, 5 when unset, and boxes it to Integer.
	 */
	public static Integer getDrivingDistance(Context ctx) {
		return getSharedPreferences(ctx).getInt(PREF_DRIVING_DISTANCE, 5);
	}

	/**
	 * Returns null when unset or after sign-out removes the member id.
	 */
	public static String getUserMemberId(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_USER_MEMBER_ID, null);
	}

	public static void setUserMemberId(Context ctx, String value) {
		final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
		edit.putString(PREF_USER_MEMBER_ID, value);
		edit.apply();
	}

    public static String getUserBasedShareURL(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_USER_BASED_SHARE_URL, null);
    }

    /**
     * The share URL is removed both by clearLoggedInDetails and by clearUserReferralUrl.
     */
    public static void settUserBasedShareURL(Context ctx, String value) {
        final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putString(PREF_USER_BASED_SHARE_URL, value);
        edit.apply();
    }

    public static void setUserLoggedInStatus(Context ctx, boolean value) {
        final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putBoolean(PREF_USER_LOGGED_IN_STATUS, value);
        edit.apply();
    }

    /**
     * Returns false when unset; this flag is independent of the stored login type.
     */
    public static boolean getUserLoggedInStatus(Context ctx){
        return getSharedPreferences(ctx).getBoolean(PREF_USER_LOGGED_IN_STATUS, false);
    }

    /**
     * Batches every removal into one editor so a single apply takes them together; the status is
     * written false rather than removed. Provider credentials, profile names, email, member id,
     * share URL, push id, photo, compliance data and phone details are dropped, while the Twitter
     * user id, device registration id, location and search settings stay. After this,
     * getTwitterAccessToken returns null because token and secret are gone, and
     * getLoggedInUserType falls back to its default.
     */
    public static void clearLoggedInDetails(Context ctx) {
        final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putBoolean(PREF_USER_LOGGED_IN_STATUS, false);
        edit.remove(PREF_USER_LOGGED_IN_TYPE);
        edit.remove(PREF_FACEBOOK_USER_ID);
        edit.remove(PREF_LOGGED_IN_USER_NAME);
        edit.remove(PREF_LOGGED_IN_USER_EMAIL);
        edit.remove(PREF_KEY_TWITTER_OAUTH_TOKEN);
        edit.remove(PREF_KEY_TWITTER_OAUTH_SECRET);
        edit.remove(PREF_KEY_GOOGLE_USER_ID);
        edit.remove(PREF_KEY_GOOGLE_PHOTO_URL);
        edit.remove(PREF_USER_MEMBER_ID);
        edit.remove(PREF_LOGGED_IN_USER_LAST_NAME);
        edit.remove(PREF_LOGGED_IN_USER_FIRST_NAME);
        edit.remove(PREF_USER_BASED_SHARE_URL);
        edit.remove(PREF_ONESIGNAL_USERID);
        edit.remove(PREF_USER_IMAGE_PATH);
		edit.remove(PREF_COMPLIANCE_DATA);
		edit.remove(PREF_COUNTRY_CODE);
		edit.remove(PREF_PHONE_NUMBER);
        edit.apply();
    }

    /**
     * Stores the enum position, so Google is 0, Facebook 1 and Twitter 2; reordering or inserting
     * constants changes the meaning of values already saved on devices.
     */
    public static void setLoggedInUserType(Context ctx, LoginType value) {
        final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putInt(PREF_USER_LOGGED_IN_TYPE, value.ordinal());
        edit.apply();
    }

    /**
     * With nothing stored the default 1 maps to Facebook; a stored number outside 0 to 2 would
     * throw ArrayIndexOutOfBoundsException from the array index.
     */
    public static LoginType getLoggedInUserType(Context ctx) {
        int type = getSharedPreferences(ctx).getInt(PREF_USER_LOGGED_IN_TYPE, 1);
        return LoginType.values()[type];
    }
    
    /**
     * Removes only the share URL, leaving the rest of the sign-in data.
     */
    public static void clearUserReferralUrl(Context ctx) {
    	final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.remove(PREF_USER_BASED_SHARE_URL);
        edit.apply();
    }

    public static void setFacebookLoggedInUser(Context ctx, JSONObject object) {

        final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        // The login type is put first but nothing is written until apply, so a failure below
        // leaves the stored profile untouched.
        try {
            edit.putInt(PREF_USER_LOGGED_IN_TYPE, LoginType.Facebook.ordinal());
            // JSONObject.getString throws JSONException when a key is absent, so a response
            // missing any of these five fields skips apply and the whole batch is discarded.
            edit.putString(PREF_LOGGED_IN_USER_EMAIL, object.getString("email"));
            edit.putString(PREF_FACEBOOK_USER_ID, object.getString("id"));
            edit.putString(PREF_LOGGED_IN_USER_NAME, object.getString("name"));
            edit.putString(PREF_LOGGED_IN_USER_FIRST_NAME, object.getString("first_name"));
            edit.putString(PREF_LOGGED_IN_USER_LAST_NAME, object.getString("last_name"));
            edit.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when unset, while the Twitter and Google id getters return null.
     */
    public static String getFacebookLoggedInUserId(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_FACEBOOK_USER_ID, "");
    }

    public static String getTwitterLoggedInUserId(Context context) {
        return getSharedPreferences(context).getString(PREF_KEY_TWITTER_USER_ID, null);
    }

    public static String getGooglePlusUserId(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_KEY_GOOGLE_USER_ID, null);
    }

    public static String getLoggedInUserName(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_LOGGED_IN_USER_NAME, null);
    }

    public static String getLoggedInUserFirstName(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_LOGGED_IN_USER_FIRST_NAME, null);
    }

    public static String getLoggedInUserLastName(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_LOGGED_IN_USER_LAST_NAME, null);
    }

    public static void setOnesignalUserId(Context ctx, String userId) {
        final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putString(PREF_ONESIGNAL_USERID, userId);
        edit.apply();
    }

    public static String getOnesignalUserId(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_ONESIGNAL_USERID, null);
    }

    public static void setDeviceRegistrationId(Context ctx, String registrationId) {
        final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putString(PREF_DEVICE_REGISTRATION_ID, registrationId);
        edit.apply();
    }

    public static String getDeviceRegistrationId(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_DEVICE_REGISTRATION_ID, null);
    }

    public static void setOfferGuid(Context ctx, String offerGuid) {
        final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putString(PREF_OFFER_GUID, offerGuid);
        edit.apply();
    }

    public static String getOfferGuid(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_OFFER_GUID, null);
    }

    /**
     * Records a Twitter sign-in: the screen name is stored as both email and first name, the last
     * name is the fixed "N.A", and the numeric id is saved as a decimal string, e.g. 12345 becomes
     * "12345", so getTwitterAccessToken can parse it back.
     */
    public static void setTwitterLoggedInUser(Context ctx, User user, AccessToken accessToken) {
        final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putInt(PREF_USER_LOGGED_IN_TYPE, LoginType.Twitter.ordinal());
        edit.putString(PREF_KEY_TWITTER_OAUTH_TOKEN, accessToken.getToken());
        edit.putString(PREF_KEY_TWITTER_OAUTH_SECRET, accessToken.getTokenSecret());
        edit.putString(PREF_LOGGED_IN_USER_NAME, user.getName());
        edit.putString(PREF_LOGGED_IN_USER_EMAIL, user.getScreenName());
        edit.putString(PREF_LOGGED_IN_USER_FIRST_NAME, user.getScreenName());
        edit.putString(PREF_LOGGED_IN_USER_LAST_NAME, "N.A");
        edit.putString(PREF_KEY_TWITTER_USER_ID, String.valueOf(user.getId()));
        edit.apply();
    }

    /**
     * Saves the same credentials, name and id as setTwitterLoggedInUser but leaves the login type,
     * email, first and last name as they were.
     */
    public static void setTwitterUser(Context ctx, User user, AccessToken accessToken) {
        final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putString(PREF_KEY_TWITTER_OAUTH_TOKEN, accessToken.getToken());
        edit.putString(PREF_KEY_TWITTER_OAUTH_SECRET, accessToken.getTokenSecret());
        edit.putString(PREF_LOGGED_IN_USER_NAME, user.getName());
        edit.putString(PREF_KEY_TWITTER_USER_ID, String.valueOf(user.getId()));
        edit.apply();
    }

    /**
     * Rebuilds the token from three string keys and returns null if any is missing; Long.valueOf
     * parses the id saved by the Twitter setters.
     */
    public static AccessToken getTwitterAccessToken(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        AccessToken token = null;

        String tokenString = sharedPreferences.getString(PREF_KEY_TWITTER_OAUTH_TOKEN, null);
        String secretString = sharedPreferences.getString(PREF_KEY_TWITTER_OAUTH_SECRET, null);
        String userIdString = sharedPreferences.getString(PREF_KEY_TWITTER_USER_ID, null);

        if (tokenString != null && secretString != null && userIdString != null)
            token = new AccessToken(tokenString, secretString, Long.valueOf(userIdString));

        return token;
    }

    /**
     * Records a Google sign-in; the account getters may return null, and putString with a null
     * value removes that key instead of storing it.
     */
    public static void setGoogleLoggedInUser(Context ctx, GoogleSignInAccount account) {
        final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putInt(PREF_USER_LOGGED_IN_TYPE, LoginType.Google.ordinal());
        edit.putString(PREF_LOGGED_IN_USER_EMAIL, account.getEmail());
        edit.putString(PREF_LOGGED_IN_USER_NAME, account.getDisplayName());
        edit.putString(PREF_LOGGED_IN_USER_FIRST_NAME, account.getGivenName());
        edit.putString(PREF_LOGGED_IN_USER_LAST_NAME, account.getFamilyName());
        edit.putString(PREF_KEY_GOOGLE_USER_ID, account.getId());

		// A URL ending in "?sz=50" becomes "?sz=300", and other URLs are stored unchanged; when
		// the account has no photo the key is not touched, so a previously stored photo URL stays
		// until sign-out.
		String photoUrl = (account.getPhotoUrl() != null) ? account.getPhotoUrl().toString() : null;
		if (photoUrl != null) {
			Log.i("Before replace", photoUrl);
			photoUrl = photoUrl.replace("?sz=50", "?sz=300");
			Log.i("Setting imsge", photoUrl);
			edit.putString(PREF_KEY_GOOGLE_PHOTO_URL, photoUrl);
		}

        edit.apply();
    }

    public static String getGoogleProfilePictureUrl(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_KEY_GOOGLE_PHOTO_URL, null);
    }

	/**
	 * Writes id and name in one apply so the two stay paired.
	 */
	public static void setPrefCollector(Context ctx, String collectorId, String collectorName) {
		final SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
		edit.putString(PREF_COLLECTOR_ID, collectorId);
		edit.putString(PREF_COLLECTOR_NAME, collectorName);
		edit.apply();
	}

	public static String getPrefCollectorID(Context ctx) {
		// Both collector getters return "" when unset.
		return getSharedPreferences(ctx).getString(PREF_COLLECTOR_ID, "");
	}

	public static String getPrefCollectorName(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_COLLECTOR_NAME, "");
	}

	/**
	 * Only constant order matters for storage, since values are saved by ordinal and read back by
	 * index.
	 */
	public enum LoginType {
        Google ,
        Facebook,
        Twitter,
    }
}
