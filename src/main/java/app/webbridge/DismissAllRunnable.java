/*
 * Runnable that asks DialogManager to dismiss all of its dialogs.
 */
package app.webbridge;

import dialog.DialogManager;

public final class DismissAllRunnable implements Runnable {
    public DismissAllRunnable() {
    }

    @Override
    public void run() {
        DialogManager.dismissAll();
    }
}
