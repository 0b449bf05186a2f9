/*
 * Runs commands end to end through Shizuku against a server from the stubs package that the test
 * starts in-process. It checks the status text, the permission request and the result dialog. The
 * command writes to standard output, writes to standard error and exits with 3, so a single run
 * shows output lines, prefixed error lines and the exit code. Both a typed command and a saved
 * card are checked.
 */
package velsaro.ws6.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rikka.shizuku.Shizuku;
import stubs.ShizukuServer;

@RunWith(RobolectricTestRunner.class)
public class ShizukuCommandTest {
    /**
     * Exercises all three callbacks: one goes to standard output, two to standard error, and the
     * exit code is 3.
     */
    private static final String COMMAND = "echo one; echo two >&2; exit 3";

    @Before
    @After
    public void noServer() {
        // Hands Shizuku a null binder around every test, so each one starts from the same
        // no-binder state that the no-server test asserts.
        Shizuku.onBinderReceived(null, "velsaro.ws6.myapplication");
    }

    private static String status(AppCompatActivity activity) {
        return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
    }

    /** Starts the stand-in and grants permission through the 请求Shizuku权限 button. */
    private static AppCompatActivity grantedHost() throws Exception {
        new ShizukuServer().start(RuntimeEnvironment.getApplication());
        AppCompatActivity activity = TestSupport.hostMain();
        // Starting the server alone is expected to leave the status at not-authorized until the
        // request button is pressed.
        assertEquals("Shizuku状态: 未授权", status(activity));
        activity.findViewById(R.id.request_permission_button).performClick();
        TestSupport.waitUntil(() -> status(activity).equals("Shizuku状态: 已授权"));
        assertTrue(activity.findViewById(R.id.execute_button).isEnabled());
        return activity;
    }

    private static String awaitResult() throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The exit code is appended last, so seeing its label means every output line has already
        // been shown.
        TestSupport.waitUntil(() -> TestSupport.textOf(dialog.getWindow().getDecorView()).contains("退出码"));
        return TestSupport.textOf(dialog.getWindow().getDecorView());
    }

    @Test
    public void withoutServerStatusIsNotRunningAndRequestSaysSo() throws Exception {
        AppCompatActivity activity = TestSupport.hostMain();
        assertEquals("Shizuku状态: 服务未运行", status(activity));
        assertFalse(activity.findViewById(R.id.execute_button).isEnabled());
        activity.findViewById(R.id.request_permission_button).performClick();
        assertEquals("Shizuku服务未运行，请先安装并启动Shizuku", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void typedCommandRunsThroughShizuku() throws Exception {
        AppCompatActivity activity = grantedHost();
        EditText input = activity.findViewById(R.id.command_input);
        Button execute = activity.findViewById(R.id.execute_button);
        // Blank input is expected to be rejected with a toast before anything runs.
        input.setText("   ");
        execute.performClick();
        assertEquals("请输入命令", ShadowToast.getTextOfLatestToast());

        input.setText(COMMAND);
        execute.performClick();
        String result = awaitResult();
        assertTrue(result, result.contains("执行命令: " + COMMAND));
        assertTrue(result, result.contains("one\n"));
        // Standard error lines appear with the [错误] prefix, which ResultDialog does not add
        // itself, so it comes from the fragment's error handling.
        assertTrue(result, result.contains("[错误] two\n"));
        assertTrue(result, result.contains("退出码: 3"));
    }

    @Test
    public void savedCommandCardRunsThroughShizuku() throws Exception {
        AppCompatActivity activity = grantedHost();
        CommandsTest.addCommand(activity, "测试", COMMAND);
        CommandsTest.card(activity, 0).performClick();
        String result = awaitResult();
        assertTrue(result, result.contains("执行指令: 测试"));
        assertTrue(result, result.contains("one\n"));
        assertTrue(result, result.contains("[错误] two\n"));
        assertTrue(result, result.contains("退出码: 3"));
    }
}
