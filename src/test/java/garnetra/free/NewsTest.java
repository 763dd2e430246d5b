/*
 * Robolectric tests of what a news row leads to: the activity a home-list tap starts,
 * news_viewweb's page, its like and dislike badges and save icon, and news_ac's title, image and
 * text. Each toggle is checked on screen at once, then on the server after waitForTasks through
 * its JSON endpoints with this device's MAC, and in two tests again by reopening the screen. The
 * server keeps its state across tests, and those two tests set what they change back.
 * callsOnUiThread hooks the default ProxySelector to catch server calls news_viewweb makes from
 * the main thread.
 */
package garnetra.free;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * The device id the app sends with likes and saves, read once per class; the server queries
     * below use it to read back this device's state.
     */
    private static String mac;

    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
        mac = news_viewweb.getMacAddr();
    }

    /** The Intent a tap on that row of the home screen's list starts. */
    private Intent tap(int position) throws Exception {
        // A fresh MainActivity each time, waited on until all five rows exist, so position follows
        // the server's order: row 0 is id "1" and row 1 is id "2".
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.news_list);
        StubServer.waitFor(() -> list.getChildCount() == 5);
        list.performItemClick(list.getChildAt(position), position, position);
        // Robolectric only records the Intent, so no second activity is built.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tappingANewsOpensItsWebPageOrItsNewsScreen() throws Exception {
        Intent web = tap(0);
        assertEquals(news_viewweb.class.getName(), web.getComponent().getClassName());
        assertEquals("1", web.getStringExtra("id"));
        assertEquals(StubServer.start() + "news/1.html", web.getStringExtra("webnews"));

        Intent plain = tap(1);
        assertEquals(news_ac.class.getName(), plain.getComponent().getClassName());
        assertEquals("2", plain.getStringExtra("id"));
        assertFalse(plain.hasExtra("webnews"));
    }

    private news_viewweb openWeb(String id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), news_viewweb.class)
                .putExtra("id", id).putExtra("webnews", StubServer.start() + "news/" + id + ".html");
        news_viewweb activity = Robolectric.buildActivity(news_viewweb.class, intent).setup().get();
        // Waits for the screen's startup tasks, so the badge counts and save icon read next come
        // from the server.
        StubServer.waitForTasks();
        return activity;
    }

    /** Notes each server call news_viewweb makes on the UI thread: HttpURLConnection asks the ProxySelector on its caller's thread. */
    private static List<URI> callsOnUiThread() {
        final List<URI> calls = new ArrayList<>();
        final ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only calls made on the main thread with news_viewweb on the stack are noted, so
                // the test's own StubServer.call and background work are left out; every call
                // still goes on to the previous selector, so connections behave as before.
                if (Looper.getMainLooper().isCurrentThread() && Arrays.toString(new Throwable().getStackTrace()).contains("news_viewweb")) {
                    calls.add(uri);
                }
                return system.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                system.connectFailed(uri, address, e);
            }
        });
        return calls;
    }

    private static MenuItem item(news_viewweb activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar3)).getMenu().findItem(id);
    }

    private static String badge(news_viewweb activity, int id) {
        return ((TextView) item(activity, id).getActionView().findViewById(com.mikepenz.actionitembadge.library.R.id.menu_badge)).getText().toString();
    }

    private static int icon(news_viewweb activity) {
        // The resource the icon was created from tells save apart from saveactive without
        // comparing bitmaps.
        return shadowOf(item(activity, R.id.action_save).getIcon()).getCreatedFromResId();
    }

    @Test
    public void webNewsShowsTheLinkAndLikeTogglesOnTheServer() throws Exception {
        // Installed before the screen opens, so its startup calls are watched too.
        List<URI> onUiThread = callsOnUiThread();
        news_viewweb activity = openWeb("1");
        WebView web = (WebView) activity.findViewById(R.id.webviews);
        assertEquals(StubServer.start() + "news/1.html", shadowOf(web).getLastLoadedUrl());
        // News 1 starts with 12 likes and 1 dislike, and not saved.
        assertEquals("12", badge(activity, R.id.action_like));
        assertEquals("1", badge(activity, R.id.action_dislike));
        assertEquals(R.drawable.save, icon(activity));

        item(activity, R.id.action_like).getActionView().performClick();
        assertEquals("13", badge(activity, R.id.action_like));
        StubServer.waitForTasks();
        // The colon in ":\"liked\"" keeps "unliked" from matching, since there the quote follows
        // "un". Reopening must show 13, so the count comes from the server and not only from the
        // old badge.
        assertTrue(StubServer.call("json_news_details_liked.php?no=1&mac=" + mac, null).contains(":\"liked\""));
        assertEquals("13", badge(openWeb("1"), R.id.action_like));

        item(activity, R.id.action_like).getActionView().performClick();
        assertEquals("12", badge(activity, R.id.action_like));
        StubServer.waitForTasks();
        assertTrue(StubServer.call("json_news_details_liked.php?no=1&mac=" + mac, null).contains("\"unliked\""));
        // Empty: neither loading nor toggling made a server call on the main thread.
        assertEquals(new ArrayList<URI>(), onUiThread);
    }

    @Test
    public void dislikeAndSaveToggleOnTheServerAndComeBack() throws Exception {
        news_viewweb activity = openWeb("3");
        item(activity, R.id.action_dislike).getActionView().performClick();
        assertEquals("1", badge(activity, R.id.action_dislike));
        ((Toolbar) activity.findViewById(R.id.toolbar3)).getMenu().performIdentifierAction(R.id.action_save, 0);
        assertEquals(R.drawable.saveactive, icon(activity));
        StubServer.waitForTasks();
        // Saving is checked through the "saved" category for this MAC, the same list the Saved
        // news entry shows.
        assertTrue(StubServer.call("json_news.php?category=saved&key=&mac=" + mac, null).contains("\"id\":\"3\""));

        // A new screen must show the dislike and saved state from the server; both are then
        // toggled off again.
        news_viewweb again = openWeb("3");
        assertEquals("1", badge(again, R.id.action_dislike));
        assertEquals(R.drawable.saveactive, icon(again));
        item(again, R.id.action_dislike).getActionView().performClick();
        ((Toolbar) again.findViewById(R.id.toolbar3)).getMenu().performIdentifierAction(R.id.action_save, 0);
        assertEquals("0", badge(again, R.id.action_dislike));
        assertEquals(R.drawable.save, icon(again));
        StubServer.waitForTasks();
        assertFalse(StubServer.call("json_news.php?category=saved&key=&mac=" + mac, null).contains("\"id\":\"3\""));
        assertTrue(StubServer.call("json_news_details_disliked.php?no=3&mac=" + mac, null).contains("\"undisliked\""));
    }

    @Test
    public void webNewsWithoutConnectionWarnsAndOkGoesHome() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, the screen must warn and OK must start MainActivity; a like tapped afterwards
        // is still expected to reach the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        news_viewweb activity = openWeb("5");

        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        item(activity, R.id.action_like).getActionView().performClick();
        StubServer.waitForTasks();
        assertEquals("1", badge(activity, R.id.action_like));
        assertTrue(StubServer.call("json_news_details_liked.php?no=5&mac=" + mac, null).contains(":\"liked\""));
    }

    @Test
    public void newsScreenShowsTitleImageAndText() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), news_ac.class).putExtra("id", "2");
        final news_ac activity = Robolectric.buildActivity(news_ac.class, intent).setup().get();
        final TextView title = (TextView) activity.findViewById(R.id.news_title);
        // The title text and the image arrive on other threads, so both are awaited before the
        // text is compared.
        StubServer.waitFor(() -> title.length() > 0 && ((ImageView) activity.findViewById(R.id.news_image)).getDrawable() != null);

        assertEquals("Central bank keeps rates unchanged", title.getText().toString());
        assertEquals("The bank left its main rate where it was and said prices were rising more slowly.",
                ((TextView) activity.findViewById(R.id.news_content)).getText().toString());
    }
}
