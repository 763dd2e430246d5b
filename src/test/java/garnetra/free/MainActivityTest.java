/*
 * Robolectric tests that drive MainActivity as a user would, checked against the server StubServer
 * starts. Every test except the offline one begins with start(), which waits for a full drawer and
 * list. Helpers read state back from the view tree: the fragment in R.id.frame, the toolbar title
 * and the row titles laid out. pick() taps drawer entries through the menu and steps the drawer's
 * slide shut by hand. Loaded content is asserted only after StubServer.waitFor or waitForTasks,
 * because answers arrive through AsyncTask and other threads.
 */
package garnetra.free;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import garnetra.free.fragment.Settings;
import garnetra.free.fragment.news_all;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The five titles the home list shows for category "ana", in the server's order; the category,
     * saved and search lists checked below hold titles taken from it.
     */
    static final List<String> ALL = Arrays.asList("Local team wins the cup final", "Central bank keeps rates unchanged",
            "New phone battery lasts a week", "Marathon draws record crowd", "Exports grow for the third month");

    private MainActivity activity;

    @BeforeClass
    public static void server() throws Exception {
        // StubServer.start() starts a server only while the api.url property is unset, so this
        // class shares one server, and its saved state, with the other test classes.
        StubServer.start();
    }

    /** MainActivity as the launcher starts it, once its drawer and its first list are filled. */
    private MainActivity start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both counts are awaited because drawer and list fill asynchronously; asserting right
        // after setup() could find either one still empty.
        StubServer.waitFor(() -> drawer().size() == 6 && titles().size() == 5);
        return activity;
    }

    private Menu drawer() {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    private DrawerLayout drawerLayout() {
        return (DrawerLayout) activity.findViewById(R.id.drawer_layout);
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private String title() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    private List<String> titles() {
        ListView list = (ListView) activity.findViewById(R.id.news_list);
        List<String> titles = new ArrayList<>();
        // The null check lets this run while Settings, which has no R.id.news_list, is in the
        // frame, returning an empty list. Only rows laid out are counted, not every adapter item.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.news_title)).getText().toString());
        }
        return titles;
    }

    /** Waits for the list of that category and returns the titles it shows. */
    private List<String> listed(final String category) throws Exception {
        // Order matters: first wait for a news_all with this category, so rows left from the
        // previous fragment are never read; then let its AsyncTask finish and post; then wait
        // until each adapter item has a row, which holds at once for an empty answer (0 == 0).
        StubServer.waitFor(() -> shown() instanceof news_all && category.equals(shown().getArguments().getString("category")));
        StubServer.waitForTasks();
        StubServer.waitFor(() -> titles().size() == ((ListView) activity.findViewById(R.id.news_list)).getAdapter().getCount());
        return titles();
    }

    /** Opens the drawer and taps the entry with that title, as NavigationView does. */
    private void pick(String entry) throws Exception {
        // Opening without animation makes the drawer open at once, so the close checked below can
        // only come from the tap.
        drawerLayout().openDrawer(GravityCompat.START, false);
        for (int i = 0; i < drawer().size(); i++) {
            // performItemAction goes through the menu's own dispatch and reaches NavigationView's
            // item-selected listener as a real tap does; each entry whose title matches is acted
            // on.
            if (drawer().getItem(i).getTitle().equals(entry)) {
                ((MenuBuilder) drawer()).performItemAction(drawer().getItem(i), 0);
            }
        }
        assertDrawerCloses();
        assertEquals(entry, title());
    }

    /** Lets the drawer's slide run: nothing draws here, so its scroll is stepped by hand. */
    private void assertDrawerCloses() {
        // At most 100 steps of 16 ms, 1.6 s of looper time: each step advances the main looper
        // clock, then computeScroll moves the slide as a draw pass would. A drawer still open
        // after that fails the assertFalse.
        for (int frame = 0; frame < 100 && drawerLayout().isDrawerOpen(GravityCompat.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            drawerLayout().computeScroll();
        }
        assertFalse(drawerLayout().isDrawerOpen(GravityCompat.START));
    }

    private void assertSettingsShown() {
        // idle() runs the pending fragment transaction so shown() sees Settings; its text is the
        // app name, a newline, then the version line.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof Settings);
        assertEquals("Garnetra News\nVersion 1.1", ((TextView) shown().getView()).getText().toString());
    }

    @Test
    public void startWithConnectionShowsAllNewsAndTheDrawer() throws Exception {
        start();
        final ImageView header = (ImageView) activity.findViewById(R.id.img_header_bg);
        // The header image loads off the main thread, so its drawable is awaited before anything
        // is checked.
        StubServer.waitFor(() -> header.getDrawable() != null);

        assertEquals("ana", shown().getArguments().getString("category"));
        assertEquals(ALL, titles());
        String[] entries = {"All news", "Sport", "Economy", "Technology", "Saved news", "Settings"};
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], drawer().getItem(i).getTitle());
            assertNotNull(drawer().getItem(i).getIcon());
        }
        assertEquals("Garnetra News", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals("garnetra.free", ((TextView) activity.findViewById(R.id.website)).getText().toString());
    }

    @Test
    public void startWithoutConnectionWarnsAndOkStartsMainActivityAgain() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the activity is expected to warn instead of loading, so start()
        // and its wait for rows cannot be used.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals("No internet connection. Please check your connection and try again.",
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // OK must start MainActivity anew, which is read from the next started Intent; back then
        // finishes this instance.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerEntriesListTheirNewsAndCloseTheDrawer() throws Exception {
        start();
        pick("Sport");
        assertEquals(Arrays.asList("Local team wins the cup final", "Marathon draws record crowd"), listed("Sport"));
        pick("All news");
        assertEquals(ALL, listed("ana"));
        pick("Settings");
        assertSettingsShown();
    }

    @Test
    public void savedNewsListsOnlyWhatThisDeviceSaved() throws Exception {
        start();
        pick("Saved news");
        // Nothing has been saved for this device yet; listed() returns at once because rows and
        // adapter count are both 0.
        assertEquals(Arrays.asList(), listed("saved"));

        // Saves id 4 under this device's MAC and id 2 under another MAC; only id 4's title, the
        // fourth in ALL, may then show.
        StubServer.call("json_save_news.php", "id=4&mac_id=" + news_viewweb.getMacAddr() + "&toogle=saved");
        StubServer.call("json_save_news.php", "id=2&mac_id=AA:BB:CC:DD:EE:FF&toogle=saved");
        pick("Saved news");
        assertEquals(Arrays.asList("Marathon draws record crowd"), listed("saved"));
        // Sets id 4 back to not_saved, because later tests use the same server.
        StubServer.call("json_save_news.php", "id=4&mac_id=" + news_viewweb.getMacAddr() + "&toogle=not_saved");
    }

    @Test
    public void searchListsWhatHoldsTheKeyFromThreeLetters() throws Exception {
        start();
        // Rebuilding the options menu and idling makes sure the toolbar menu and the search item's
        // SearchView exist before they are read.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        Fragment first = shown();

        search.setQuery("BA", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first, shown());

        search.setQuery("BAN", false);
        listed("arama");
        search.setQuery("BANK", false);
        // "BAN" already opened an "arama" list, so listed("arama") alone would accept that older
        // fragment; waiting for the "BANK" key argument makes sure the new search is the one read.
        StubServer.waitFor(() -> "BANK".equals(shown().getArguments().getString("key")));
        assertEquals(Arrays.asList("Central bank keeps rates unchanged", "Exports grow for the third month"), listed("arama"));

        activity.onBackPressed();
        assertEquals(ALL, listed("ana"));
    }

    @Test
    public void optionsMenuOpensSettingsAndExitNoKeepsTheApp() throws Exception {
        start();
        Menu options = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        options.performIdentifierAction(R.id.action_settings, 0);
        assertEquals("Settings", title());
        assertSettingsShown();

        options.performIdentifierAction(R.id.action_logout, 0);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to exit?", ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        assertTrue(exit.isShowing());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backClosesTheDrawerThenGoesBackThenFinishes() throws Exception {
        start();
        pick("Sport");
        listed("Sport");
        // With Sport shown and the drawer open, the first back must only close the drawer, the
        // second must return to "ana" titled "All news", and the third must finish the activity.
        drawerLayout().openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        assertDrawerCloses();
        assertEquals("Sport", shown().getArguments().getString("category"));

        activity.onBackPressed();
        assertEquals(ALL, listed("ana"));
        assertEquals("All news", title());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
