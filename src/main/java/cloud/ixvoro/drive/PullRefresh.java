/*
 * Wraps a scroll view with a spinner drawn behind it and turns a downward drag, started while the
 * scroll view is at its top, into a pull that translates the scroll view by a damped distance as
 * the spinner fades in. Releasing past 76dp holds the content 48dp down, spins, and runs the
 * action set with onRefresh(); the owner then calls done() to slide it back. With no action set,
 * or while a refresh runs, no drag is taken over and touches stay with the scroll view.
 */
package cloud.ixvoro.drive;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ScrollView;

/**
 * Pull-to-refresh for a scroll view.
 */
final class PullRefresh extends FrameLayout {
    private final DriveDesign design;
    private final ScrollView scroll;
    private final Ui.Spinner spinner;
    /**
     * Travel in pixels before a move counts as a drag.
     */
    private final int slop;

    private float startY;
    private boolean dragging;
    private boolean refreshing;
    /**
     * Damped pull distance in pixels, compared with the threshold on release.
     */
    private float pull;
    private Runnable listener;

    PullRefresh(Context context, DriveDesign design, ScrollView scroll) {
        super(context);
        this.design = design;
        this.scroll = scroll;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();

        // Behind the content: it shows as the sheet is pulled down.
        spinner = new Ui.Spinner(context, design.text2);
        spinner.setAlpha(0f);
        // Added before the scroll view, so it draws underneath and shows only where the content is
        // pulled away.
        addView(spinner, new LayoutParams(design.dp(26), design.dp(26), Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        addView(scroll, new LayoutParams(-1, -1));
    }

    void onRefresh(Runnable action) { this.listener = action; }

    /** Keep the spinner below the bar / status inset. */
    void offset(int top) {
        ((LayoutParams) spinner.getLayoutParams()).topMargin = top + design.dp(10);
        spinner.requestLayout();
    }

    private float threshold() { return design.dp(76); }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (listener == null || refreshing) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move past the slop while the scroll view cannot scroll further
                // up takes over; from then on the moves arrive in onTouchEvent.
                if (!scroll.canScrollVertically(-1) && event.getY() - startY > slop) {
                    dragging = true;
                    // Restarting from here makes the pull begin at zero rather than jump by the
                    // slop distance.
                    startY = event.getY();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a drag, the frame's own touch handling applies.
        if (!dragging) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float delta = Math.max(0, event.getY() - startY);
                // Resistance: the further the pull, the less the gain.
                pull = delta * 0.5f / (1 + delta / design.dp(600));
                scroll.setTranslationY(pull);
                // The spinner is fully visible at half the threshold, and its progress passes 1
                // beyond the threshold.
                spinner.setAlpha(Math.min(1f, pull / (threshold() * 0.5f)));
                spinner.progress(pull / threshold());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // A cancel always settles back, even past the threshold.
                if (pull >= threshold() && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    refreshing = true;
                    spinner.spin(true);
                    scroll.animate().translationY(design.dp(48)).setDuration(180).start();
                    listener.run();
                } else {
                    settle();
                }
                pull = 0;
                return true;
            default:
                return true;
        }
    }

    void done() {
        // A call with no refresh running does nothing.
        if (!refreshing) return;
        refreshing = false;
        settle();
    }

    boolean refreshing() { return refreshing; }

    private void settle() {
        scroll.animate().translationY(0).setDuration(240)
                .setInterpolator(new DecelerateInterpolator()).start();
        spinner.animate().alpha(0f).setDuration(200)
                .withEndAction(() -> spinner.spin(false)).start();
    }
}
