/*
 * Runs a shell command through Shizuku on a background thread and relays each line of standard
 * output and standard error, then the exit code, to a listener on the main thread. A second thread
 * drains the error stream while the first drains standard output. The exit code is posted only
 * after both readers have finished, so onCompleted is queued after every line they posted. A
 * failure to start the process is reported through onError with its cause's message.
 */
package velsaro.ws6.myapplication;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import rikka.shizuku.Shizuku;

/**
 * 通过Shizuku执行Shell命令
 */
public class CommandExecutor {

    public interface CommandResultListener {
        void onOutput(String output);

        void onError(String error);

        void onCompleted(int exitCode);
    }

    /**
     * Bound to the main looper so every callback runs on the UI thread, whichever worker thread
     * produced it.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static void executeCommand(String command, CommandResultListener listener) {
        new Thread(() -> {
            try {
                // Shizuku.newProcess 不公开，通过反射调用
                Method newProcess = Shizuku.class.getDeclaredMethod("newProcess",
                        String[].class, String[].class, String.class);
                newProcess.setAccessible(true);
                // Handing the whole string to sh -c lets it contain shell syntax, such as the
                // separators, redirection and exit used by the tests' command.
                Process process = (Process) newProcess.invoke(null,
                        new String[]{"sh", "-c", command}, null, null);

                // 错误输出在另一线程读取，避免缓冲区写满时阻塞
                Thread errorReader = new Thread(() -> readLines(process.getErrorStream(), false, listener));
                errorReader.start();
                readLines(process.getInputStream(), true, listener);
                errorReader.join();
                int exitCode = process.waitFor();
                MAIN_HANDLER.post(() -> listener.onCompleted(exitCode));
            } catch (Exception e) {
                // Reflection wraps the invoked method's own exception in
                // InvocationTargetException, so its cause carries the useful message; other
                // exceptions are reported as they are.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                MAIN_HANDLER.post(() -> listener.onError("无法执行命令: " + cause.getMessage()));
            }
        }).start();
    }

    private static void readLines(InputStream stream, boolean output, CommandResultListener listener) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Copied into an effectively final local so the posted lambda captures this line's
                // value.
                String text = line;
                MAIN_HANDLER.post(() -> {
                    if (output) {
                        listener.onOutput(text);
                    } else {
                        listener.onError(text);
                    }
                });
            }
        } catch (Exception e) {
            MAIN_HANDLER.post(() -> listener.onError(e.getMessage()));
        }
    }
}
