package garnetra.free;

import android.os.Looper;

import java.util.concurrent.Callable;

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

    /** Runs the main looper until the screen shows what is awaited (AsyncTask, Glide and the server answer on other threads). */
    static void waitFor(Callable<Boolean> shown) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!shown.call()) {
            assertTrue("not shown in time", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
