/*
 * Shows a progress dialog with the captured message on the bridge's Activity and tracks it in the
 * shared dialog list so DismissDialogsRunnable can close it.
 */
package app.webbridge;

import android.app.Activity;

import com.ha.webkit.HaJavaScript;

import java.util.ArrayList;

import util.AppHelper;

public final class ShowWaitRunnable implements Runnable {
    public final HaJavaScript script;
    public final String message;

    public ShowWaitRunnable(HaJavaScript script, String message) {
        this.script = script;
        this.message = message;
    }

    @Override
    public void run() {
        if (this.script.context instanceof Activity) {
            // The dialog list is created on first use; if the context is not an Activity, nothing
            // is shown or stored.
            if (this.script.dialogs == null) {
                this.script.dialogs = new ArrayList<>();
            }

            this.script.dialogs.add(AppHelper.showProgressDialog((Activity) this.script.context, this.message, null, false));
        }
    }
}
