/*
 * Hosts the app's one screen: a navigation drawer, a toolbar and a fragment container (R.id.frame)
 * whose content switches between news_all lists and a Settings fragment. onCreate checks
 * connectivity first. When offline it only shows a blocking dialog. When online it loads an
 * interstitial ad, subscribes to a messaging topic, shows the "ana" list, passes notification
 * extras on through notify_id, and builds the drawer. Drawer entries come from a background JSON
 * request that fills the menu on the UI thread. Each fragment switch is pushed on the back stack
 * under a title string, and onBackPressed reads that string back to restore the toolbar title.
 */
package garnetra.free;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.JsonReader;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import garnetra.free.fragment.Settings;
import garnetra.free.fragment.news_all;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    /**
     * Stays null when onCreate takes the offline path, so onBackPressed only has to finish the
     * activity in that case.
     */
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private View navHeader;
    private ImageView imgNavHeaderBg;
    private TextView txtName, txtWebsite;
    private Menu drawerMenu;
    /**
     * Base address for the categories JSON and the header image. Those paths are appended with a
     * leading slash.
     */
    String apiUrl = BuildConfig.API_URL;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    private InterstitialAd interstitialAd;
    /**
     * Category of the list being shown: "ana", "saved", a server category title, or nothing yet.
     * It is set in onCreate and by drawer selections.
     */
    private String category;

    /**
     * Closes an open drawer first. Otherwise it uses the back-stack names to show the title of the
     * screen that becomes visible. When one entry or fewer remain, it finishes the activity
     * instead of popping, so the first list is never removed from the frame.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout == null) {
            finish();
        } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final int count = fragmentManager.getBackStackEntryCount();

            // Example: with 3 entries, the else branch reads entry 1's name, pops entry 2 and
            // shows that name. With 1 entry the activity finishes.
            if (count <= 1) {
                String title = fragmentManager.getBackStackEntryAt(count - 1).getName();
                getSupportActionBar().setTitle(title);
                finish();
            } else {
                // The name is read before super.onBackPressed pops the top entry, because index
                // count - 2 refers to the stack as it was before the pop.
                String title = fragmentManager.getBackStackEntryAt(count - 2).getName();
                super.onBackPressed();
                toolbar.setTitle(title);
            }
        }
    }

    /**
     * Returns true only when an active network exists and reports itself both available and
     * connected. No active network counts as offline.
     */
    boolean intkontrol() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * When offline, shows a non-cancelable alert. Its OK button starts a new MainActivity, so the
     * connectivity check in onCreate runs again. Exceptions from the dialog work are printed and
     * otherwise ignored.
     */
    private void int_dene() {
        try {
            if (!intkontrol()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                AlertDialog.Builder builderinner;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builderinner = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builderinner = new AlertDialog.Builder(this);
                }
                builderinner.setTitle(getText(R.string.app_name));
                builderinner.setMessage(getText(R.string.internetwarning));
                builderinner.setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Intent gerigit = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(gerigit);
                    }
                });
                builderinner.setCancelable(false);
                builderinner.show();
                AlertDialog alert = builderinner.create();
                alert.show();
                Button okbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                // getButton is called after show because the dialog's buttons exist only once it
                // has been shown.
                okbutton.setBackgroundColor(Color.BLUE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the "id" and "webnews" extras that MyFirebaseMessagingService puts on the launching
     * intent. If the id is missing or "0", nothing happens. Otherwise it opens news_viewweb when
     * webnews is not "0", and news_ac when it is.
     */
    public void notify_id() {
        Intent intent_ = getIntent();
        if (intent_ != null) {

            String id = intent_.getStringExtra("id");
            if(id!=null){
                if(!id.equals("0") ){
                    String webnews = intent_.getStringExtra("webnews");
                    // A non-"0" id is expected to come with a webnews extra. The notification
                    // service sets both extras together.
                    if (!webnews.equals("0")) {
                        Intent detaygit = new Intent(this, news_viewweb.class);

                        Bundle iid = new Bundle();

                        iid.putString("id", id);

                        Bundle ids = new Bundle();
                        ids.putString("webnews", webnews);
                        // Both bundles are merged into the intent's extras, so the detail screen
                        // gets id and webnews as separate keys.
                        detaygit.putExtras(ids);
                        detaygit.putExtras(iid);
                        startActivity(detaygit);
                    } else {
                        Intent detaygit = new Intent(this, news_ac.class);

                        Bundle iid = new Bundle();

                        iid.putString("id", id);

                        detaygit.putExtras(iid);
                        startActivity(detaygit);
                    }

                }
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Offline path: only the dialog runs, and no views, fragments or drawer listeners are set
        // up.
        if (!intkontrol()) {
            int_dene();
        } else {
        interstitialAd = new InterstitialAd(this, "YOUR_PLACEMENT_ID");
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The ad is shown as soon as it finishes loading, right over the starting screen.
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        interstitialAd.loadAd();


            //Firebase Notification ====================================================================
            FirebaseMessaging.getInstance().subscribeToTopic("mobiltheme");
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();

            //app_start Loading data first
            category = "ana";

            Bundle bundle = new Bundle();
            bundle.putString("category", category);
            Fragment fragment = new news_all();
            fragment.setArguments(bundle);

            FragmentManager mFragmentManager = getSupportFragmentManager();
            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();

            // The first back-stack entry is named with the all-news title, which onBackPressed
            // shows when returning to this list.
            mFragmentTransaction.addToBackStack(String.valueOf(getText(R.string.allnews)));
            mFragmentTransaction.replace(R.id.frame, fragment).commit();

            // Runs after the first list transaction is queued, so a detail activity opened from a
            // notification sits on top of this screen.
            notify_id();

            // Navigation view header
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            // Header view 0 holds the name, website and background image views that loadNavHeader
            // fills.
            navHeader = navigationView.getHeaderView(0);
            txtName = (TextView) navHeader.findViewById(R.id.name);
            txtWebsite = (TextView) navHeader.findViewById(R.id.website);
            imgNavHeaderBg = (ImageView) navHeader.findViewById(R.id.img_header_bg);

            // load nav menu header data
            loadNavHeader();

            // initializing navigation menu
            drawerMenu = navigationView.getMenu();

            // The menu is fetched off the UI thread. The drawer stays empty until the request
            // finishes, and stays empty if it fails.
            PopulateMenuItems populateMenuItems = new PopulateMenuItems();
            populateMenuItems.execute(drawerMenu);

            NavigationView.OnNavigationItemSelectedListener item_click_listener = new NavigationView.OnNavigationItemSelectedListener() {

                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    if (!item.equals("any category")) {
                        // The Settings title opens the Settings fragment. Every other title opens
                        // a news_all list for a category.
                        if (item.getTitle().equals(getText(R.string.settings))) {
                            final Fragment fragment = new Settings();
                            getSupportActionBar().setTitle(item.getTitle());

                            final FragmentManager sFragmentManager = getSupportFragmentManager();
                            final FragmentTransaction sFragmentTransaction = sFragmentManager.beginTransaction().addToBackStack(String.valueOf(toolbar.getTitle()));
                            sFragmentTransaction.replace(R.id.frame, fragment).commit();
                        } else {
                            //Bundle variable assignment process for passing the category variable to the fragment
                            final Bundle bundle = new Bundle();

                            // Two localized titles map to the fixed keys "ana" and "saved". Any
                            // other title, such as a server category, is passed on as it is.
                            if (item.getTitle().equals(getText(R.string.allnews))) {
                                category = "ana";
                            } else if (item.getTitle().equals(getText(R.string.savednews))) {
                                category = "saved";
                            } else {
                                category = item.getTitle().toString();
                            }
                            bundle.putString("category", category);
                            Fragment fragment = new news_all();
                            fragment.setArguments(bundle);

                            getSupportActionBar().setTitle(item.getTitle());

                            FragmentManager mFragmentManager = getSupportFragmentManager();
                            // The toolbar title is read after setTitle above, so each entry is
                            // named with its own screen's title. onBackPressed shows that title
                            // when the entry below it is popped.
                            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction().addToBackStack(String.valueOf(toolbar.getTitle()));

                            mFragmentTransaction.replace(R.id.frame, fragment).commit();
                        }
                    }
                    drawerLayout.closeDrawers();
                    return true;
                }
            };
            navigationView.setNavigationItemSelectedListener(item_click_listener);

            // The toggle ties the toolbar's home button to the drawer. syncState draws the
            // indicator for the drawer's current state.
            ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
            drawerLayout.setDrawerListener(mDrawerToggle);
            mDrawerToggle.syncState();
        }
    }

    /**
     * Binds the search action view to this activity's searchable configuration and sends text
     * changes to onQueryTextChange.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        //Search defination
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings action opens the Settings fragment in the same way as the drawer entry. The
        // logout action asks whether to close the app. Other ids go to the superclass.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                Fragment fragment = new Settings();
                getSupportActionBar().setTitle(item.getTitle());

                FragmentManager sFragmentManager = getSupportFragmentManager();
                sFragmentManager.beginTransaction().addToBackStack(String.valueOf(toolbar.getTitle())).replace(R.id.frame, fragment).commit();

                break;

            case R.id.action_logout:
                close_app();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /***
     * Class who read main categories from PHP file
     */
    public class PopulateMenuItems extends AsyncTask<Menu, Void, Void> {
        /**
         * Filled on the worker thread and read on the UI thread afterwards. The order is: all-news
         * title, server categories, saved title, settings title.
         */
        ArrayList<Object> menuItems = new ArrayList<>();

        /**
         * Expects the endpoint to return a JSON array of strings. Any network or parse error is
         * logged and leaves the menu unchanged, because items are handed to the UI thread only
         * after the whole array has been read.
         */
        @Override
        protected Void doInBackground(final Menu... params) {
            try {
                //Read JSON file:
                String urlCategories = apiUrl + "/json_categories.php";
                URL url = new URL(urlCategories);
                URLConnection urlConnection;

                urlConnection = url.openConnection();
                InputStream inputStream = urlConnection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");

                final JsonReader jsonReader = new JsonReader(inputStreamReader);

                jsonReader.beginArray();

                //Default first category, then the categories from the server.
                menuItems.add(getText(R.string.allnews));
                // Each array element must be a string. A value of any other type throws, and the
                // whole list is dropped.
                while (jsonReader.hasNext()) {
                    String item = jsonReader.nextString();
                    menuItems.add(item);
                }
                menuItems.add(getText(R.string.savednews));
                menuItems.add(getText(R.string.settings));

                jsonReader.endArray();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Menu drawerMenu = params[0];
                        // Items are added in list order, so getItem(temp) is the item just added
                        // and gets its icon. This relies on the menu being empty beforehand.
                        for (int temp = 0; temp <= menuItems.size() - 1; temp++) {
                            Log.e("String", menuItems.get(temp).toString());
                            drawerMenu.add(menuItems.get(temp).toString());
                            if (menuItems.get(temp).toString().equals(getText(R.string.allnews))) {
                                drawerMenu.getItem(temp).setIcon(R.drawable.ic_home_black_24dp);
                            } else if (menuItems.get(temp).toString().equals(getText(R.string.settings))) {
                                drawerMenu.getItem(temp).setIcon(R.drawable.ic_settings_black_24dp);
                            } else if (menuItems.get(temp).toString().equals(getText(R.string.savednews))) {
                                drawerMenu.getItem(temp).setIcon(R.drawable.saveactive);
                            } else {
                                drawerMenu.getItem(temp).setIcon(R.drawable.ic_newspaper);
                            }

                        }
                    }
                });

            } catch (Exception e) {
                Log.e("Exception", e.toString());
            }
            return null;
        }
    }

    /***
     * load navigation menu header information
     * like background image, name, website
     */
    private void loadNavHeader() {
        // name, website
        txtName.setText(getResources().getString(R.string.app_name));
        txtWebsite.setText(getResources().getString(R.string.drawer_web_name));

        // Both Glide caches are turned off, so the image is fetched from the API each time the
        // header loads.
        String urlNavHeaderBg = apiUrl + "/img/mobile_background.jpg";
        //loading header background image
        Glide.with(this).load(urlNavHeaderBg)
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(imgNavHeaderBg);
    }

    /**
     * Asks for confirmation. Yes moves the task to the back, kills the process and exits. No only
     * dismisses the dialog.
     */
    public void close_app() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog.setMessage(getText(R.string.exit));
        alertDialog.setCancelable(false)
                .setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.moveTaskToBack(true);
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);
                    }
                })
                .setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = alertDialog.create();
        alert.show();
        // The buttons are looked up after show, when they exist, so they can be recolored.
        Button okbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        okbutton.setBackgroundColor(Color.BLUE);
        Button nobutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        nobutton.setBackgroundColor(Color.RED);

    }

    //SearchView Listener Start=================================================================================================
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting is not handled here. Searching happens as the text changes.
        return false;
    }

    /**
     * Queries shorter than three characters are ignored. For example, "ab" does nothing, while
     * "abc" shows a news_all list with category "arama" and the query as "key".
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        Bundle bundle = new Bundle();
        bundle.putString("category", "arama");
        bundle.putString("key", newText);
        if (newText.length() >= 3) {
            Fragment fragment = new news_all();
            fragment.setArguments(bundle);

            FragmentManager mFragmentManager = getSupportFragmentManager();
            Fragment shown = mFragmentManager.findFragmentById(R.id.frame);
            // If a search result is already shown, it is popped first. Typing more characters then
            // replaces that result instead of adding one back-stack entry per keystroke.
            if (shown instanceof news_all && "arama".equals(shown.getArguments().getString("category"))) {
                mFragmentManager.popBackStack();
            }
            mFragmentManager.beginTransaction().addToBackStack(String.valueOf(toolbar.getTitle())).replace(R.id.frame, fragment).commit();
        }
        return false;
    }
    //SearchView Listener End=================================================================================================
}
