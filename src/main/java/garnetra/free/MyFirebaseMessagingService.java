/*
 * Receives Firebase data messages and turns their title, body, id, youtube and webnews fields into
 * a status-bar notification with a large image. The image is downloaded synchronously by
 * getBitmapFromURL. Tapping the notification opens MainActivity with id and webnews extras, which
 * its notify_id reads to open a detail screen. The notification id and the PendingIntent request
 * code are the same number, not_nu, drawn once for each service instance.
 */
package garnetra.free;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Set by sendNotification just before it is used. It is null when the download or decode
     * fails, and the notification then has no large image.
     */
    Bitmap bitmap;

    String apiUrl = BuildConfig.API_URL;
    /**
     * Fixed at construction, so every notification one service instance posts uses the same id and
     * replaces the previous one.
     */
    final int not_nu = generateRandom();

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Notification Content: " + remoteMessage.getData());
            // The data map becomes a JSONObject, so getString throws JSONException for any missing
            // key. In that case no notification is shown.
            JSONObject jsonResponse = new JSONObject(remoteMessage.getData());
            try {
                String title = jsonResponse.getString("title");
                String message = jsonResponse.getString("body");
                String id = jsonResponse.getString("id");
                String youtube = jsonResponse.getString("youtube");
                String webnews = jsonResponse.getString("webnews");
                if(id==null){
                    String id_none="0";
                    sendNotification(title, message,id_none,youtube,webnews);
                }else{
                    if (!youtube.equals("none")){
                        sendNotification(title, message,id,youtube,webnews);
                    }else{
                        sendNotification(title, message,id,youtube,webnews);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Notification Title: "
                    + remoteMessage.getNotification().getTitle() + " Notification Content: "
                    + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Create and show a simple notification containing the received FCM notification
     * message.
     *
     * @param messageTitle FCM notification title received.
     * @param messageBody FCM notification message body.
     */
    private void sendNotification(String messageTitle, String messageBody,String id, String youtube,String webnews) {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK lets the activity start from a service context. SINGLE_TOP reuses a
        // MainActivity that is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("id",id);
        intent.putExtra("webnews",webnews);

        // Image choice: id "0" uses the general notifications image. A youtube value other than
        // "none" uses that video's YouTube thumbnail. Otherwise the news item's first image is
        // used, built from the id; for example, id 42 gives img/news/42/news42-1.jpg.
        if(id.equals("0")){
            bitmap = getBitmapFromURL(apiUrl + "/images/notifications.jpg");
        }else{
            if(!youtube.equals("none")){
               bitmap = getBitmapFromURL("https://img.youtube.com/vi/" + youtube + "/0.jpg");
            }else {
                bitmap = getBitmapFromURL(apiUrl + "/img/news/" + id + "/news" + id + "-1.jpg");
            }
        }

        // With the same request code and FLAG_UPDATE_CURRENT, a newer notification's extras
        // overwrite those of an earlier pending intent from this instance.
        PendingIntent contentIntent = PendingIntent.getActivity(this,not_nu,intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The values alternate delay and vibration, 500 ms each.
        long[] pattern = {500,500,500,500};

        // Before Lollipop the launcher icon is used and no large icon is set, although the bitmap
        // is still downloaded. From Lollipop on, the bitmap is attached as the large icon.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(messageTitle)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setVibrate(pattern)
                    .setContentIntent(contentIntent);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
            } catch(Exception e ) {
                e.printStackTrace();
            }
            notificationManager.notify(not_nu/* ID of notification */, notificationBuilder.build());
        } else {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_icon)
                    .setContentTitle(messageTitle)
                    .setContentText(messageBody)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                    .setLargeIcon(bitmap)
                    .setAutoCancel(true)
                    .setVibrate(pattern)
                    .setContentIntent(contentIntent);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
            } catch(Exception e ) {
                e.printStackTrace();
            }
            notificationManager.notify(not_nu/* ID of notification */, notificationBuilder.build());
        }
    }

    public int generateRandom(){
        Random random = new Random();
        // nextInt(8999) gives 0 to 8998, so the result falls between 1000 and 9998.
        return random.nextInt(8999) + 1000;
    }

    /**
     * Blocks the calling thread while downloading. It returns null on an I/O error, and
     * decodeStream also yields null for data it cannot decode.
     */
    public Bitmap getBitmapFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
