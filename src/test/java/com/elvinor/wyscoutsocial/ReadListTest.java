/*
 * Checks the read list tab against the backend stub. After sign-in it opens tab 3 of HomeActivity
 * and waits for the demo user's saved posts to show. It then adds a post on the stub behind the
 * app's back and pulls to refresh, removes a post from its dialog and expects a reload on close,
 * and finally, with the stub stopped, expects the spinner to end. Posts are matched by their
 * message text, read through FeedTest's helpers.
 */
package com.elvinor.wyscoutsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elvinor.wyscoutsocial.activities.HomeActivity;
import com.elvinor.wyscoutsocial.fragments.PostDialog;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.roughike.bottombar.BottomBar;

import noisefeed.stub.BackendStub;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.Arrays;

/** The Read List tab (FeedStreamFragment, PostFeedAdapter2). */
public class ReadListTest extends AppTestSupport {

    /**
     * Message texts of posts po_1, po_3 and po_4 on the stub; demo's read list starts with po_3
     * and po_4.
     */
    private static final String PO_1 = "Full time: FC Aurora 2-1 Sporting Lumen. What a #derby!";
    private static final String PO_3 = "Aurora win the #derby in the last minute";
    private static final String PO_4 = "Three points at home. Thanks for the support!";

    @Test
    public void readListRefreshesOnPullAndReloadsWhenAPostCloses() throws Exception {
        signIn();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((BottomBar) activity.findViewById(R.id.bottomBar)).getTabAtPosition(3).performClick();
        waitFor(() -> FeedTest.list(activity) != null && Arrays.asList(PO_3, PO_4).equals(FeedTest.messages(FeedTest.list(activity))));
        RecyclerView list = FeedTest.list(activity);
        // A post added to the read list elsewhere shows after a pull.
        BackendStub.user("demo").readlist.add("po_1");
        pull(((UltimateRecyclerView) activity.findViewById(R.id.recyclerview)).mSwipeRefreshLayout);
        // The post added on the server appears at the head of the list, before the two already
        // shown.
        waitFor(() -> Arrays.asList(PO_1, PO_3, PO_4).equals(FeedTest.messages(list)));
        // Removing a post from its dialog and closing it reloads the list without it.
        PostDialog dialog = FeedTest.open(activity, list, 1);
        // In this dialog, star_post is the item shown for a post already in the read list; tapping
        // it removes the post, and unstar_post then takes its place.
        dialog.getView().findViewById(R.id.star_post).performClick();
        waitFor(() -> dialog.getView().findViewById(R.id.unstar_post) != null);
        assertFalse(BackendStub.user("demo").readlist.contains("po_3"));
        FeedTest.close(dialog);
        waitFor(() -> Arrays.asList(PO_1, PO_4).equals(FeedTest.messages(list)));
    }

    @Test
    public void failedLoadWithoutCacheEndsTheSpinner() throws Exception {
        signIn();
        // Stopped before the activity exists, so the tab's first load fails with nothing cached to
        // fall back on.
        BackendStub.stop();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((BottomBar) activity.findViewById(R.id.bottomBar)).getTabAtPosition(3).performClick();
        waitForServerErrorToast();
        assertEquals(View.GONE, activity.findViewById(R.id.contentContainer).findViewById(R.id.progressbar).getVisibility());
    }

    /** Drags the list down and lets go. Robolectric runs the spinner's animation without the view's own end callback, on which the refresh waits, so that is made here. */
    private static void pull(ViewGroup refreshLayout) throws Exception {
        long t = SystemClock.uptimeMillis();
        // All events share one timestamp. The drag runs straight down at x 100, from y 10 to 600
        // in 20-pixel steps, which makes 30 moves, and ends with the finger lifted at the bottom.
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 600; y += 20) {
            refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        // onAnimationEnd is protected on View, hence the reflection with setAccessible.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < refreshLayout.getChildCount(); i++) {
            // Every child other than the list gets the callback, which reaches the spinner's view
            // without naming it.
            if (!(refreshLayout.getChildAt(i) instanceof RecyclerView)) {
                end.invoke(refreshLayout.getChildAt(i));
            }
        }
    }
}
