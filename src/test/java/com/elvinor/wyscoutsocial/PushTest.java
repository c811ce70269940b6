/*
 * Drives the push path under Robolectric. deliver builds the intent the messaging service receives
 * and starts it with a fresh start id. notified polls the notification manager's shadow until a
 * notification with the given title appears. The tests check its text, what its tap and dismiss
 * intents do, the unread counts per author, and where a new push token ends up on the backend
 * stub. Each test instance has one service controller, and every delivery points at the same tag
 * and post.
 */
package com.elvinor.wyscoutsocial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elvinor.wyscoutsocial.activities.HomeActivity;
import com.elvinor.wyscoutsocial.services.firebase.MyFirebaseMessagingService;
import com.roughike.bottombar.BottomBar;

import noisefeed.stub.BackendStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.function.Supplier;

/** Pushes reach the app as the push system delivers them: intents to its messaging service. Authors differ per test, as the unread lists are static. */
public class PushTest extends AppTestSupport {

    /**
     * Built and created once per test instance, so every delivery in a test reaches the same
     * service object.
     */
    private final ServiceController<MyFirebaseMessagingService> service = Robolectric.buildService(MyFirebaseMessagingService.class).create();
    /**
     * Start id of the last delivery; deliver pre-increments it, so the first push in a test starts
     * with id 1.
     */
    private int startId;

    private void deliver(String author, String message) {
        // The message extra puts the author in brackets ahead of the text; the assertions expect
        // the shown text without that prefix. Every push names tag t_aurora and post po_1, so
        // tapping any of them opens the same post.
        service.withIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "server")
                .putExtra("author", author).putExtra("message", "[" + author + "] " + message).putExtra("tag", "t_aurora")
                .putExtra("post_type", "tw").putExtra("post_id", "po_1").putExtra("entity_id", "1130000000000000001")).startCommand(0, ++startId);
    }

    private static NotificationManager manager() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification shown with the title, once it is shown (the service's worker thread builds it). */
    private static Notification notified(String title) {
        // String.valueOf turns a missing title into the text "null" instead of throwing, so
        // notifications without a title are passed over; the first match wins.
        Supplier<Notification> find = () -> shadowOf(manager()).getAllNotifications().stream()
                .filter(n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).findFirst().orElse(null);
        waitFor(() -> find.get() != null);
        return find.get();
    }

    @Test
    public void messageNotifiesAndTappingOpensThePost() throws Exception {
        signIn();
        deliver("Gazzetta", "Goal!");
        Notification notification = notified("Noisefeed | Gazzetta new message");
        assertEquals("Goal!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The tap is replayed by building HomeActivity with the saved intent, which opens the post
        // dialog over the tab at position 2.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        waitFor(() -> home.getFragmentManager().findFragmentByTag("Post Fragment") != null);
        assertEquals(2, ((BottomBar) home.findViewById(R.id.bottomBar)).getCurrentTabPosition());
        View dialog = ((DialogFragment) home.getFragmentManager().findFragmentByTag("Post Fragment")).getDialog().getWindow().getDecorView();
        waitFor(() -> findText(dialog, "Full time: FC Aurora 2-1 Sporting Lumen. What a #derby!") != null);
        // the pushed post is the one its menu adds to and removes from the read list
        dialog.findViewById(R.id.unstar_post).performClick();
        // After the click the dialog's menu shows the star_post item instead, and the next step
        // needs that item to exist.
        waitFor(() -> BackendStub.user("demo").readlist.contains("po_1") && dialog.findViewById(R.id.star_post) != null);
        dialog.findViewById(R.id.star_post).performClick();
        waitFor(() -> !BackendStub.user("demo").readlist.contains("po_1"));
        waitFor(() -> findText(home.findViewById(R.id.contentContainer), "All the news about \"Favorites\"") != null);

        // The dismiss intent carries the notification's id, which the service logs once the intent
        // is sent; the log text has no space between "id" and the number.
        int id = shadowOf(notification.deleteIntent).getSavedIntent().getIntExtra("notification_id", -1);
        notification.deleteIntent.send();
        waitFor(() -> ShadowLog.getLogsForTag("NOISEFEED").stream().anyMatch(l -> l.msg.equals("dismissed notification with id" + id)));
    }

    @Test
    public void unreadCountsPerAuthorUntilCleared() {
        deliver("Lumen", "one");
        deliver("Conti", "two");
        deliver("Lumen", "three");
        // Two unread messages from this author: the title counts them, the short text is the
        // latest one, and the expanded text lists them in arrival order, each followed by a
        // newline.
        Notification lumen = notified("Noisefeed | Lumen 2 new messages");
        assertEquals("three", lumen.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("one\nthree\n", lumen.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        notified("Noisefeed | Conti new message");

        // The unread lists are static, so they are cleared by hand; after this the next Lumen push
        // counts from one again.
        MyFirebaseMessagingService.clearUnread("Lumen");
        deliver("Lumen", "four");
        assertEquals("four\n", notified("Noisefeed | Lumen new message").extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Only two notifications for five pushes from two authors, so each later Lumen push
        // replaced that author's notification instead of adding one.
        assertEquals(2, shadowOf(manager()).size());
    }

    @Test
    public void newTokenMovesToTheSignedInUser() throws Exception {
        signIn();
        BackendStub.user("scout").pushTokens.add("token-1");
        service.withIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1")).startCommand(0, 1);
        waitFor(() -> BackendStub.user("demo").pushTokens.contains("token-1"));
        assertFalse(BackendStub.user("scout").pushTokens.contains("token-1"));
    }
}
