package garnetra.free;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import newsserver.NewsServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stub news server once a test run and points BuildConfig.API_URL (api.url) at it. */
final class StubServer {
    static String start() throws Exception {
        if (System.getProperty("api.url") == null) {
            System.setProperty("api.url", NewsServer.start(0).url());
        }
        return System.getProperty("api.url");
    }

    /** Asks the server as the app does: a GET, or a POST of the form when there is one. */
    static String call(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(start() + path).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** Runs the main looper until the screen shows what is awaited (AsyncTask, Glide and the server answer on other threads). */
    static void waitFor(Callable<Boolean> shown) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!shown.call()) {
            assertTrue("not shown in time", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits until the AsyncTasks started so far have ended and handed on their results. */
    static void waitForTasks() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
