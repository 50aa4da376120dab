/*
 * Callback for showPrompt; onConfirm receives the edit field's text as it reads when the button is
 * pressed.
 */
package listener;

import android.content.DialogInterface;

/**
 * The two buttons of a prompt dialog; confirm hands on the typed text.
 */
public interface PromptListener {
    void onConfirm(DialogInterface dialog, String input);

    void onCancel(DialogInterface dialog);
}
