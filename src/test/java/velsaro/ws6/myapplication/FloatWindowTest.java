/*
 * Checks the overlay flow from the main layout's buttons to FloatWindowService. With permission
 * granted, start shows a toast and sends an intent; handed to a separately built service, that
 * intent adds one window. Stop sends an intent that makes the service stop itself and drop the
 * window when destroyed. Without permission, the start button stays enabled and opens the system
 * overlay settings for this package.
 */
package velsaro.ws6.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {

    private static int overlays(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Counts the views attached through the window manager's shadow, which is what addView and
        // removeView change.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().size();
    }

    /** Hands the intent the fragment sent to the service, as the system would. */
    private static ServiceController<FloatWindowService> deliver(ServiceController<FloatWindowService> service) {
        // Robolectric records startService calls instead of running the service, so the recorded
        // intent is replayed here; the service ignores the flags and start id passed with it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return service.withIntent(intent).startCommand(0, 1);
    }

    @Test
    public void withPermissionStartShowsAndStopRemovesTheWindow() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        AppCompatActivity activity = TestSupport.hostMain();
        assertTrue(activity.findViewById(R.id.start_float_window_button).isEnabled());

        activity.findViewById(R.id.start_float_window_button).performClick();
        assertEquals("悬浮窗已开启", ShadowToast.getTextOfLatestToast());
        ServiceController<FloatWindowService> service = Robolectric.buildService(FloatWindowService.class).create();
        // Measured before delivery so the assertion counts only the window this service adds.
        int before = overlays(service.get());
        deliver(service);
        assertEquals(before + 1, overlays(service.get()));

        activity.findViewById(R.id.stop_float_window_button).performClick();
        deliver(service);
        // The hide action only calls stopSelf, so the window stays attached until destroy runs
        // onDestroy.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(before, overlays(service.get()));
    }

    @Test
    public void withoutPermissionStartStaysEnabledAndAsksForIt() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        AppCompatActivity activity = TestSupport.hostMain();
        // 无权限时开启按钮须可点，否则用户无法在此申请权限
        assertTrue(activity.findViewById(R.id.start_float_window_button).isEnabled());
        activity.findViewById(R.id.start_float_window_button).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        assertEquals("package:velsaro.ws6.myapplication", request.getDataString());
    }
}
