package garnetra.free;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import garnetra.free.fragment.news_all;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.news_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void startWithConnectionShowsAllNewsAndTheDrawer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        final ListView list = (ListView) activity.findViewById(R.id.news_list);
        final ImageView header = (ImageView) activity.findViewById(R.id.img_header_bg);
        StubServer.waitFor(() -> drawer.size() == 6 && list.getChildCount() == 5 && header.getDrawable() != null);

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.frame);
        assertEquals(news_all.class, shown.getClass());
        assertEquals("ana", shown.getArguments().getString("category"));
        assertEquals(Arrays.asList("Local team wins the cup final", "Central bank keeps rates unchanged",
                "New phone battery lasts a week", "Marathon draws record crowd", "Exports grow for the third month"), titles(list));
        String[] entries = {"All news", "Sport", "Economy", "Technology", "Saved news", "Settings"};
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], drawer.getItem(i).getTitle());
            assertNotNull(drawer.getItem(i).getIcon());
        }
        assertEquals("Garnetra News", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals("garnetra.free", ((TextView) activity.findViewById(R.id.website)).getText().toString());
    }
}
