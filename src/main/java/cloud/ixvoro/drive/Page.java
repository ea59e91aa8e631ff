/*
 * Builds a page shell in code: a root frame holding the pull-to-refresh wrapper around a scrolling
 * content column, a title bar drawn over it, and a toast pill drawn on top of both. Window insets
 * are kept in insets and pushed by applyInsets() into the bar height, side padding, spinner
 * offset, spacer heights and toast margin. Callers fill the page with begin(), then title() and
 * their own rows, then end(). Every scroll change runs collapse(), which fades the bar fill,
 * hairline and compact title in as the large title moves under the bar.
 */
package cloud.ixvoro.drive;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** The frame of a page: scrolling content, a title bar, a toast, pull-to-refresh. */
class Page {
    /**
     * Bar height in dp below the top inset; the top spacer and the spinner offset add the same
     * value.
     */
    static final int BAR = 52;

    final Activity activity;
    /**
     * Both names hold the same design object.
     */
    final DriveDesign design, d;
    final FrameLayout root;
    final ScrollView scroll;
    final LinearLayout content;
    final PullRefresh pull;
    final FrameLayout bar;
    final LinearLayout trailing;

    /**
     * Left, top, right and bottom insets in pixels, in the order applyInsets() reads them.
     */
    final int[] insets = new int[4];
    /**
     * Extra dp added to the bottom inset below the last row; the bottom spacer picks a change up
     * on the next end() or applyInsets().
     */
    int bottomRoom = 24;
    /**
     * Extra dp added to the bottom inset under the toast, read only by applyInsets().
     */
    int toastRoom = 24;

    private final TextView compact;
    private final View barBackground;
    private final View hairline;
    private final LinearLayout back;
    private final TextView backLabel;
    private final LinearLayout toast;
    private final Ui.Spinner toastSpinner;
    private final TextView toastText;
    /**
     * Held as one instance so removeCallbacks can cancel an auto-hide posted earlier.
     */
    private final Runnable hide = this::hideToast;

    /**
     * Null until begin() and end() create them; applyInsets() resizes them only once they exist.
     */
    private View topSpace;
    private View bottomSpace;
    /**
     * Row from the last title() since begin(); collapse() measures against it.
     */
    private View largeTitle;

    Page(Activity activity, DriveDesign design) {
        this.activity = activity;
        this.design = d = design;

        root = new FrameLayout(activity);
        root.setBackgroundColor(design.background);

        scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setDefaultFocusHighlightEnabled(false);
        // No focused row should tint the sheet.
        root.setDefaultFocusHighlightEnabled(false);
        content = Ui.column(activity);
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // PullRefresh adds the scroll view as its own child, so only the wrapper goes into root.
        pull = new PullRefresh(activity, design, scroll);
        root.addView(pull, new FrameLayout.LayoutParams(-1, -1));

        // The bar's fill and hairline start clear and fade in as the content scrolls.
        bar = new FrameLayout(activity);
        barBackground = new View(activity);
        barBackground.setBackgroundColor(design.background);
        barBackground.setAlpha(0f);
        bar.addView(barBackground, new FrameLayout.LayoutParams(-1, -1));
        hairline = new View(activity);
        hairline.setBackgroundColor(design.separator);
        hairline.setAlpha(0f);
        // At least one pixel tall, so the line still shows on low densities.
        bar.addView(hairline, new FrameLayout.LayoutParams(-1, Math.max(1, design.dp(0.6f)), Gravity.BOTTOM));

        compact = design.line(activity, "", 17, design.semibold, design.text);
        compact.setGravity(Gravity.CENTER);
        compact.setAlpha(0f);
        FrameLayout.LayoutParams ctl = new FrameLayout.LayoutParams(-1, design.dp(BAR), Gravity.BOTTOM);
        // Leaves 110dp clear on each side of the centred compact title, where the back pill and
        // trailing views sit.
        ctl.leftMargin = ctl.rightMargin = design.dp(110);
        bar.addView(compact, ctl);

        back = Ui.row(activity);
        back.setPadding(design.dp(6), 0, design.dp(12), 0);
        back.setBackground(design.pressable(0, 22));
        back.addView(design.icon(activity, R.drawable.ic_back, design.text), Ui.size(design, 26, 26));
        backLabel = design.line(activity, "", 17, design.regular, design.text);
        backLabel.setMaxWidth(design.dp(150));
        backLabel.setEllipsize(TextUtils.TruncateAt.END);
        back.addView(backLabel);
        back.setVisibility(View.GONE);
        FrameLayout.LayoutParams btl = new FrameLayout.LayoutParams(-2, design.dp(44), Gravity.BOTTOM | Gravity.START);
        btl.leftMargin = design.dp(6);
        btl.bottomMargin = design.dp(4);
        bar.addView(back, btl);

        trailing = Ui.row(activity);
        FrameLayout.LayoutParams ttl = new FrameLayout.LayoutParams(-2, design.dp(BAR), Gravity.BOTTOM | Gravity.END);
        ttl.rightMargin = design.dp(10);
        bar.addView(trailing, ttl);
        // Added after the pull wrapper, so the bar draws over the content; applyInsets() later
        // grows its height by the top inset.
        root.addView(bar, new FrameLayout.LayoutParams(-1, design.dp(BAR)));

        // The toast sits above the bottom inset.
        toast = Ui.row(activity);
        toast.setBackground(design.round(design.primary, 22));
        toast.setPadding(design.dp(18), design.dp(12), design.dp(20), design.dp(12));
        toast.setElevation(design.dp(6));
        toastSpinner = new Ui.Spinner(activity, design.onPrimary);
        toast.addView(toastSpinner, Ui.margins(Ui.size(design, 18, 18), design, 0, 0, 10, 0));
        toastText = design.text(activity, "", 14.5f, design.medium, design.onPrimary);
        toastText.setMaxLines(3);
        toast.addView(toastText);
        toast.setVisibility(View.GONE);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        tp.leftMargin = tp.rightMargin = design.dp(24);
        // Added last, so the toast draws above the bar and content.
        root.addView(toast, tp);

        scroll.setOnScrollChangeListener((view, x, y, ox, oy) -> collapse());

        root.setOnApplyWindowInsetsListener((view, wi) -> {
            // Copies the four inset values, then reapplies them to every view that depends on
            // them.
            System.arraycopy(Edge.insets(wi, false), 0, insets, 0, 4);
            applyInsets();
            return wi;
        });
    }

