/*
 * Sets the host Activity's result code and returns its own launching Intent as data; the bridge's
 * context must be an Activity, because it is cast without a check.
 */
package app.webbridge;

import android.app.Activity;

import com.ha.webkit.HaJavaScript;

public final class SetResultRunnable implements Runnable {
    public final HaJavaScript script;
    public final int resultCode;

    public SetResultRunnable(HaJavaScript script, int resultCode) {
        this.script = script;
        this.resultCode = resultCode;
    }

    @Override
    public void run() {
        ((Activity) this.script.context).setResult(this.resultCode, ((Activity) this.script.context).getIntent());
    }
}
