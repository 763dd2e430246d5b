/*
 * Shows one news article in a WebView and lets the user like, dislike or save it through a remote
 * API. onCreate checks connectivity: offline, it shows a dialog that leads back to MainActivity;
 * online, it loads the article URL from the intent and starts LoadData, which fetches counts and
 * per-device states and then rebuilds the options menu. A menu tap flips the matching state field,
 * updates the badge or icon at once, and starts PostToogle to send the new state. The article id,
 * the address from getMacAddr and the toogle fields are the shared inputs every request reads.
 */
package garnetra.free;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class news_viewweb extends AppCompatActivity {

    /**
     * Dismissed and cleared by hidePDialog, which runs at the end of getData and in onDestroy.
     */
    private ProgressDialog pDialog;
    private InterstitialAd interstitialAd;


    private ImageView news_image;

    /**
     * webnews is filled by getData from the "webnews" JSON field; link holds the intent extra that
     * the WebView actually loads.
     */
    String webnews;
    String youtube;
    String link;
    /**
     * Article number from the "id" intent extra; appended to every GET query and sent as the "id"
     * form field of every POST.
     */
    private String id;
    /**
     * Per-device save state, "saved" or "not_saved"; the default keeps the save icon inactive
     * until LoadData replaces it with the server's answer.
     */
    private String saved = "not_saved";
    /**
     * Like and dislike states; like and dislike set "error" when the reply matches neither value,
     * and because the tap handler only tests for "unliked" or "undisliked", any other value is
     * treated as active on the next tap.
     */
    private String saved_like = "unliked";
    private String saved_dislike = "undisliked";

    String apiUrl = BuildConfig.API_URL;
    String API_KEY = BuildConfig.API_KEY;
    /**
     * Counts shown in the menu badges; read once by getData, then only moved by ±1 on taps, never
     * re-read from the server.
     */
    Integer badgeCount_like = 0;
    Integer badgeCount_dislike = 0;

    /**
     * Values posted as the "toogle" parameter; each is set in onOptionsItemSelected just before
     * PostToogle starts, so they stay null until the first tap.
     */
    private String toogle;
    private String toogle_like;
    private String toogle_dislike;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_viewweb);

        // Of all the listener callbacks, only onAdLoaded acts: it shows the interstitial as soon
        // as it arrives.
        interstitialAd = new InterstitialAd(this, "YOUR_PLACEMENT_ID");
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial ad displayed callback

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded; show it right away
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback

            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback

            }
        });

        // Loading is asynchronous; the ad appears later through onAdLoaded, not here.
        interstitialAd.loadAd();

        news_image = (ImageView) findViewById(R.id.imageView);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar3);
        setSupportActionBar(toolbar);

        // Clearing the title leaves only the navigation arrow and menu items in the toolbar.
        getSupportActionBar().setTitle("");
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Routes the toolbar arrow through onBackPressed so it behaves like the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The launching intent must carry extras; getExtras returns null when it has none and this
        // line then throws.
        id = getIntent().getExtras().getString("id");

        // Offline path: nothing is loaded and LoadData never runs, so the menu keeps its default
        // zero counts and inactive save icon.
        if (!intkontrol()){
            try
            {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.app_name));
                builder.setMessage(getText(R.string.internetwarning));
                builder.setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // OK starts MainActivity on top; this activity is not finished.
                        Intent gerigit = new Intent(news_viewweb.this,MainActivity.class);
                        startActivity(gerigit);

                    }
                });

                builder.setCancelable(true);
                builder.show();
                final AlertDialog alert = builder.create();
                alert.show();

                // getButton returns a button only once the dialog has been shown, so the colouring
                // has to follow alert.show().
                Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setBackgroundColor(Color.BLUE);
            }
            catch(Exception e)
            {
                // Any failure building the dialog is only logged; the activity stays on an empty
                // page.
                e.printStackTrace();
            }

        }

        else {

            // The page URL comes from the intent extra, not from the server response read by
            // getData.
            link = getIntent().getExtras().getString("webnews");

            WebView webview = (WebView) findViewById(R.id.webviews);

            webview.loadUrl(link);

            WebSettings webSettings = webview.getSettings();
            webSettings.setJavaScriptEnabled(true);

            // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
            // handing it to an external browser.
            webview.setWebViewClient(new WebViewClient(){

            });

            // Badges and the save icon update only when this task finishes and invalidates the
            // menu.
            new LoadData().execute();

        }
    }

    /**
     * True only when an active network exists and reports itself both available and connected; no
     * active network gives false.
     */
    boolean intkontrol() {
        boolean sonuc = false;

        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected()) {
            sonuc = true;
        } else {
            sonuc = false;
        }
        return sonuc;
    }

    /**
     * Scans interfaces for one named wlan0, ignoring case, and formats its hardware bytes as
     * uppercase two-digit hex joined by colons, e.g. bytes 10 and 27 give "0A:1B". Returns "" when
     * that interface has no hardware address, and the fixed fallback when none matches or any
     * exception is thrown.
     */
    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // A negative byte such as -1 prints as FF, because the formatter treats Byte
                    // values as unsigned.
                    res1.append(String.format("%02X:", b));
                }

                // Removes the trailing colon; the guard keeps an empty byte array from calling
                // deleteCharAt(-1).
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        return "02:00:00:00:00:00";
    }

    /**
     * Runs on the LoadData background thread. Reads the whole body line by line, parses it as an
     * object, and takes the first entry of its "info" array; an empty array makes getJSONObject
     * throw JSONException, which LoadData catches, skipping the three fetches that follow.
     */
    public void getData() throws IOException, JSONException {


        String reg_url = apiUrl + "/json_news_details.php?no=";
        String son_url = reg_url + id;

        URL url = new URL(son_url);
        HttpURLConnection baglanti = (HttpURLConnection) url.openConnection();
        baglanti.setRequestMethod("GET");
        baglanti.setDoInput(true);

        InputStream IS = baglanti.getInputStream();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(IS, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String satir = null;
        while ((satir = bufferedReader.readLine()) != null) {
            sb.append(satir + "\n");
        }
        JSONObject jsonChildNode = new JSONObject(sb.toString());
        JSONArray ja = jsonChildNode.optJSONArray("info");
        JSONObject jo = ja.getJSONObject(0);
        webnews = jo.optString("webnews");
        // optInt yields 0 when the field is missing or not numeric, so the badges then show zero.
        badgeCount_like = jo.optInt("like");
        badgeCount_dislike = jo.optInt("dislike");
        hidePDialog();
    }

    /**
     * Same request pattern as getData, with the device address added so the server can answer per
     * device; optString yields "" for a missing field, which the menu treats as not saved.
     */
    public void get_save_data() throws IOException, JSONException {


        String mac_id = getMacAddr();
        String reg_url = apiUrl + "/json_news_details_saved.php?no=";
        String son_url = reg_url + id + "&mac=" + mac_id;

        URL url = new URL(son_url);
        HttpURLConnection baglanti = (HttpURLConnection) url.openConnection();
        baglanti.setRequestMethod("GET");
        baglanti.setDoInput(true);

        InputStream IS = baglanti.getInputStream();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(IS, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String satir = null;
        while ((satir = bufferedReader.readLine()) != null) {
            sb.append(satir + "\n");
        }
        JSONObject jsonChildNode = new JSONObject(sb.toString());
        JSONArray ja = jsonChildNode.optJSONArray("info");
        JSONObject jo = ja.getJSONObject(0);
        saved = jo.optString("saved");


    }

    /**
     * Fills saved_like from "liked"; an empty or unexpected value makes the first like tap send
     * "unliked" and lower the badge.
     */
    public void get_like_data() throws IOException, JSONException {


        String mac_id = getMacAddr();
        String reg_url = apiUrl + "/json_news_details_liked.php?no=";
        String son_url = reg_url + id +"&mac=" + mac_id;

        URL url = new URL(son_url);
        HttpURLConnection baglanti = (HttpURLConnection) url.openConnection();
        baglanti.setRequestMethod("GET");
        baglanti.setDoInput(true);

        InputStream IS = baglanti.getInputStream();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(IS, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String satir = null;
        while ((satir = bufferedReader.readLine()) != null) {
            sb.append(satir + "\n");
        }
        JSONObject jsonChildNode = new JSONObject(sb.toString());
        JSONArray ja = jsonChildNode.optJSONArray("info");
        JSONObject jo = ja.getJSONObject(0);
        saved_like = jo.optString("liked");


    }

    /**
     * Dislike counterpart of get_like_data, reading the "disliked" field into saved_dislike.
     */
    public void get_dislike_data() throws IOException, JSONException {


        String mac_id = getMacAddr();
        String reg_url = apiUrl + "/json_news_details_disliked.php?no=";
        String son_url = reg_url + id +"&mac=" + mac_id;

        URL url = new URL(son_url);
        HttpURLConnection baglanti = (HttpURLConnection) url.openConnection();
        baglanti.setRequestMethod("GET");
        baglanti.setDoInput(true);

        InputStream IS = baglanti.getInputStream();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(IS, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String satir = null;
        while ((satir = bufferedReader.readLine()) != null) {
            sb.append(satir + "\n");
        }
        JSONObject jsonChildNode = new JSONObject(sb.toString());
        JSONArray ja = jsonChildNode.optJSONArray("info");
        JSONObject jo = ja.getJSONObject(0);
        saved_dislike = jo.optString("disliked");


    }

    /**
     * Posts id, mac_id and toogle as a form-encoded body; toogle must already be set, since
     * URLEncoder.encode throws on null. Reply lines are joined with no separator and compared
     * exactly, so "saved" and "not_saved" update the state and any other reply leaves the value
     * set by the tap.
     */
    public void save_news() throws IOException {

        String reg_url = apiUrl + "/json_save_news.php";
        String mac_id = getMacAddr();

        URL url = new URL(reg_url);

        HttpURLConnection baglanti = (HttpURLConnection) url.openConnection();

        baglanti.setRequestMethod("POST");
        baglanti.setDoOutput(true);
        baglanti.setDoInput(true);

        OutputStream os = baglanti.getOutputStream();
        BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));


        String data = URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(id, "UTF-8")+"&" +
                URLEncoder.encode("mac_id", "UTF-8") + "=" + URLEncoder.encode(mac_id, "UTF-8")+"&" +
                URLEncoder.encode("toogle", "UTF-8") + "=" + URLEncoder.encode(toogle, "UTF-8");


        // The body must be written and closed before getInputStream, which completes the request
        // and reads the reply.
        bufferedWriter.write(data);
        bufferedWriter.flush();
        bufferedWriter.close();
        os.close();

        InputStream IS = baglanti.getInputStream();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(IS, "UTF-8"));
        String satir = null;
        String sonuc = "";
        while ((satir = bufferedReader.readLine()) != null) {
            sonuc += satir;
        }

        if(sonuc.equals("saved")){
            saved = "saved";

        }
        else if(sonuc.equals("not_saved")){
            saved = "not_saved";

        }
        IS.close();
        bufferedReader.close();
        baglanti.disconnect();
    }

    /**
     * Same shape as save_news, using toogle_like; unlike save_news, an unrecognised reply sets
     * saved_like to "error".
     */
    public void like() throws IOException {

        String reg_url = apiUrl + "/json_like_news.php";
        String mac_id = getMacAddr();

        URL url = new URL(reg_url);

        HttpURLConnection baglanti = (HttpURLConnection) url.openConnection();

        baglanti.setRequestMethod("POST");
        baglanti.setDoOutput(true);
        baglanti.setDoInput(true);

        OutputStream os = baglanti.getOutputStream();
        BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));


        String data = URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(id, "UTF-8")+"&" +
                URLEncoder.encode("mac_id", "UTF-8") + "=" + URLEncoder.encode(mac_id, "UTF-8")+"&" +
                URLEncoder.encode("toogle", "UTF-8") + "=" + URLEncoder.encode(toogle_like, "UTF-8");


        bufferedWriter.write(data);
        bufferedWriter.flush();
        bufferedWriter.close();
        os.close();

        InputStream IS = baglanti.getInputStream();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(IS, "UTF-8"));
        String satir = null;
        String sonuc = "";
        while ((satir = bufferedReader.readLine()) != null) {
            sonuc += satir;
        }


        if(sonuc.equals("liked")){
            saved_like = "liked";

        }


        else if(sonuc.equals("unliked")){
            saved_like = "unliked";

        }
        else {
            saved_like = "error";
        }



        IS.close();
        bufferedReader.close();
        baglanti.disconnect();
    }

    /**
     * Dislike counterpart of like, posting toogle_dislike and setting "error" on an unrecognised
     * reply.
     */
    public void dislike() throws IOException {

        String reg_url = apiUrl + "/json_dislike_news.php";
        String mac_id = getMacAddr();

        URL url = new URL(reg_url);

        HttpURLConnection baglanti = (HttpURLConnection) url.openConnection();

        baglanti.setRequestMethod("POST");
        baglanti.setDoOutput(true);
        baglanti.setDoInput(true);

        OutputStream os = baglanti.getOutputStream();
        BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));


        String data = URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(id, "UTF-8")+"&" +
                URLEncoder.encode("mac_id", "UTF-8") + "=" + URLEncoder.encode(mac_id, "UTF-8")+"&" +
                URLEncoder.encode("toogle", "UTF-8") + "=" + URLEncoder.encode(toogle_dislike, "UTF-8");


        bufferedWriter.write(data);
        bufferedWriter.flush();
        bufferedWriter.close();
        os.close();

        InputStream IS = baglanti.getInputStream();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(IS, "UTF-8"));
        String satir = null;
        String sonuc = "";
        while ((satir = bufferedReader.readLine()) != null) {
            sonuc += satir;
        }


        if(sonuc.equals("disliked")){
            saved_dislike = "disliked";

        }


        else if(sonuc.equals("undisliked")){
            saved_dislike = "undisliked";

        }
        else {
            saved_dislike = "error";
        }



        IS.close();
        bufferedReader.close();
        baglanti.disconnect();
    }

    /***
     * Class who reads the news's counts and saved state from the PHP files off the UI thread
     */
    public class LoadData extends AsyncTask<Void, Void, Void> {
        /**
         * The four fetches run in sequence on one background thread; the first exception stops the
         * rest and leaves later fields at their defaults.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                getData();
                get_save_data();
                get_like_data();
                get_dislike_data();

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread even when a fetch failed; the menu rebuild calls
         * onCreateOptionsMenu, which reads whatever the fields now hold.
         */
        @Override
        protected void onPostExecute(Void result) {
            // show the counts and the saved state
            supportInvalidateOptionsMenu();
        }
    }

    /***
     * Class who posts a like, dislike or save to the PHP files off the UI thread
     */
    public class PostToogle extends AsyncTask<Integer, Void, Void> {
        /**
         * params[0] is the tapped menu item id; any id other than like or dislike goes to
         * save_news. With no onPostExecute, a changed reply state shows only at the next menu
         * rebuild.
         */
        @Override
        protected Void doInBackground(Integer... params) {
            try {
                if (params[0] == R.id.action_like) {
                    like();
                } else if (params[0] == R.id.action_dislike) {
                    dislike();
                } else {
                    save_news();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Dismissing here keeps a progress dialog from outliving the activity window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        hidePDialog();
    }

    /**
     * Nulling the field after dismissal makes repeated calls do nothing.
     */
    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    /**
     * Runs at first display and again after supportInvalidateOptionsMenu, so the badges and save
     * icon always reflect the current fields.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_webview, menu);

        //badge
        ActionItemBadge.update(this, menu.findItem(R.id.action_like), FontAwesome.Icon.faw_thumbs_o_up, ActionItemBadge.BadgeStyles.BLUE, badgeCount_like);
        ActionItemBadge.update(this, menu.findItem(R.id.action_dislike), FontAwesome.Icon.faw_thumbs_o_down, ActionItemBadge.BadgeStyles.RED, badgeCount_dislike);
//kaydedilmiş icon
        if("saved".equals(saved)){
            menu.findItem(R.id.action_save).setIcon(R.drawable.saveactive);
        }
        else {
            menu.findItem(R.id.action_save).setIcon(R.drawable.save);
        }

        return true;
    }

    /**
     * Each branch sets the state and its toogle field in one chained assignment, starts
     * PostToogle, then adjusts the display locally without waiting for the reply.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_like:
                // Example: with badge 5 and "unliked", a tap posts "liked" and shows 6; a second
                // tap posts "unliked" and shows 5 again.
                if(saved_like.equals("unliked")){
                    toogle_like = saved_like = "liked";
                    new PostToogle().execute(item.getItemId());
                    badgeCount_like = badgeCount_like+1;
                    ActionItemBadge.update(item, badgeCount_like);
                }
                else {
                    toogle_like = saved_like = "unliked";
                    new PostToogle().execute(item.getItemId());
                    badgeCount_like = badgeCount_like-1;
                    ActionItemBadge.update(item, badgeCount_like);
                }

                return true;
            case R.id.action_dislike:
                // Same toggle as like, tracked with saved_dislike and badgeCount_dislike.
                if(saved_dislike.equals("undisliked")){
                    toogle_dislike = saved_dislike = "disliked";
                    new PostToogle().execute(item.getItemId());
                    badgeCount_dislike = badgeCount_dislike+1;
                    ActionItemBadge.update(item, badgeCount_dislike);
                }
                else {
                    toogle_dislike = saved_dislike = "undisliked";
                    new PostToogle().execute(item.getItemId());
                    badgeCount_dislike = badgeCount_dislike-1;
                    ActionItemBadge.update(item, badgeCount_dislike);
                }

                return true;
            // Save has no count; only the icon switches between the active and plain drawables.
            case R.id.action_save:
                if(saved.equals("saved")){
                    toogle = saved = "not_saved";
                    new PostToogle().execute(item.getItemId());
                    item.setIcon(R.drawable.save);
                }
                else {
                    toogle = saved = "saved";
                    new PostToogle().execute(item.getItemId());
                    item.setIcon(R.drawable.saveactive);
                }

                return true;

            default:
                // Items not handled above, such as home, go to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }



}
