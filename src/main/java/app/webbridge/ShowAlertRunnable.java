/*
 * Calls DialogManager.show with the bridge's Activity; if the bridge's context is not an Activity,
 * running this task does nothing.
 */
package app.webbridge;

import android.app.Activity;

import com.ha.webkit.HaJavaScript;

import dialog.DialogManager;

public final class ShowAlertRunnable implements Runnable {
    public final HaJavaScript script;

    public ShowAlertRunnable(HaJavaScript script) {
        this.script = script;
    }

    @Override
    public void run() {
        if (this.script.context instanceof Activity) {
            DialogManager.show((Activity) this.script.context);
        }
    }
}
