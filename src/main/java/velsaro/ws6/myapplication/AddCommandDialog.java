/*
 * Builds a modal form with two text fields and hands the typed name and content to a listener when
 * the positive button is pressed, while the negative button only closes it. The static layout
 * helper is shared with the detail dialog, so both dialogs present the same two fields in the same
 * name-then-content order.
 */
package velsaro.ws6.myapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * 添加指令对话框
 */
public class AddCommandDialog {

    /**
     * Receives both values exactly as typed, since nothing in this dialog trims them or rejects
     * empty ones.
     */
    public interface OnAddCommandListener {
        void onAddCommand(String name, String command);
    }

    private final AlertDialog dialog;

    public AddCommandDialog(Activity activity, OnAddCommandListener listener) {
        EditText nameInput = new EditText(activity);
        nameInput.setHint("指令名称");
        EditText commandInput = new EditText(activity);
        commandInput.setHint("指令内容");
        dialog = new AlertDialog.Builder(activity)
                .setTitle("添加指令")
                .setView(form(activity, nameInput, commandInput))
                .setPositiveButton("添加", (d, which) -> listener.onAddCommand(
                        nameInput.getText().toString(), commandInput.getText().toString()))
                .setNegativeButton("取消", null)
                .create();
    }

    /**
     * 名称和内容两个输入框的竖直布局
     */
    static LinearLayout form(Activity activity, EditText nameInput, EditText contentInput) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 16, 32, 0);
        layout.addView(nameInput);
        layout.addView(contentInput);
        return layout;
    }

    public void show() {
        dialog.show();
    }
}