    void applyInsets() {
        // For example a 24px top inset at density 2 gives a bar of 24 + 104 = 128px; the top
        // spacer and the spinner offset use the same sum, so the first row starts just below the
        // bar.
        bar.getLayoutParams().height = insets[1] + design.dp(BAR);
        bar.setPadding(insets[0], 0, insets[2], 0);
        bar.requestLayout();
        content.setPadding(insets[0], 0, insets[2], 0);
        pull.offset(insets[1] + design.dp(BAR));
        if (topSpace != null) {
            topSpace.getLayoutParams().height = insets[1] + design.dp(BAR);
            topSpace.requestLayout();
        }
        if (bottomSpace != null) {
            bottomSpace.getLayoutParams().height = insets[3] + design.dp(bottomRoom);
            bottomSpace.requestLayout();
        }
        ((FrameLayout.LayoutParams) toast.getLayoutParams()).bottomMargin = insets[3] + design.dp(toastRoom);
        toast.requestLayout();
    }

    // ------------------------------------------------------------------- toasts

    void toast(String message, boolean spinner) {
        // Cancels the earlier auto-hide so it cannot cut this newer message short.
        toast.removeCallbacks(hide);
        toastText.setText(message);
        toastSpinner.setVisibility(spinner ? View.VISIBLE : View.GONE);
        toastSpinner.spin(spinner);
        toast.announceForAccessibility(message);
        // A toast that is already visible only changes its text, with no second entrance; the
        // animation to full view then replaces a hide still running, whose end action never runs.
        if (toast.getVisibility() != View.VISIBLE) {
            toast.setVisibility(View.VISIBLE);
            toast.setAlpha(0f);
            // Starting 12dp low makes the pill rise as it fades in.
            toast.setTranslationY(design.dp(12));
        }
        toast.animate().alpha(1f).translationY(0).setDuration(200).start();
        // Only toasts without a spinner hide themselves, after 2200ms plus 40ms per character,
        // capped at 6000ms: 50 characters stay 4200ms and 95 or more reach the cap; a spinner
        // toast stays until hideToast() or another toast().
        if (!spinner) toast.postDelayed(hide, Math.min(6000, 2200 + 40L * message.length()));
    }

    void hideToast() {
        toast.removeCallbacks(hide);
        // Nothing to do once gone; the end action sets GONE and stops the spinner.
        if (toast.getVisibility() != View.VISIBLE) return;
        toast.animate().alpha(0f).translationY(design.dp(12)).setDuration(180)
                .withEndAction(() -> {
                    toast.setVisibility(View.GONE);
                    toastSpinner.spin(false);
                }).start();
    }

