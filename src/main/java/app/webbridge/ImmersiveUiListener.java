/*
 * Keeps the window immersive by setting the hide-navigation and fullscreen flags on the decor view
 * again once the system reports both cleared.
 */
package app.webbridge;

import android.view.View;
import android.view.Window;

public final class ImmersiveUiListener implements View.OnSystemUiVisibilityChangeListener {
    public final Window window;

    public ImmersiveUiListener(Window window) {
        this.window = window;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Both flags must be cleared to trigger; e.g. if only FULLSCREEN is still set, the masked
        // value is nonzero and nothing is reapplied.
        if ((visibility & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN)) == 0) {
            this.window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
}
