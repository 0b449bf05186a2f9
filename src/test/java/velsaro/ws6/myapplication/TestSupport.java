/*
 * Serves app.json and zx.json from a temporary directory through an in-process server and points
 * the JVM's HTTP proxy at it, so the app's plain-HTTP requests reach these files whatever host
 * they name. hostMain resets both files to the open config, then hosts the main layout in a plain
 * activity that skips MainActivity's checks. The other helpers idle the main looper in a bounded
 * poll and walk view trees depth first to collect text or views of a type.
 */
package velsaro.ws6.myapplication;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.SiteServer;

/** The site stand-in behind the JVM's proxy setting, and the app's layout in a plain activity. */
final class TestSupport {
    static final String OPEN = "{\"xitong\":\"yes\"}";
    private static Path site;
    private static int port;

    /** Serves these app.json and zx.json as http://site.example. */
    static void serveSite(String appJson, String zxJson) throws IOException {
        // The server starts once per JVM and is reused; later calls only rewrite the two files and
        // reset the proxy properties, which one AppConfigTest case points at a closed port.
        if (site == null) {
            site = Files.createTempDirectory("site").toRealPath();
            port = SiteServer.start(site, 0).getAddress().getPort();
        }
        Files.write(site.resolve("app.json"), appJson.getBytes(StandardCharsets.UTF_8));
        Files.write(site.resolve("zx.json"), zxJson.getBytes(StandardCharsets.UTF_8));
        // Only the http scheme reads these properties, so HTTPS requests would not go through the
        // server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** activity_main hosted in a plain androidx activity, behind the signature check. */
    static AppCompatActivity hostMain() throws IOException {
        serveSite(OPEN, OPEN);
        ActivityController<AppCompatActivity> controller =
                Robolectric.buildActivity(AppCompatActivity.class).create();
        controller.get().setContentView(R.layout.activity_main);
        return controller.start().resume().visible().get();
    }

    /** Runs the main looper until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with 20 ms sleeps, about ten seconds plus idle time, before failing;
        // the sleep gives background threads time to post their results.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** All text shown under a view. */
    static String textOf(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(textOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** The views of a type under a view, in order. */
    static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }
}
