// Stand-in for SDL's Java glue (org.libsdl.app.SDLActivity), which no registry serves. It loads
// the native libraries, runs the native main with the arguments, and hands the C side's commands
// to onUnhandledMessage on the UI thread. SDL's surface, input and audio are left out.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class SDLActivity extends Activity {
    private static SDLActivity current;

    protected String[] getLibraries() {
        return new String[] { "main" };
    }

    protected String[] getArguments() {
        return new String[0];
    }

    protected boolean onUnhandledMessage(int command, Object param) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) {
            System.loadLibrary(library);
        }
        current = this;
        // Native main runs synchronously inside onCreate here, unlike SDL, which starts it on its
        // own thread.
        nativeRunMain(getArguments());
    }

    // Called by the C side: the command runs on the UI thread.
    public static boolean sendMessage(int command, int param) {
        SDLActivity activity = current;
        return activity != null && new Handler(Looper.getMainLooper()).post(
                () -> activity.onUnhandledMessage(command, param));
    }

    private static native int nativeRunMain(String[] arguments);
}
