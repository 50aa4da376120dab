/*
 * Cancels the pending JavaScript prompt whenever its dialog is dismissed, so the page's prompt
 * call finishes without an entered value.
 */
package app.webbridge;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

public final class PromptCancelOnDismissListener implements DialogInterface.OnDismissListener {
    public final JsPromptResult promptResult;

    public PromptCancelOnDismissListener(JsPromptResult promptResult) {
        this.promptResult = promptResult;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.promptResult.cancel();
    }
}
