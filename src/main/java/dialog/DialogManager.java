/*
 * Static queue of alert messages, filled from any thread and drained into dialogs on the main
 * thread. All three methods lock the class, so add and show never interleave.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;

import util.AppHelper;

import java.util.ArrayList;

/**
 * Shows the messages that the bridge's showAlert handed it, and keeps those dialogs until
 * dismissAll.
 */
public final class DialogManager {
    public static final ArrayList<String> messages = new ArrayList<>();
    public static final ArrayList<Dialog> dialogs = new ArrayList<>();

    public static synchronized void add(String message) {
        messages.add(message);
    }

    /**
     * Shows each queued message as its own dialog, oldest first, then empties the queue; with no
     * messages it does nothing.
     */
    public static synchronized void show(Activity activity) {
        for (String message : messages) {
            dialogs.add(AppHelper.showDialog(activity, message));
        }
        messages.clear();
    }

    public static synchronized void dismissAll() {
        for (Dialog dialog : dialogs) {
            dialog.dismiss();
        }
        dialogs.clear();
    }
}
