/*
 * Robolectric tests of MyFirebaseMessagingService. push() builds the delivering Intent, whose
 * String extras become the message data, and starts the service. It waits until onMessageReceived
 * has run on the worker thread and stopped the service, then returns the notification posted.
 * tap() follows that notification's content Intent into MainActivity and returns what MainActivity
 * starts from it. The tests cover the notification's text and icon, where webnews and id lead,
 * that an older notification keeps its id, and that a message without "title" posts nothing.
 */
package garnetra.free;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    private final NotificationManager notifications =
            (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    /** Delivers a data message as the Firebase stand-in does and returns the notification it posts, or null. */
    private Notification push(String id, String webnews, boolean withTitle) throws Exception {
        // Clearing first means an empty manager shows this push posted nothing, and get(0) is this
        // push's own notification.
        notifications.cancelAll();
        Intent message = new Intent(RuntimeEnvironment.getApplication(), MyFirebaseMessagingService.class)
                .putExtra("body", "Read it now").putExtra("id", id).putExtra("youtube", "none").putExtra("webnews", webnews);
        if (withTitle) {
            message.putExtra("title", "Breaking");
        }
        final MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class, message)
                .create().startCommand(0, 1).get();
        // The service stops itself only after onMessageReceived returns, so any notification has
        // been posted by then.
        StubServer.waitFor(() -> shadowOf(service).isStoppedBySelf());
        ShadowNotificationManager posted = shadowOf(notifications);
        return posted.size() == 0 ? null : posted.getAllNotifications().get(0);
    }

    /** The screen MainActivity opens when the notification is tapped. */
    private static Intent tap(Notification notification) {
        Intent content = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), content.getComponent().getClassName());
        // MainActivity reads the notification's extras; its next started Intent is the target, or
        // null when it opens nothing, as for id "0".
        MainActivity main = Robolectric.buildActivity(MainActivity.class, content).setup().get();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void pushShowsANotificationThatOpensItsWebNews() throws Exception {
        String link = StubServer.start() + "news/5.html";
        Notification notification = push("5", link, true);
        assertEquals("Breaking", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Read it now", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.getLargeIcon());

        Intent opened = tap(notification);
        assertEquals(news_viewweb.class.getName(), opened.getComponent().getClassName());
        assertEquals("5", opened.getStringExtra("id"));
        assertEquals(link, opened.getStringExtra("webnews"));
    }

    @Test
    public void newsWithoutLinkOpensNewsScreenAndIdZeroOpensNothing() throws Exception {
        // A webnews of "0" means no link, so news_ac opens instead of news_viewweb.
        Intent opened = tap(push("2", "0", true));
        assertEquals(news_ac.class.getName(), opened.getComponent().getClassName());
        assertEquals("2", opened.getStringExtra("id"));

        Notification general = push("0", "0", true);
        assertNotNull(general.getLargeIcon());
        assertNull(tap(general));
    }

    @Test
    public void eachNotificationOpensItsOwnNews() throws Exception {
        Notification older = push("2", "0", true);
        push("4", "0", true);
        // Posting id 4 must not rewrite the extras of the earlier notification's PendingIntent;
        // that happens when Android treats two PendingIntents as equal and the later one updates
        // the current.
        assertEquals("2", tap(older).getStringExtra("id"));
    }

    @Test
    public void messageMissingAKeyPostsNothing() throws Exception {
        assertNull(push("2", "0", false));
    }
}
