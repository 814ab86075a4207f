/*
 * Checks an exchange point's reviews through the app's screens against the service. Reviews are
 * seeded with callService, the details and ReviewList screens are opened with the base class
 * helpers, and what the app sent is read back from the service's review list. The third test
 * builds WriteReview directly from an intent carrying the branch id as JSON, then follows it
 * through its lifecycle to check its advert dialog and timer threads. Each point gets a
 * nanoTime-suffixed name at a freePlace spot, so every test finds its own point by name.
 */
package com.belbevik.currenseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;
import java.util.stream.Collectors;

import com.belbevik.currenseek.model.Branch;

/**
 * An exchange point's reviews, ten at a time, and a review written by a member who booked
 * there.
 */
public class ReviewsTest extends AppTestBase {

    @Test
    public void reviewListShowsTenThenTheNextPageAtItsEnd() throws Exception {
        double[] place = freePlace();
        String name = "Review Changer " + System.nanoTime();
        String id = newPoint(name, place, "USD>MYR", 4.3);
        // Twelve reviews are posted from a device other than the app's, with the rating sent as
        // the string "4", so that the full list needs a second page of ten.
        for (int i = 1; i <= 12; i++) {
            callService("POST", "/branch/" + id + "/review/", new JSONObject().put("rating", "4")
                    .put("reviewText", "Visit " + i).put("deviceId", "other").toString());
        }
        OutletDetails details = details(home(place[0], place[1]), name);
        waitUntil(() -> details.findViewById(R.id.viewReviews).getVisibility() == View.VISIBLE);
        // The details screen previews two of the twelve; viewReviews opens the full list.
        assertEquals(2, ((ListView) details.findViewById(R.id.review_list)).getAdapter().getCount());
        // Only a member who booked there is offered to write one.
        assertEquals(View.GONE, details.findViewById(R.id.writeReview).getVisibility());

        details.findViewById(R.id.viewReviews).performClick();
        ReviewList reviews = next(details, ReviewList.class);
        assertEquals(name, text(reviews, R.id.branch_name));
        ListView list = (ListView) reviews.findViewById(R.id.review_list);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        // The first page holds exactly ten of the twelve.
        assertEquals(10, list.getAdapter().getCount());
        // Newest first: the last one posted, "Visit 12", heads the list, and since it was posted
        // without a member it shows as anonymous.
        assertEquals("Visit 12", text(row(list, 0), R.id.review_list_text));
        assertEquals(reviews.getString(R.string.anonymous), text(row(list, 0), R.id.user_id));

        // The list's last row comes into view: the next page is appended.
        shadowOf(list).getOnScrollListener().onScroll(list, 5, 5, 10);
        // onScroll with first visible 5, visible count 5 and total 10 puts row 5 + 5 = 10, the
        // end, in view; the next page adds the remaining two, with the oldest, "Visit 1", last.
        waitUntil(() -> list.getAdapter().getCount() == 12);
        assertEquals("Visit 1", text(row(list, 11), R.id.review_list_text));
    }

    @Test
    public void aMemberWhoBookedThereWritesAReview() throws Exception {
        double[] place = freePlace();
        String name = "Feedback Changer " + System.nanoTime();
        String id = newPoint(name, place, "USD>MYR", 4.3);
        MainActivity home = home(place[0], place[1]);
        logIn(home);
        // A booking there leaves the point stored as booked.
        Branch branch = Branch.fromJson(home.getExchangePoints().get(0).getJSONObject("branch"));
        // The details screen opened next shows writeReview once the stored point is marked booked
        // and saved.
        branch.booked = true;
        branch.save();
        OutletDetails details = details(home, name);
        assertEquals(View.VISIBLE, details.findViewById(R.id.writeReview).getVisibility());

        details.findViewById(R.id.writeReview).performClick();
        Feedback feedback = next(details, Feedback.class);
        assertEquals(name, text(feedback, R.id.outlet_name));
        // Neither a rating nor a text: nothing is sent.
        feedback.findViewById(R.id.submit).performClick();
        // A submit without rating or text only toasts rate_outlet and keeps the screen open.
        assertToast(feedback, R.string.rate_outlet);

        ((RatingBar) feedback.findViewById(R.id.rating_bar)).setRating(4f);
        type(feedback, R.id.review_content, "Friendly staff");
        feedback.findViewById(R.id.submit).performClick();
        // Sent, then closed once the advert is gone.
        waitUntil(feedback::isFinishing);
        assertToast(feedback, R.string.review_updated);
        // The service's first page holds exactly this one review, with rating 4 as a double and a
        // member field, since the writer was logged in.
        JSONArray stored = new JSONArray(callService("GET", "/branch/" + id + "/review/?offset=0&limit=10", null));
        assertEquals(1, stored.length());
        assertEquals(4.0, stored.getJSONObject(0).getDouble("rating"), 0);
        assertEquals("Friendly staff", stored.getJSONObject(0).getString("reviewText"));
        assertTrue(stored.getJSONObject(0).has("member"));
    }

    @Test
    public void aReviewWithAPhotoTakesItsAdvertAndTimerAlongWhenItsScreenCloses() throws Exception {
        MainActivity home = loggedInHome();
        String id = newPoint("Photo Changer " + System.nanoTime(), freePlace(), "USD>MYR", 4.3);
        // newPoint returns the id as a string; the intent carries it as a JSON number under
        // BRANCH.
        Intent intent = new Intent(home, WriteReview.class).putExtra("BRANCH", new JSONObject().put("id", Integer.parseInt(id)).toString());
        ActivityController<WriteReview> screen = Robolectric.buildActivity(WriteReview.class, intent).setup();
        WriteReview review = screen.get();
        takePhoto(review);
        ((RatingBar) review.findViewById(R.id.rating_image)).setRating(5f);
        type(review, R.id.write_txt_review, "Quick and fair");
        // Timer threads alive before and after the save click; their difference is the threads the
        // click started, which the test takes as the advert's.
        Set<Thread> before = timerThreads();
        review.findViewById(R.id.review_txt_save).performClick();
        Set<Thread> timers = timerThreads();
        timers.removeAll(before);
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // The answer comes within the advert's five seconds: the screen finishes.
        waitUntil(review::isFinishing);
        assertToast(review, R.string.review_updated);
        JSONArray stored = new JSONArray(callService("GET", "/branch/" + id + "/review/?offset=0&limit=10", null));
        assertEquals("Quick and fair", stored.getJSONObject(0).getString("reviewText"));

        // The closed screen dismisses its advert and stops the advert's timer.
        screen.pause().stop().destroy();
        assertFalse(ad.isShowing());
        assertFalse(timers.isEmpty());
        for (Thread timer : timers) {
            // Each new timer thread must end within three seconds of the screen's destroy, so its
            // Timer was cancelled rather than left running.
            timer.join(3000);
            assertFalse(timer.isAlive());
        }
    }

    /** The threads of the java.util.Timer objects alive now. */
    private static Set<Thread> timerThreads() {
        // java.util.Timer names its threads "Timer-" plus a number, which the prefix matches; any
        // other thread so named is matched as well.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }
}
