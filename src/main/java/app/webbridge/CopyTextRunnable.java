/*
 * Captures a script bridge and a text at construction, then hands that text to AppHelper.copyText
 * with the bridge's context when the task runs.
 */
package app.webbridge;

import android.annotation.SuppressLint;

import com.ha.webkit.HaJavaScript;

import util.AppHelper;

public final class CopyTextRunnable implements Runnable {
    public final HaJavaScript script;
    public final String text;

    public CopyTextRunnable(HaJavaScript script, String text) {
        this.script = script;
        this.text = text;
    }

    @Override
    @SuppressLint("NewApi")
    public void run() {
        AppHelper.copyText(this.script.context, this.text);
    }
}
