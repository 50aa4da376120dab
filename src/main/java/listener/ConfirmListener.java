/*
 * Callback for showConfirm, with one method per button, each given the dialog.
 */
package listener;

import android.content.DialogInterface;

/**
 * The two buttons of a confirm dialog.
 */
public interface ConfirmListener {
    void onConfirm(DialogInterface dialog);

    void onCancel(DialogInterface dialog);
}
