/*
 * Checks how the command fragment reacts to the app.json and zx.json served by TestSupport. It
 * expects an announcement dialog when both switches are open. It expects a finished activity when
 * a switch is not yes, when the JSON lacks the switch or is not JSON, or when the site cannot be
 * reached. The @After hook restores both files to the open state so later tests in the same JVM
 * start from a working site.
 */
package velsaro.ws6.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    /**
     * Three lines that the announcement dialog is expected to join with newlines into its message.
     */
    private static final String LINES = "\"gonggao_neirong\":{\"gonggao_diyihang\":\"第一行\","
            + "\"gonggao_dierhang\":\"第二行\",\"gonggao_disanhang\":\"第三行\"}";

    @After
    public void siteBack() throws Exception {
        TestSupport.serveSite(TestSupport.OPEN, TestSupport.OPEN);
    }

    /** The fragment alone in a plain activity, fetching the config from the site as set up. */
    private static AppCompatActivity host() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new CommandFragment()).commitNow();
        return activity;
    }

    private static AlertDialog announcement(String close) throws Exception {
        TestSupport.serveSite("{\"xitong\":\"yes\",\"gonggao\":\"yes\",\"close\":\"" + close + "\"," + LINES + "}",
                TestSupport.OPEN);
        AppCompatActivity activity = host();
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // The short sleep and extra idle give any later dialog or finish call time to run, so the
        // check that the activity is still open means something.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("系统公告", shadowOf(dialog).getTitle().toString());
        assertEquals("第一行\n第二行\n第三行", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void closableAnnouncementShowsWithOk() throws Exception {
        AlertDialog dialog = announcement("yes");
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertTrue(shadowOf(dialog).isCancelable());
    }

    @Test
    public void nonClosableAnnouncementHasNoButtonAndCannotBeCancelled() throws Exception {
        AlertDialog dialog = announcement("no");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void closedSwitchBadConfigOrUnreachableSiteFinish() throws Exception {
        // Each pair is app.json then zx.json; the second case expects the yes comparison to be
        // case-sensitive, and the third expects a missing xitong to count as closed.
        String[][] cases = {
                {"{\"xitong\":\"no\"}", TestSupport.OPEN},
                {TestSupport.OPEN, "{\"xitong\":\"YES\"}"},
                {TestSupport.OPEN, "{}"},
                {"不是JSON", TestSupport.OPEN},
        };
        for (String[] site : cases) {
            TestSupport.serveSite(site[0], site[1]);
            AppCompatActivity activity = host();
            TestSupport.waitUntil(activity::isFinishing);
        }
        // Pointing the proxy at a port that was just bound and then closed makes the connection
        // fail, which is also expected to finish the activity.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        AppCompatActivity activity = host();
        TestSupport.waitUntil(activity::isFinishing);
    }
}
