/*
 * Exercises the dashboard stream that Home shows first, against the stub. The tests read messages
 * from the RecyclerView's holders and scroll to bring rows, and then the next page, into view. A
 * second Home must show the first one's cached page once the server is gone. The static helpers
 * list, message, row, open and close are shared with PostDialogTest, which opens post dialogs from
 * these same rows.
 */
package com.elvinor.wyscoutsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.elvinor.wyscoutsocial.activities.HomeActivity;
import com.elvinor.wyscoutsocial.fragments.PostDialog;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import noisefeed.stub.BackendStub;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The Feed tab's dashboard stream (SwipeFeedsFragment, StoriesFragment, PostFeedAdapter). */
public class FeedTest extends AppTestSupport {

    @Test
    public void dashboardListsStarredTagsPostsAndPagesAtTheEnd() throws Exception {
        signIn();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = list(activity);
        // The first page of others' posts, newest first; the read-list post (third) carries the star.
        waitFor(() -> list.getChildCount() > 0);
        assertEquals("Aurora's late winner is the goal of the weekend.", message(list, 0));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.starred).getVisibility());
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.starred).getVisibility());
        // The row's social logo ends as the loaded image (after Glide's crossfade), not the placeholder colour.
        ImageView logo = row(list, 0).findViewById(R.id.social_logo);
        // Glide may wrap the image in a TransitionDrawable for its crossfade. Layer 1 holds the
        // incoming image, so either form is checked for a GlideDrawable.
        waitFor(() -> (logo.getDrawable() instanceof TransitionDrawable ? ((TransitionDrawable) logo.getDrawable()).getDrawable(1) : logo.getDrawable()) instanceof GlideDrawable);
        // Scrolling to the end brings the next (last) page: the 11 others' posts of t_aurora and below, p_4 and #derby, once each.
        List<List<String>> shown = new ArrayList<>();
        // add always returns true, so each round records a full scrolled snapshot and then tests
        // the latest one: it must be laid out (non-null) and hold at least 11 messages.
        waitFor(() -> shown.add(messages(list)) && shown.get(shown.size() - 1) != null && shown.get(shown.size() - 1).size() >= 11);
        List<String> messages = shown.get(shown.size() - 1);
        // Exactly 11 rules out a third page. A set of the same size shows that no message repeats.
        assertEquals(11, messages.size());
        assertEquals(11, new HashSet<>(messages).size());
        // Index 10 is the last of the 11, so this message ends the list.
        assertEquals("Giulia Bellini opens a football school for girls", messages.get(10));
        assertFalse(messages.contains("Rio Verde close in on a new striker."));
        assertFalse(messages.contains("Full time: FC Aurora 2-1 Sporting Lumen. What a #derby!"));
    }

    @Test
    public void dashboardShowsTheCachedPageWhenTheServerIsGone() throws Exception {
        signIn();
        HomeActivity first = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> list(first).getChildCount() > 0);
        // The first Home has cached its page by the time its rows show; stopping the stub leaves
        // the second Home only that cache.
        BackendStub.stop();
        HomeActivity second = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // list gives null until the second Home's tab fragment is in place, so null is checked
        // first.
        waitFor(() -> list(second) != null && list(second).getChildCount() > 0);
        assertEquals("Aurora's late winner is the goal of the weekend.", message(list(second), 0));
    }

    /** The shown list of the current tab, or null while its fragment is not in place. */
    static RecyclerView list(Activity activity) {
        UltimateRecyclerView view = activity.findViewById(R.id.contentContainer).findViewById(R.id.recyclerview);
        // The tests drive the inner RecyclerView that UltimateRecyclerView keeps in mRecyclerView.
        return view == null ? null : view.mRecyclerView;
    }

    static String message(RecyclerView list, int position) {
        // The row at position must be laid out, since findViewHolderForAdapterPosition gives null
        // otherwise.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.message)).getText().toString();
    }

    /** The messages of every row, scrolling through the list (the load-more row has none); null while a row is not laid out. */
    static List<String> messages(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // getItemCount is read each round, so rows added by a page loaded during the scroll are
        // included.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            // Idling lays out the row before its holder is looked up, and it also runs any page
            // load the scroll set off.
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            // A row still missing after one idle makes the whole snapshot null, and the caller
            // tries again.
            if (row == null) {
                return null;
            }
            // The load-more row has no message view, so it is skipped.
            if (row.itemView.findViewById(R.id.message) != null) {
                out.add(message(list, i));
            }
        }
        return out;
    }

    /** The row at position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // scrollToPosition only requests a layout, so the holder is awaited.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks the row at position and returns the post dialog once its view is up. */
    static PostDialog open(Activity activity, RecyclerView list, int position) {
        row(list, position).performClick();
        // The dialog is added under this tag. Its view exists only once the fragment transaction
        // has run, so both are awaited.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("Post Fragment") instanceof PostDialog
                && activity.getFragmentManager().findFragmentByTag("Post Fragment").getView() != null);
        return (PostDialog) activity.getFragmentManager().findFragmentByTag("Post Fragment");
    }

    /** Closes the dialog with its toolbar's back arrow. */
    static void close(PostDialog dialog) {
        Toolbar toolbar = dialog.getView().findViewById(R.id.post_toolbar);
        // The toolbar's back arrow is an ImageButton child; every ImageButton child gets clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // isAdded turns false once the dismissal transaction has run.
        waitFor(() -> !dialog.isAdded());
    }
}
