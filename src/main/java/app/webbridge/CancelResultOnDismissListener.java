/*
 * Whenever its dialog is dismissed, for any reason, this cancels the pending JavaScript dialog
 * result and so answers the page's waiting call.
 */
package app.webbridge;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class CancelResultOnDismissListener implements DialogInterface.OnDismissListener {
    public final JsResult result;

    public CancelResultOnDismissListener(JsResult result) {
        this.result = result;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.result.cancel();
    }
}
