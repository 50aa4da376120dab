/*
 * Maps a two-button confirm dialog onto a pending JavaScript result: onConfirm accepts it,
 * onCancel rejects it, and each answers the page's waiting dialog call.
 */
package app.webbridge;

import android.content.DialogInterface;
import android.webkit.JsResult;

import listener.ConfirmListener;

public final class ConfirmCancelListener implements ConfirmListener {
    public final JsResult result;

    public ConfirmCancelListener(JsResult result) {
        this.result = result;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.result.cancel();
    }

    @Override
    public void onConfirm(DialogInterface dialog) {
        this.result.confirm();
    }
}
