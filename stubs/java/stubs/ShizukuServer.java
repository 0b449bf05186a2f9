/*
 * Unlike the real server, whose calls reach another process, this binder answers in the app's own
 * process with fixed values and no prompt.
 */
package stubs;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;

import moe.shizuku.api.BinderContainer;
import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;

/**
 * Stand-in for the Shizuku server, a host program on the phone that this machine lacks.
 * A local binder that hands itself to the app through its ShizukuProvider, as the real server does.
 * It starts without permission; requestPermission grants it, as when the user taps allow.
 * newProcess runs the command with this machine's sh, to completion, and serves its output.
 */
public class ShizukuServer extends IShizukuService.Stub {
    private IShizukuApplication application;
    private boolean granted;

    /** Hands the binder to the app's ShizukuProvider ("sendBinder"). */
    public void start(Context context) {
        Bundle extras = new Bundle();
        extras.putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", new BinderContainer(this));
        context.getContentResolver().call(Uri.parse("content://" + context.getPackageName() + ".shizuku"),
                "sendBinder", null, extras);
    }

    @Override
    public void attachApplication(IShizukuApplication application, Bundle args) throws RemoteException {
        this.application = application;
        Bundle reply = new Bundle();
        reply.putInt("shizuku:attach-reply-uid", 2000);
        reply.putInt("shizuku:attach-reply-version", 13);
        reply.putInt("shizuku:attach-reply-patch-version", 0);
        reply.putString("shizuku:attach-reply-secontext", "u:r:shell:s0");
        reply.putBoolean("shizuku:attach-reply-permission-granted", granted);
        reply.putBoolean("shizuku:attach-reply-should-show-request-permission-rationale", false);
        application.bindApplication(reply);
    }

    @Override
    public void requestPermission(int requestCode) throws RemoteException {
        granted = true;
        Bundle result = new Bundle();
        result.putBoolean("shizuku:request-permission-reply-allowed", true);
        application.dispatchRequestPermissionResult(requestCode, result);
    }

    @Override
    public boolean checkSelfPermission() {
        return granted;
    }

    @Override
    public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) throws RemoteException {
        if (!granted) {
            throw new SecurityException("Permission denied");
        }
        try {
            File out = File.createTempFile("shizuku", ".out");
            File err = File.createTempFile("shizuku", ".err");
            out.deleteOnExit();
            err.deleteOnExit();
            // 应用不传环境变量和工作目录
            ProcessBuilder builder = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err);
            // The environment and working directory are dropped and the call blocks until the
            // command ends, whereas the real server passes both and returns a running process at
            // once.
            int exitCode = builder.start().waitFor();
            return new FinishedProcess(out, err, exitCode);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A process that has ended: its output files and exit code. */
    private static class FinishedProcess extends IRemoteProcess.Stub {
        private final File out;
        private final File err;
        private final int exitCode;

        FinishedProcess(File out, File err, int exitCode) {
            this.out = out;
            this.err = err;
            this.exitCode = exitCode;
        }

        private static ParcelFileDescriptor open(File file) {
            try {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Read-only /dev/null means nothing can be written to the command's input, unlike the real
         * server, which gives a writable pipe.
         */
        @Override public ParcelFileDescriptor getOutputStream() { return open(new File("/dev/null")); }
        @Override public ParcelFileDescriptor getInputStream() { return open(out); }
        @Override public ParcelFileDescriptor getErrorStream() { return open(err); }
        @Override public int waitFor() { return exitCode; }
        @Override public int exitValue() { return exitCode; }
        @Override public void destroy() { }
        @Override public boolean alive() { return false; }
        @Override public boolean waitForTimeout(long timeout, String unit) { return true; }
    }

    // 应用用不到的接口
    @Override public int getVersion() { return 13; }
    /**
     * Fixed at the shell uid, while the real server reports its actual uid, such as 0 under root.
     */
    @Override public int getUid() { return 2000; }
    @Override public int checkPermission(String permission) { throw new UnsupportedOperationException(); }
    @Override public String getSELinuxContext() { throw new UnsupportedOperationException(); }
    @Override public String getSystemProperty(String name, String defaultValue) { throw new UnsupportedOperationException(); }
    @Override public void setSystemProperty(String name, String value) { throw new UnsupportedOperationException(); }
    @Override public int addUserService(moe.shizuku.server.IShizukuServiceConnection conn, Bundle args) { throw new UnsupportedOperationException(); }
    @Override public int removeUserService(moe.shizuku.server.IShizukuServiceConnection conn, Bundle args) { throw new UnsupportedOperationException(); }
    @Override public boolean shouldShowRequestPermissionRationale() { return false; }
    @Override public void exit() { throw new UnsupportedOperationException(); }
    @Override public void attachUserService(android.os.IBinder binder, Bundle options) { throw new UnsupportedOperationException(); }
    @Override public void dispatchPackageChanged(android.content.Intent intent) { throw new UnsupportedOperationException(); }
    @Override public boolean isHidden(int uid) { throw new UnsupportedOperationException(); }
    @Override public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) { throw new UnsupportedOperationException(); }
    @Override public int getFlagsForUid(int uid, int mask) { throw new UnsupportedOperationException(); }
    @Override public void updateFlagsForUid(int uid, int mask, int value) { throw new UnsupportedOperationException(); }
}
