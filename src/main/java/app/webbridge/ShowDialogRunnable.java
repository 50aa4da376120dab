/*
 * Shows the captured message through AppHelper.showDialog on the bridge's Activity; a non-Activity
 * context makes the run a no-op, and the dialog is not added to the bridge's dialog list.
 */
package app.webbridge;

import android.app.Activity;

import com.ha.webkit.HaJavaScript;

import util.AppHelper;

public final class ShowDialogRunnable implements Runnable {
    public final HaJavaScript script;
    public final String message;

    public ShowDialogRunnable(HaJavaScript script, String message) {
        this.script = script;
        this.message = message;
    }

    @Override
    public void run() {
        if (this.script.context instanceof Activity) {
            AppHelper.showDialog((Activity) this.script.context, this.message);
        }
    }
}
