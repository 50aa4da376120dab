/*
 * Cancels the pending JavaScript dialog result whenever the dialog it is attached to is dismissed,
 * which releases the waiting page script.
 */
package app.webbridge;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class CancelResultDismissListener implements DialogInterface.OnDismissListener {
    public final JsResult result;

    public CancelResultDismissListener(JsResult result) {
        this.result = result;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.result.cancel();
    }
}
