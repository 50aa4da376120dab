/*
 * Passes the captured color string to StatusBarHelper; unlike ClearStatusBarColorRunnable, it
 * casts the bridge's context to Activity, so that context must be an Activity.
 */
package app.webbridge;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.ha.webkit.HaJavaScript;

import util.StatusBarHelper;

public final class SetStatusBarColorRunnable implements Runnable {
    public final HaJavaScript script;
    public final String color;

    public SetStatusBarColorRunnable(HaJavaScript script, String color) {
        this.script = script;
        this.color = color;
    }

    @Override
    @SuppressLint("NewApi")
    public void run() {
        StatusBarHelper.setStatusBarColor((Activity) this.script.context, this.color);
    }
}
