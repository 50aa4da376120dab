/*
 * Completes a pending JavaScript prompt from a text-input dialog: confirm passes the entered text
 * back as the prompt's answer, and cancel ends the prompt with no value.
 */
package app.webbridge;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

import listener.PromptListener;

public final class PromptCancelConfirmListener implements PromptListener {
    public final JsPromptResult promptResult;

    public PromptCancelConfirmListener(JsPromptResult promptResult) {
        this.promptResult = promptResult;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.promptResult.cancel();
    }

    @Override
    public void onConfirm(DialogInterface dialog, String input) {
        this.promptResult.confirm(input);
    }
}
