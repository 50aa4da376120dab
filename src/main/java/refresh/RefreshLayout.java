/*
 * Pull-to-refresh container that only watches touches. On down it records where the drag starts if
 * a refresh may begin; on move it fires once the finger is threshold pixels lower; every event is
 * still passed on. The progress indicator is its own first child and is left out when checking the
 * content's scroll. The caller ends a refresh with setRefreshing(false).
 */
package refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Holds the web view. While enabled and not refreshing, a downward drag past the threshold that
 * begins with its child at the top shows a progress indicator and calls the listener;
 * setRefreshing(false) hides it. It only watches the touches, so the child still gets them all.
 */
public class RefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public OnRefreshListener listener;
    public final ProgressBar indicator;
    public final int threshold;
    public boolean refreshing;
    /**
     * NaN means no drag is being tracked; any difference with NaN compares false, so a move then
     * never fires.
     */
    public float startY = Float.NaN;

    public RefreshLayout(Context context) {
        this(context, null);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 64 dp in pixels: 128 px at density 2.0.
        threshold = (int) (64 * getResources().getDisplayMetrics().density);
        indicator = new ProgressBar(context);
        indicator.setVisibility(View.GONE);
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        indicator.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        if (refreshing) {
            // The indicator was added first, so it must be raised to draw over the content added
            // after it.
            indicator.bringToFront();
        }
    }

    /**
     * True when the child is scrolled away from its top.
     */
    public boolean childScrolled() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != indicator && getChildAt(i).getScrollY() > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startY = isEnabled() && !refreshing && !childScrolled() ? ev.getY() : Float.NaN;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isEnabled()
                && ev.getY() - startY > threshold) {
            // Cleared at once, so one drag fires the listener only once, however far it goes on.
            startY = Float.NaN;
            setRefreshing(true);
            if (listener != null) {
                listener.onRefresh();
            }
        }
        // Always forwarded, so the web view scrolls and clicks as usual during a pull.
        return super.dispatchTouchEvent(ev);
    }
}
