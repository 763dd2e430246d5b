/*
 * Shows one news item whose id arrives in the starting Intent. onCreate loads the item's image at
 * once from the same path the list uses. GetData then fetches the details through news_all.getInfo
 * and fills in the title and content on the main thread when it finishes.
 */
package garnetra.free;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import garnetra.free.fragment.news_all;

import org.json.JSONObject;

/***
 * Shows a news without a web link: its title, image and text from json_news_details.php
 */
public class news_ac extends AppCompatActivity {
    String apiUrl = BuildConfig.API_URL;
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_ac);

        // The Intent must carry extras holding "id"; the field is read again by GetData's request.
        id = getIntent().getExtras().getString("id");
        Glide.with(this).load(apiUrl + "/img/news/" + id + "/news" + id + "-1.jpg")
                .into((ImageView) findViewById(R.id.news_image));
        new GetData().execute();
    }

    class GetData extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                // Only the first element of "info" is read; an empty array throws JSONException
                // here, which leads to null.
                return news_all.getInfo(apiUrl + "/json_news_details.php?no=" + id).getJSONObject(0);
            } catch (Exception e) {
                Log.e("Exception", e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject news) {
            // A null result means the request or parsing failed; the title and content views then
            // keep whatever the layout gives them.
            if (news != null) {
                ((TextView) findViewById(R.id.news_title)).setText(news.optString("title"));
                ((TextView) findViewById(R.id.news_content)).setText(news.optString("content"));
            }
        }
    }
}
