/*
 * Wraps a status bar color reset for the script bridge's context in a Runnable, so a caller can
 * post it instead of running it inline.
 */
package app.webbridge;

import android.annotation.SuppressLint;

import com.ha.webkit.HaJavaScript;

import util.StatusBarHelper;

public final class ClearStatusBarColorRunnable implements Runnable {
    public final HaJavaScript script;

    public ClearStatusBarColorRunnable(HaJavaScript script) {
        this.script = script;
    }

    @Override
    @SuppressLint("NewApi")
    public void run() {
        StatusBarHelper.clearStatusBarColor(this.script.context);
    }
}
