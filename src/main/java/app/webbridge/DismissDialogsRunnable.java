/*
 * Drains the bridge's shared dialog list from the front, dismissing each entry that is still
 * showing.
 */
package app.webbridge;

import android.app.Dialog;

import com.ha.webkit.HaJavaScript;

public final class DismissDialogsRunnable implements Runnable {
    public final HaJavaScript script;

    public DismissDialogsRunnable(HaJavaScript script) {
        this.script = script;
    }

    @Override
    public void run() {
        while (this.script.dialogs.size() > 0) {
            Dialog dialog = this.script.dialogs.get(0);

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            // Removed even when null or already hidden, so the list always shrinks and the loop
            // ends.
            this.script.dialogs.remove(0);
        }
    }
}
