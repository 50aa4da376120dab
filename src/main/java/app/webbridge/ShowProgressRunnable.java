/*
 * Opens a non-cancelable-flagged progress dialog with the captured message and appends it to the
 * bridge's shared dialog list, which DismissDialogsRunnable later drains.
 */
package app.webbridge;

import android.app.Activity;

import com.ha.webkit.HaJavaScript;

import java.util.ArrayList;

import util.AppHelper;

public final class ShowProgressRunnable implements Runnable {
    public final HaJavaScript script;
    public final String message;

    public ShowProgressRunnable(HaJavaScript script, String message) {
        this.script = script;
        this.message = message;
    }

    @Override
    public void run() {
        if (this.script.context instanceof Activity) {
            // The list is created lazily, so it stays null until the first tracked dialog is
            // shown; a non-Activity context skips all of this.
            if (this.script.dialogs == null) {
                this.script.dialogs = new ArrayList<>();
            }

            this.script.dialogs.add(AppHelper.showProgressDialog((Activity) this.script.context, this.message, null, false));
        }
    }
}
