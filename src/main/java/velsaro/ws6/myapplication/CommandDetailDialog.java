/*
 * Shows a saved command's name and content in editable fields and offers three actions: run, save
 * and delete. The run and delete callbacks receive the values the dialog was opened with, so edits
 * in the fields reach only the save callback, which gets both the original pair and the current
 * text.
 */
package velsaro.ws6.myapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

/**
 * 指令详情对话框：执行、编辑保存或删除指令
 */
public class CommandDetailDialog {

    public interface OnCommandDetailListener {
        void onExecuteCommand(String originalName, String originalContent);

        void onSaveCommand(String originalName, String originalContent, String newName, String newContent);

        void onDeleteCommand(String originalName, String originalContent);
    }

    private final AlertDialog dialog;

    public CommandDetailDialog(Activity activity, String name, String content, OnCommandDetailListener listener) {
        EditText nameInput = new EditText(activity);
        nameInput.setHint("指令名称");
        nameInput.setText(name);
        EditText contentInput = new EditText(activity);
        contentInput.setHint("指令内容");
        contentInput.setText(content);
        dialog = new AlertDialog.Builder(activity)
                .setTitle("指令详情")
                .setView(AddCommandDialog.form(activity, nameInput, contentInput))
                .setPositiveButton("执行", (d, which) -> listener.onExecuteCommand(name, content))
                .setNeutralButton("保存", (d, which) -> listener.onSaveCommand(name, content,
                        nameInput.getText().toString(), contentInput.getText().toString()))
                .setNegativeButton("删除", (d, which) -> listener.onDeleteCommand(name, content))
                .create();
    }

    public void show() {
        dialog.show();
    }
}
