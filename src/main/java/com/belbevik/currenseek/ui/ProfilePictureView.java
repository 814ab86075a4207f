package com.belbevik.currenseek.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belbevik.currenseek.PreferenceData;
import com.belbevik.currenseek.R;
import com.squareup.picasso.Picasso;

/**
 * Shows a user's picture, with the no_image placeholder while it loads, when it fails and when
 * there is none. A picture URL is loaded as given. For a Facebook, Twitter or Google id the
 * picture is known only when the id is the signed-in user's, from what sign-in stored; any other
 * id shows the placeholder.
 */
public class ProfilePictureView extends ImageView {

    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.no_image);
    }

    /**
     * A null, empty or "null" URL shows the placeholder.
     */
    public void setImageUrl(String url) {
        if (url == null || url.trim().length() == 0 || url.equalsIgnoreCase("null")) {
            clearImage();
        } else {
            Picasso.with(getContext()).load(url).placeholder(R.drawable.no_image).error(R.drawable.no_image).into(this);
        }
    }

    /**
     * Facebook id.
     */
    public void setProfileId(String facebookId) {
        Context context = getContext();
        setImageUrl(ownId(facebookId, PreferenceData.LoginType.Facebook, PreferenceData.getFacebookLoggedInUserId(context))
                ? PreferenceData.getUserImageUrl(context) : null);
    }

    public void setTwitterId(long twitterId) {
        Context context = getContext();
        setImageUrl(ownId(String.valueOf(twitterId), PreferenceData.LoginType.Twitter, PreferenceData.getTwitterLoggedInUserId(context))
                ? PreferenceData.getUserImageUrl(context) : null);
    }

    public void setGoogleId(String googleId) {
        Context context = getContext();
        if (ownId(googleId, PreferenceData.LoginType.Google, PreferenceData.getGooglePlusUserId(context))) {
            String url = PreferenceData.getGoogleProfilePictureUrl(context);
            setImageUrl(url != null ? url : PreferenceData.getUserImageUrl(context));
        } else {
            setImageUrl(null);
        }
    }

    /**
     * Cancels a pending load and shows the placeholder, so a recycled row keeps no old picture.
     */
    public void clearImage() {
        Picasso.with(getContext()).cancelRequest(this);
        setImageResource(R.drawable.no_image);
    }

    private boolean ownId(String id, PreferenceData.LoginType type, String storedId) {
        Context context = getContext();
        return id != null && id.equals(storedId) && PreferenceData.getUserLoggedInStatus(context)
                && PreferenceData.getLoggedInUserType(context) == type;
    }
}
