/*
 * Starts and stops the floating window by sending show or hide actions to FloatWindowService.
 * Start first checks overlay permission and asks for it when missing, while stop always sends the
 * hide request. Each resume relabels the start button to match the current permission.
 */
package velsaro.ws6.myapplication;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * 悬浮窗开关功能的Fragment
 */
public class FloatWindowFragment extends Fragment {

    private Button startFloatWindowButton;
    private Button stopFloatWindowButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_float_window, container, false);

        initViews(view);
        setupListeners();

        return view;
    }

    private void initViews(View view) {
        startFloatWindowButton = view.findViewById(R.id.start_float_window_button);
        stopFloatWindowButton = view.findViewById(R.id.stop_float_window_button);

    }

    private void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void setupListeners() {
        startFloatWindowButton.setOnClickListener(v -> {
            // Permission is checked on each click, so one granted while away is used without
            // reloading the fragment.
            if (FloatWindowService.hasOverlayPermission(requireContext())) {
                startFloatWindowService();
            } else {
                // Asking for permission does not start the window; the user must tap again after
                // granting it.
                FloatWindowService.requestOverlayPermission(requireActivity());
            }
        });

        stopFloatWindowButton.setOnClickListener(v -> stopFloatWindowService());
    }

    private void startFloatWindowService() {
        Intent intent = new Intent(requireContext(), FloatWindowService.class);
        intent.setAction("show_float_window");
        // Show and hide are both sent through startService, so the action string is the only thing
        // that tells the two requests apart.
        requireContext().startService(intent);
        // The toast confirms that the request was sent, not that the window appeared.
        Toast.makeText(requireContext(), "悬浮窗已开启", Toast.LENGTH_SHORT).show();
    }

    private void stopFloatWindowService() {
        Intent intent = new Intent(requireContext(), FloatWindowService.class);
        intent.setAction("hide_float_window");
        // Sent even when no window is showing.
        requireContext().startService(intent);
        Toast.makeText(requireContext(), "悬浮窗已关闭", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePermissionStatus();
    }

    private void updatePermissionStatus() {
        // The start button stays clickable; without overlay permission its label says that a
        // click asks for it. This is re-evaluated on every resume.
        if (FloatWindowService.hasOverlayPermission(requireContext())) {
            startFloatWindowButton.setText(R.string.start_float_window);
        } else {
            startFloatWindowButton.setText(R.string.request_overlay_permission);
        }
    }
}
