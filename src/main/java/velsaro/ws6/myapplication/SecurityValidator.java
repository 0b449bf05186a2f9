/*
 * Checks at runtime that the running app matches three fixed identity values: its package name,
 * its display label, and the SHA-256 fingerprint of its first signing certificate. Each check
 * catches any exception and reports false, so a failed lookup counts as a mismatch. validateAll
 * runs all three checks, then shows a long toast for the first failure it finds, but only when it
 * is given an Activity.
 */
package velsaro.ws6.myapplication;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityValidator {
    private static final String TAG = "SecurityValidator";

    // 正确的包名
    private static final String CORRECT_PACKAGE_NAME = "velsaro.ws6.myapplication";
    // 正确的应用名称
    private static final String CORRECT_APP_NAME = "温云";
    // 正确的签名SHA-256
    private static final String CORRECT_SIGNATURE_SHA256 = "95:A1:F1:3D:AB:24:6D:0C:09:6C:49:22:C0:F1:35:AC:A5:15:7B:F1:49:C8:16:05:04:31:14:E1:F7:BC:78:78";

    /**
     * 验证包名
     */
    public static boolean validatePackageName(Context context) {
        try {
            String packageName = context.getPackageName();
            return CORRECT_PACKAGE_NAME.equals(packageName);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 验证应用名称
     */
    public static boolean validateAppName(Context context) {
        try {
            // getApplicationLabel returns a CharSequence; a label that is not a String makes this
            // cast throw, and the catch turns that into false.
            String appName = (String) context.getPackageManager()
                    .getApplicationLabel(context.getApplicationInfo());
            return CORRECT_APP_NAME.equals(appName);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 验证签名
     */
    public static boolean validateSignature(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;

            if (signatures == null || signatures.length == 0) {
                return false;
            }

            // Only the first signature is checked; any further signing certificates are ignored.
            String signatureSHA256 = getSignatureSHA256(signatures[0]);
            // equalsIgnoreCase lets a lowercase hex fingerprint still match the stored uppercase
            // one.
            return CORRECT_SIGNATURE_SHA256.equalsIgnoreCase(signatureSHA256);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取签名的SHA-256指纹
     */
    private static String getSignatureSHA256(Signature signature) {
        try {
            byte[] signatureBytes = signature.toByteArray();
            MessageDigest md = MessageDigest.getInstance("SHA256");
            byte[] digest = md.digest(signatureBytes);
            return bytesToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // An empty string can never equal the stored fingerprint, so a missing digest
            // algorithm makes validateSignature return false.
            return "";
        }
    }

    /**
     * 字节数组转十六进制字符串
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Example: bytes 0x0A and 0xFF give "0A:FF:", and the trailing colon is cut below to leave
        // "0A:FF"; a 32-byte digest gives 95 characters.
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
            sb.append(":");
        }
        // The guard stops an empty array from cutting a character that is not there, so empty
        // input yields an empty string.
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * 显示Toast信息
     */
    private static void showToast(Context context, String message) {
        // Non-Activity contexts get no message at all; posting to the UI thread lets callers on
        // background threads still show the toast.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() ->
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            );
        }
    }

    /**
     * 综合验证（包名+应用名称+签名）
     * @return 是否全部通过
     */
    public static boolean validateAll(Context context) {
        // All three checks run before any result is inspected, so the order of the ifs below only
        // decides which message is shown: package first, then name, then signature.
        boolean packageValid = validatePackageName(context);
        boolean appNameValid = validateAppName(context);
        boolean signatureValid = validateSignature(context);

        if (!packageValid) {
            showToast(context, "包名校验失败：非法包名");
            return false;
        }

        if (!appNameValid) {
            showToast(context, "应用名称校验失败：非法应用名称");
            return false;
        }

        if (!signatureValid) {
            showToast(context, "签名校验失败：非法签名");
            return false;
        }

        return true;
    }
}
