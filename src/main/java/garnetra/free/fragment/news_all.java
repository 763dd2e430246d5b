/*
 * Shows a list of news items fetched from the news server and opens the one the user taps.
 * onCreateView builds an adapter whose rows show each item's title and image, then starts
 * PopulateNews with the fragment's "category" and "key" arguments. PopulateNews calls getInfo off
 * the main thread and hands the parsed items to the adapter on the main thread. A tap opens
 * news_ac when the item's "webnews" is "0" and news_viewweb otherwise. getInfo is static and is
 * also used by news_ac.
 */
package garnetra.free.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import garnetra.free.BuildConfig;
import garnetra.free.R;
import garnetra.free.news_ac;
import garnetra.free.news_viewweb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * Lists the news of one category ("ana": all, "saved": saved on this device,
 * "arama": those that hold the search "key", else a category's name)
 */
public class news_all extends Fragment {
    /**
     * Base address of the server; both the list JSON and the item images are read under it.
     */
    String apiUrl = BuildConfig.API_URL;
    /**
     * Shared by the row views, the click listener and PopulateNews.onPostExecute; it starts empty
     * and is filled only when the background load finishes.
     */
    private ArrayAdapter<JSONObject> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_all, container, false);
        ListView listView = (ListView) view.findViewById(R.id.news_list);

        adapter = new ArrayAdapter<JSONObject>(getActivity(), R.layout.news_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the ListView offers one, and inflates news_item only
                // otherwise.
                View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.news_item, parent, false);
                String id = getItem(position).optString("id");
                ((TextView) row.findViewById(R.id.news_title)).setText(getItem(position).optString("title"));
                // The image path is built from the item's id, e.g. id "42" gives apiUrl +
                // "/img/news/42/news42-1.jpg"; optString yields "" for a missing id.
                Glide.with(news_all.this).load(apiUrl + "/img/news/" + id + "/news" + id + "-1.jpg")
                        .into((ImageView) row.findViewById(R.id.news_image));
                return row;
            }
        };
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long rowId) {
                JSONObject news = adapter.getItem(position);
                String webnews = news.optString("webnews");
                // A missing "webnews" reads as "" through optString, so such items go to
                // news_viewweb with an empty "webnews" extra, not to news_ac.
                Intent detaygit = new Intent(getActivity(), webnews.equals("0") ? news_ac.class : news_viewweb.class);
                detaygit.putExtra("id", news.optString("id"));
                if (!webnews.equals("0")) {
                    detaygit.putExtra("webnews", webnews);
                }
                startActivity(detaygit);
            }
        });

        // Arguments must be set and hold "category", and "key" falls back to "" when absent; a
        // null category makes URLEncoder throw in the background, where it is caught and gives an
        // empty list.
        new PopulateNews().execute(getArguments().getString("category"), getArguments().getString("key", ""));
        return view;
    }

    /***
     * Reads the "info" array of a JSON answer of the news server
     */
    public static JSONArray getInfo(String address) throws IOException, JSONException {
        // The whole body is read line by line and rejoined with "\n"; any network, encoding or
        // JSON error, including a missing "info" key, propagates to the caller.
        HttpURLConnection baglanti = (HttpURLConnection) new URL(address).openConnection();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(baglanti.getInputStream(), "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String satir;
        while ((satir = bufferedReader.readLine()) != null) {
            sb.append(satir).append("\n");
        }
        bufferedReader.close();
        return new JSONObject(sb.toString()).getJSONArray("info");
    }

    /***
     * Class who read the news list from PHP file
     */
    class PopulateNews extends AsyncTask<String, Void, ArrayList<JSONObject>> {
        @Override
        protected ArrayList<JSONObject> doInBackground(String... params) {
            ArrayList<JSONObject> newsList = new ArrayList<>();
            try {
                // Each query value is URL-encoded, so spaces or an & in a search key cannot split
                // the query string.
                JSONArray info = getInfo(apiUrl + "/json_news.php?category=" + URLEncoder.encode(params[0], "UTF-8")
                        + "&key=" + URLEncoder.encode(params[1], "UTF-8")
                        + "&mac=" + URLEncoder.encode(news_viewweb.getMacAddr(), "UTF-8"));
                for (int i = 0; i < info.length(); i++) {
                    newsList.add(info.getJSONObject(i));
                }
            } catch (Exception e) {
                Log.e("Exception", e.toString());
            }
            return newsList;
        }

        @Override
        protected void onPostExecute(ArrayList<JSONObject> newsList) {
            // Clearing first makes each result replace the list rather than extend it.
            adapter.clear();
            adapter.addAll(newsList);
        }
    }
}
