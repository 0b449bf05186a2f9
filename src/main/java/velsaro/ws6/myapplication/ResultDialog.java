/*
 * Collects command output line by line into a scrolling, selectable text view and appends the exit
 * code once it is set. Every mutator rebuilds the whole text from the buffer and the nullable exit
 * code, so clearOutput resets both for a new run.
 */
package velsaro.ws6.myapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 显示命令执行结果的对话框
 */
public class ResultDialog {
    private final AlertDialog dialog;
    private final TextView outputText;
    private final StringBuilder output = new StringBuilder();
    private Integer exitCode;

    public ResultDialog(Activity activity) {
        outputText = new TextView(activity);
        outputText.setPadding(32, 16, 32, 16);
        outputText.setTextIsSelectable(true);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(outputText);
        dialog = new AlertDialog.Builder(activity)
                .setTitle("执行结果")
                .setView(scrollView)
                .setPositiveButton("关闭", (d, which) -> d.dismiss())
                .create();
    }

    public void show() {
        dialog.show();
    }

    public void clearOutput() {
        output.setLength(0);
        exitCode = null;
        refresh();
    }

    public void appendOutput(String line) {
        output.append(line).append("\n");
        refresh();
    }

    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
        refresh();
    }

    private void refresh() {
        // Example: after appending one and two and setting exit code 3, the text is one and two,
        // each followed by a newline, then the exit-code label and 3.
        outputText.setText(exitCode == null ? output : output + "退出码: " + exitCode);
    }
}
