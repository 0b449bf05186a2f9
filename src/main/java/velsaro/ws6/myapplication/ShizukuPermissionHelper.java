/*
 * Wraps the Shizuku library's permission flow for an Activity: checkAndRequestPermission first
 * confirms that the Shizuku service answers, then reports an existing grant or asks for one,
 * showing a toast for each outcome and for any exception. hasPermission gives the same grant check
 * as a boolean and returns false if the call throws.
 */
package velsaro.ws6.myapplication;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import rikka.shizuku.Shizuku;

public class ShizukuPermissionHelper {
    private static final int PERMISSION_REQUEST_CODE = 1001;

    public static void checkAndRequestPermission(Activity activity) {
        try {
            // 检查Shizuku是否正在运行
            if (!Shizuku.pingBinder()) {
                Toast.makeText(activity, "Shizuku服务未运行，请先安装并启动Shizuku", Toast.LENGTH_LONG).show();
                return;
            }

            // 检查是否已有权限
            if (Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(activity, "已获得Shizuku权限", Toast.LENGTH_SHORT).show();
                return;
            }

            // 请求权限
            Shizuku.requestPermission(PERMISSION_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "无法请求Shizuku权限: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public static boolean hasPermission() {
        try {
            return Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
