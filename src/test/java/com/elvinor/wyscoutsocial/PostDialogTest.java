/*
 * Opens post dialogs from the dashboard's rows and checks their content and read-list actions
 * against the stub. It also covers a dialog that goes away before its background work answers.
 * Where the order of dismissal and callback matters, the tests run the main looper one task at a
 * time; elsewhere they use waitFor. dashboard signs in and waits for Home's first rows.
 */
package com.elvinor.wyscoutsocial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elvinor.wyscoutsocial.activities.HomeActivity;
import com.elvinor.wyscoutsocial.fragments.PostDialog;

import noisefeed.stub.BackendStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ThreadPoolExecutor;

/** The post dialog, opened from the dashboard's rows (po_25 tweet, po_26 Instagram, po_3 RSS, po_27 Facebook). */
public class PostDialogTest extends AppTestSupport {

    @Test
    public void tweetIsStarredIntoAndOutOfTheReadList() throws Exception {
        HomeActivity activity = dashboard();
        PostDialog dialog = FeedTest.open(activity, FeedTest.list(activity), 0);
        waitFor(() -> texts(dialog.getView()).contains("Stadium Voice @stadiumvoice"));
        assertTrue(texts(dialog.getView()).contains("Aurora's late winner is the goal of the weekend."));
        // Not in the read list: the menu adds it, then offers to remove it.
        dialog.getView().findViewById(R.id.unstar_post).performClick();
        // The swapped menu item shows the addition went through, and then the stub's read list is
        // checked.
        waitFor(() -> dialog.getView().findViewById(R.id.star_post) != null);
        assertTrue(BackendStub.user("demo").readlist.contains("po_25"));
        dialog.getView().findViewById(R.id.star_post).performClick();
        waitFor(() -> dialog.getView().findViewById(R.id.unstar_post) != null);
        // Removal also shows in both the menu and the stub.
        assertFalse(BackendStub.user("demo").readlist.contains("po_25"));

        // Closed before the server answers a removal: the answer finds no screen and the app goes on.
        dialog.getView().findViewById(R.id.unstar_post).performClick();
        waitFor(() -> dialog.getView().findViewById(R.id.star_post) != null);
        // The removal request goes out and the dialog is dismissed at once, before the reply is
        // handled.
        dialog.getView().findViewById(R.id.star_post).performClick();
        dialog.dismiss();
        // runOneTask lets the loop stop right at the detach, instead of idling through whatever
        // the reply posts.
        while (dialog.getActivity() != null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The stub's read list shows that the removal reached the server.
        waitFor(() -> !BackendStub.user("demo").readlist.contains("po_25"));
        long answered = System.currentTimeMillis() + 1000;
        // A further second of idling lets the late reply be delivered with no dialog attached; the
        // test passes if nothing throws.
        waitFor(() -> System.currentTimeMillis() > answered);
    }

    @Test
    public void facebookInstagramAndRssPosts() throws Exception {
        HomeActivity activity = dashboard();
        RecyclerView list = FeedTest.list(activity);
        // Facebook: the embed page for the post's page and id, in a WebView below the toolbar.
        PostDialog facebook = FeedTest.open(activity, list, 4);
        WebView web = null;
        // Only the card's direct children are searched, and the last WebView found is the one
        // used.
        ViewGroup card = facebook.getView().findViewById(R.id.card_inner_wrapper);
        for (int i = 0; i < card.getChildCount(); i++) {
            if (card.getChildAt(i) instanceof WebView) {
                web = (WebView) card.getChildAt(i);
            }
        }
        // The shadow records the last loadDataWithBaseURL call, so its data is the embed HTML the
        // dialog loaded.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("data-href=\"https://www.facebook.com/northgatefans/posts/1027/\""));
        FeedTest.close(facebook);
        // Instagram closed before its oEmbed fetch fails: the failure finds no screen and the app goes on.
        ThreadPoolExecutor jobs = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The wait below needs this count to grow and the pool to be idle, meaning the Instagram
        // job has ended.
        long done = jobs.getCompletedTaskCount();
        FeedTest.row(list, 1).performClick();
        // Tasks run one at a time only until the dialog's view exists, so the dialog is dismissed
        // before the fetch's failure comes back.
        while (activity.getFragmentManager().findFragmentByTag("Post Fragment") == null
                || activity.getFragmentManager().findFragmentByTag("Post Fragment").getView() == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        PostDialog instagram = (PostDialog) activity.getFragmentManager().findFragmentByTag("Post Fragment");
        instagram.dismiss();
        while (instagram.getActivity() != null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Waits for the background job to end after the detach, so its failure is handled with no
        // screen.
        waitFor(() -> jobs.getCompletedTaskCount() > done && jobs.getActiveCount() == 0);
        // One more idle delivers anything the job posted back to the main looper.
        waitFor(() -> true);
        // Instagram: the oEmbed server can't be reached here, so the dialog says so and closes.
        FeedTest.row(list, 1).performClick();
        // On this second open the wait needs both the toast and the dialog's removal.
        waitFor(() -> "This post is not available".equals(ShadowToast.getTextOfLatestToast())
                && activity.getFragmentManager().findFragmentByTag("Post Fragment") == null);
        // RSS: a card with the owner and the message followed by the link.
        PostDialog rss = FeedTest.open(activity, list, 2);
        // The RSS card shows the owner's name, and the message with its link on the next line.
        assertTrue(texts(rss.getView()).contains("Gazzetta del Calcio"));
        assertTrue(texts(rss.getView()).contains("Aurora win the #derby in the last minute\nhttps://news.example/story/3"));
    }

    private static HomeActivity dashboard() throws Exception {
        signIn();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The list and at least one row must exist before any row can be opened.
        waitFor(() -> FeedTest.list(activity) != null && FeedTest.list(activity).getChildCount() > 0);
        return activity;
    }
}
