/*
 * Shows the reviews of one branch in a scrolling list and loads them from the server ten at a
 * time. onCreate reads the branch JSON from the intent extras, binds ReviewAdapter to the list,
 * and requests the first page with the tag "get_all_reviews". Scrolling near the end requests
 * further pages with the tag "get_remaining_reviews". onResult uses the tag to decide whether to
 * replace or extend allReviewValue, then refreshes the adapter. The adapter reads that list
 * through getAllReview. Tapping a row toggles its text between three lines and full length.
 */
package com.belbevik.currenseek;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.belbevik.currenseek.custom.BaseActivity;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.ui.ProfilePictureView;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewList extends BaseActivity implements RestClientListener {

    private ReviewAdapter listAdapter;
    private JSONObject branch;
    private List<JSONObject> allReviews;
    /**
     * The backing list for the adapter. It stays null until the first page arrives, and later
     * pages are appended to it.
     */
    private List<JSONObject> allReviewValue;
    /**
     * The line limit of a collapsed review text. The click handler compares a row's current limit
     * against this value to decide which way to toggle.
     */
    private final int MAX_LINE_COUNT = 3;

    private List<JSONObject> getAllReview() {
        return allReviewValue;
    }

    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }

    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * The intent must carry the branch as a JSON string under "BRANCH". If that string does not
     * parse or lacks "name" or "id", the rest of the try block is skipped, so the list gets no
     * adapter and no request is sent. The close button is wired either way.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_list);

        Bundle extras = getIntent().getExtras();

        ViewGroup viewGroup = (ViewGroup) getWindow()
                .getDecorView().findViewById(android.R.id.content);
        Util.setViewTypeface(viewGroup, this);

        try {
            branch = new JSONObject(extras.getString("BRANCH"));

            TextView branchName = (TextView) findViewById(R.id.branch_name);
            branchName.setText(branch.getString("name"));
            ListView reviewList = (ListView) findViewById(R.id.review_list);
            listAdapter = new ReviewAdapter();
            reviewList.setAdapter(listAdapter);

            reviewList.setOnItemClickListener(reviewItem);
            // onLoadMore receives the number of items already in the list and uses it as the
            // offset of the next page.
            reviewList.setOnScrollListener(new EndlessScrollListener() {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    customLoadMoreDataFromApi(totalItemsCount);
                }
            });

            // The first page starts at offset 0 and holds 10 items. The branch id and both paging
            // numbers are sent as strings.
            new RestClient("get_all_reviews", this).getAllReviews(String.valueOf(branch.getInt("id")), String.valueOf(0), String.valueOf(10), this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final Context context = this;
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Activity) context).finish();
            }
        });

    }

    /**
     * Requests the 10 reviews that follow the ones already shown. For example, with 10 loaded the
     * offset is 10, and the next call asks for items 10 to 19.
     */
    private void customLoadMoreDataFromApi(int offset) {
        try {
            new RestClient("get_remaining_reviews", this).getAllReviews(String.valueOf(branch.getInt("id")), String.valueOf(offset), String.valueOf(10), this);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the JSONArray overload carries review data here. Results with any other tag are
     * ignored.
     */
    @Override
    public void onResult(String tag, JSONArray jsonArray) {
        if (tag.equals("get_all_reviews")) {
            if (jsonArray != null) {
                try {
                    // A first-page result creates a new list, so it replaces anything shown before
                    // instead of adding to it.
                    allReviewValue = new ArrayList();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        allReviewValue.add(jsonArray.getJSONObject(i));
                    }
                    loadData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (tag.equals("get_remaining_reviews")) {
            if (jsonArray != null) {
                try {
                    // Later pages are appended to the list built by the first-page result, so this
                    // branch relies on that result having arrived first.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        allReviewValue.add(jsonArray.getJSONObject(i));
                    }
                    loadData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onResult(String tag, JSONObject jsonObject) throws JSONException {

    }

    /**
     * The adapter reads allReviewValue directly, so notifying it is enough to redraw the rows with
     * the new contents.
     */
    public void loadData() {
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the reviews straight from the activity's allReviewValue list and keeps no copy of its
     * own.
     */
    private class ReviewAdapter extends BaseAdapter {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) { // inflate the layout for each list row
            // Recycled rows already carry the typeface, so it is set only when a row is first
            // inflated.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.outlet_review_item, null);
                Util.setViewTypeface((ViewGroup) convertView, ReviewList.this);
            }
            try {
                JSONObject review = (JSONObject) getItem(position);
                double rating = review.getDouble("rating");
                String reviewText = review.getString("reviewText");
                String userFbID = "";
                String userGgID = "";
                String twitterID = "";

                TextView userId = (TextView) convertView.findViewById(R.id.user_id);
                ProfilePictureView profilePictureView = (ProfilePictureView) convertView.findViewById(R.id.selection_profile_pic);

                // For the picture, a Facebook id wins over a Twitter id, and a Twitter id wins
                // over a Google id. A review without "member" is shown as anonymous. If a member
                // lacks any of the three id keys or "name", getString throws, and the outer catch
                // leaves the row only partly filled.
                if (review.has("member")) {
                    JSONObject user = review.getJSONObject("member");
                    userFbID = user.getString("facebookid");
                    userGgID = user.getString("googleid");
                    twitterID = user.getString("twitterid");

                    Log.i("Facebook", userFbID);
                    if (userFbID != null && userFbID.length() > 0) {
                        Log.i("Facebook", userFbID);
                        profilePictureView.setProfileId(userFbID);
                    } else if (twitterID != null && twitterID.length() > 0) {
                        try {
                            // The Twitter id must parse as a long. A non-numeric value is caught
                            // and logged, and no picture is set from it.
                            profilePictureView.setTwitterId(Long.valueOf(twitterID));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (userGgID != null && userGgID.length() > 0) {
                        Log.i("googleId", userGgID);
                        Log.d("Google Profile Id", userGgID);
                        profilePictureView.setGoogleId(userGgID);
                    } else {
                        // Clearing the image keeps a recycled row from showing the previous
                        // reviewer's picture.
                        profilePictureView.clearImage();
                    }
                    userId.setText(user.getString("name"));
                } else {
                    profilePictureView.clearImage();
                    userId.setText(getResources().getString(R.string.anonymous));
                }

                TextView reviewTextTxt = (TextView) convertView.findViewById(R.id.review_list_text);
                RatingBar reviewRating = (RatingBar) convertView.findViewById(R.id.review_rating);
                reviewRating.setRating((float) rating);
                // The review text is parsed as HTML, so any markup in it is rendered as formatting
                // and not shown as raw tags.
                reviewTextTxt.setText(Html.fromHtml(reviewText));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Returns 0 until the first page has arrived and the list exists.
         */
        @Override
        public int getCount() {
            if (getAllReview() != null)
                return getAllReview().size();
            else
                return 0;
        }

        /**
         * A position outside the list, or a list that is still null, is caught and gives null.
         */
        @Override
        public Object getItem(int i) {
            try {
                return getAllReview().get(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The row position itself serves as the id.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }
    }


    private AdapterView.OnItemClickListener reviewItem = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TextView reviewText = (TextView) view.findViewById(R.id.review_list_text);
            // Toggles the row between collapsed and expanded. At 3 lines a tap lifts the limit to
            // Integer.MAX_VALUE, and any other limit is set back to 3. The limit is stored on the
            // row's view, so it travels with that view when the view is recycled.
            if (reviewText.getMaxLines() == MAX_LINE_COUNT) {
                reviewText.setMaxLines(Integer.MAX_VALUE);
            } else {
                reviewText.setMaxLines(MAX_LINE_COUNT);
            }
        }
    };
}
