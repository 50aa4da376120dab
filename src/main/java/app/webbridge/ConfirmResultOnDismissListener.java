/*
 * Confirms the pending JavaScript dialog result whenever its dialog is dismissed, so closing the
 * dialog counts as acceptance rather than cancel.
 */
package app.webbridge;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class ConfirmResultOnDismissListener implements DialogInterface.OnDismissListener {
    public final JsResult result;

    public ConfirmResultOnDismissListener(JsResult result) {
        this.result = result;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.result.confirm();
    }
}
