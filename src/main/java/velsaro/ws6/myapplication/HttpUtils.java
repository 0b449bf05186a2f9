/*
 * Fetches text over HTTP on a background thread and decodes a JSON configuration into a plain
 * object with Gson. sendGetRequest delivers one callback per call on the main thread: onSuccess
 * with the UTF-8 body for status 200, or onError with the status or the exception message.
 * parseAppConfig decodes a fetched body. Its switch getters compare the field with the literal
 * yes, so any other value, including a missing field, reads as off.
 */
package velsaro.ws6.myapplication;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络请求与应用配置解析
 */
public class HttpUtils {

    public interface HttpRequestListener {
        void onSuccess(String response);

        void onError(String error);
    }

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * 在后台线程发送GET请求，结果回到主线程
     */
    public static void sendGetRequest(String url, HttpRequestListener listener) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Each wait is capped at ten seconds, so an unreachable host ends in onError
                // instead of holding the thread indefinitely.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                int code = connection.getResponseCode();
                // Any status other than 200 is an error, including other 2xx codes such as 204.
                if (code != HttpURLConnection.HTTP_OK) {
                    MAIN_HANDLER.post(() -> listener.onError("HTTP " + code));
                    return;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    in.transferTo(out);
                }
                String response = out.toString("UTF-8");
                MAIN_HANDLER.post(() -> listener.onSuccess(response));
            } catch (Exception e) {
                // String.valueOf turns a null message into the text null rather than passing null
                // to the listener.
                MAIN_HANDLER.post(() -> listener.onError(String.valueOf(e.getMessage())));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * 解析app.json，无法解析时返回null
     */
    public static AppConfig parseAppConfig(String json) {
        try {
            // Returns null both for malformed JSON and for empty input, since Gson yields null for
            // an empty document; fields absent from the JSON stay null.
            return new Gson().fromJson(json, AppConfig.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 应用配置：系统开关与公告，开关取值为"yes"或"no"
     */
    public static class AppConfig {
        String xitong;
        String gonggao;
        String close;
        @SerializedName("gonggao_neirong")
        GonggaoNeirong gonggaoNeirong;

        public boolean isXitongOpen() {
            return "yes".equals(xitong);
        }

        public boolean isShowGonggao() {
            return "yes".equals(gonggao);
        }

        public GonggaoNeirong getGonggaoNeirong() {
            return gonggaoNeirong;
        }

        public boolean canCloseGonggao() {
            return "yes".equals(close);
        }

        public static class GonggaoNeirong {
            @SerializedName("gonggao_diyihang")
            String gonggaoDiyihang;
            @SerializedName("gonggao_dierhang")
            String gonggaoDierhang;
            @SerializedName("gonggao_disanhang")
            String gonggaoDisanhang;

            public String getGonggaoDiyihang() {
                return gonggaoDiyihang;
            }

            public String getGonggaoDierhang() {
                return gonggaoDierhang;
            }

            public String getGonggaoDisanhang() {
                return gonggaoDisanhang;
            }
        }
    }
}