    // ----------------------------------------------------------------- content

    /**
     * Opens the scrollable content. The first line clears the bar.
     */
    void begin() {
        // Clearing the title makes collapse() use the plain scroll fade until title() is called
        // again.
        content.removeAllViews();
        largeTitle = null;
        topSpace = new View(activity);
        // Spacer as tall as the bar plus the top inset, so at zero scroll the first row is not
        // under the bar.
        content.addView(topSpace, new LinearLayout.LayoutParams(-1, insets[1] + design.dp(BAR)));
    }

    /**
     * Ends the content with the bottom room above the bottom inset.
     */
    void end() {
        bottomSpace = new View(activity);
        content.addView(bottomSpace, new LinearLayout.LayoutParams(-1, insets[3] + design.dp(bottomRoom)));
        // Posted so the bar state is recomputed for the rebuilt content after this call returns.
        scroll.post(this::collapse);
    }

    /** The large title, with an optional trailing view; a click action makes it a space switcher. */
    LinearLayout title(String text, View tail, Runnable onTailClick) {
        LinearLayout row = Ui.row(activity);
        row.setPadding(design.dp(20), design.dp(2), design.dp(20), design.dp(10));
        TextView title = design.text(activity, text, 32, design.bold, design.text);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setLetterSpacing(-0.025f);

        LinearLayout head = Ui.row(activity);
        // Weight 1 lets the title take the width left beside the tail and ellipsize on its second
        // line.
        head.addView(title, new LinearLayout.LayoutParams(-2, -2, 1));
        if (tail != null) {
            head.addView(tail, Ui.margins(Ui.size(design, 22, 22), design, 6, 4, 0, 0));
        }
        if (onTailClick != null) {
            head.setBackground(design.pressable(0, 12));
            Ui.click(head, onTailClick);
            // The accessibility label adds a space-switching hint to the title text.
            head.setContentDescription(text + ", changer d’espace");
        }
        row.addView(head, new LinearLayout.LayoutParams(-2, -2, 0));
        content.addView(row, Ui.fill());
        // Recorded for collapse(), while the compact bar title takes the same text.
        largeTitle = row;
        compact.setText(text);
        return row;
    }

    /** Configures the pill on the left of the bar. */
    void back(String titleOfParent, Runnable action) {
        // A null action hides the pill.
        if (action == null) {
            back.setVisibility(View.GONE);
            return;
        }
        back.setVisibility(View.VISIBLE);
        backLabel.setText(titleOfParent);
        back.setContentDescription("Retour à " + titleOfParent);
        Ui.click(back, action);
    }

    /** Crossfades the compact title against the large one. */
    void collapse() {
        float progress;
        if (largeTitle == null) {
            // Without a large title the compact title fades in over the first 12dp of scroll.
            progress = Math.min(1f, scroll.getScrollY() / (float) design.dp(12));
        } else {
            // The compact title shows once about half of the large title has passed under the bar.
            float trigger = largeTitle.getTop() + largeTitle.getHeight() * 0.55f - insets[1] - design.dp(BAR);
            // At density 1 with a 24px top inset, a title row at top 76 and 60 tall gives trigger
            // 76 + 33 - 24 - 52 = 33, so scroll 42 gives (42 - 33) / 18 = 0.5; progress is clamped
            // to 0..1.
            progress = Math.max(0, Math.min(1, (scroll.getScrollY() - trigger) / design.dp(18)));
        }
        compact.setAlpha(progress);
        // The fill fades in sooner than the compact title.
        barBackground.setAlpha(Math.min(1f, scroll.getScrollY() / (float) design.dp(10)));
        // The hairline follows the compact title rather than the fill.
        hairline.setAlpha(progress);
    }

    /** Slides and fades the content in from the given direction. */
    void enter(int direction) {
        // With animations off the content keeps its current alpha and position.
        if (!Ui.animations()) return;
        content.setAlpha(0f);
        // A positive direction starts 28dp to the right and a negative one to the left, while 0
        // only fades, over a shorter 180ms.
        content.setTranslationX(design.dp(28) * direction);
        content.animate().alpha(1f).translationX(0).setDuration(direction == 0 ? 180 : 260)
                .setInterpolator(new DecelerateInterpolator(1.6f)).start();
    }
}
