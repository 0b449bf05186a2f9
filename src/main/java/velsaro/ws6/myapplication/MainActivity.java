/*
 * Runs SecurityValidator.validateAll first and finishes without setting the layout if it fails;
 * the return after finish stops onCreate from inflating the layout anyway.
 */
package velsaro.ws6.myapplication;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import rikka.shizuku.Shizuku;

/**
 * 主界面：先校验应用，再显示悬浮窗和指令两个Fragment
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!SecurityValidator.validateAll(this)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
    }

    /**
     * Shizuku的binder是否已收到
     */
    public boolean isShizukuInitialized() {
        return Shizuku.pingBinder();
    }
}
