/*
 * Sets or restores the status bar colour of an Activity's window. Setting parses a colour string;
 * restoring reads the theme's statusBarColor attribute.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.WindowManager;

/**
 * Colours the status bar of an Activity's window.
 */
public final class StatusBarHelper {
    /**
     * color is #RRGGBB.
     */
    public static void setStatusBarColor(Activity activity, String color) {
        // The window paints a status bar colour only while it draws the system bar backgrounds
        // itself, so this flag must be on before the colour is set.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Color.parseColor throws IllegalArgumentException for text it cannot parse, and nothing
        // here catches it.
        activity.getWindow().setStatusBarColor(Color.parseColor(color));
    }

    /**
     * Gives an Activity's window back its theme's colour; any other context is left alone.
     */
    public static void clearStatusBarColor(Context context) {
        if (context instanceof Activity) {
            TypedArray theme = context.obtainStyledAttributes(new int[] {android.R.attr.statusBarColor});
            ((Activity) context).getWindow().setStatusBarColor(theme.getColor(0, Color.BLACK));
            // Returns the TypedArray to its pool; this must come after the colour has been read
            // from it.
            theme.recycle();
        }
    }
}
