package garnetra.free;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: Robolectric is its host. Starts the stub news server, sets the launcher
 * (MainActivity) going and prints what the home screen shows. Not part of the plain test run:
 * mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        System.out.println("news server: " + StubServer.start());
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        final ListView list = (ListView) activity.findViewById(R.id.news_list);
        StubServer.waitFor(() -> drawer.size() > 0 && list.getChildCount() > 0);

        System.out.println("toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        for (int i = 0; i < drawer.size(); i++) {
            System.out.println("drawer: " + drawer.getItem(i).getTitle());
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("news: " + ((TextView) list.getChildAt(i).findViewById(R.id.news_title)).getText());
        }
    }
}
