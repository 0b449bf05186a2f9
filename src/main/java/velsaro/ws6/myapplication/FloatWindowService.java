/*
 * Shows one layout as a system overlay window while the service runs, driven by the action string
 * of the intent passed to startService. A show action adds the view once and a hide action stops
 * the service. onDestroy removes the view, so the window lasts as long as the service. The static
 * helpers check and request the overlay permission that adding the window needs.
 */
package velsaro.ws6.myapplication;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

/**
 * 悬浮窗服务
 */
public class FloatWindowService extends Service {

    private WindowManager windowManager;
    private View floatView;

    public static boolean hasOverlayPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public static void requestOverlayPermission(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action leaves the window as it is; START_NOT_STICKY keeps
        // the system from recreating the service with a null intent after killing it.
        String action = intent != null ? intent.getAction() : null;
        if ("show_float_window".equals(action)) {
            showFloatWindow();
        } else if ("hide_float_window".equals(action)) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void showFloatWindow() {
        // 只添加一次
        if (floatView != null) {
            return;
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        floatView = LayoutInflater.from(this).inflate(R.layout.float_window, null);
        // FLAG_NOT_FOCUSABLE keeps key input going to the app underneath, and TRANSLUCENT lets the
        // layout have transparent areas.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        windowManager.addView(floatView, params);
    }

    @Override
    public void onDestroy() {
        // Skipped when no window was added, for example when the service was only started with the
        // hide action.
        if (floatView != null) {
            windowManager.removeView(floatView);
            floatView = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
