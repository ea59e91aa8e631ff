package cloud.ixvoro.drive;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/// A bottom sheet built entirely from views, inside a full-screen dialog
/// window with a scrim.
///
/// The builder is declarative: [header], then [message], then [action]s,
/// then [buttons], read like the screen they produce. A drag of the grip
/// dismisses it, as does a tap on the scrim.
///
/// Everything it asks of the user passes through [Answer], and "dismissed"
/// simply never calls it.
final class Sheet {

    /**
     * Receives what the user gave. From prompt() it is called at most once, with trimmed text that
     * is never empty.
     */
    interface Answer { void accept(String value); }

    private final Activity activity;
    private final DriveDesign d;
    private final Dialog dialog;
    private final FrameLayout scrim;
    private final LinearLayout panel;
    private final LinearLayout body;
    /**
     * The block new action rows go into. When it is null, the next action opens a fresh block.
     */
    private LinearLayout group;
    /**
     * True when the last thing added to the body was an action block, so the next block gets a
     * 12dp gap. Any other kind of content clears it.
     */
    private boolean afterGroup;
    private View focus;
    /**
     * Set on the first dismiss() and never reset, so one sheet closes only once.
     */
    private boolean closing;

    Sheet(Activity activity, DriveDesign d) {
        this.activity = activity;
        this.d = d;
        this.dialog = new Dialog(activity, R.style.DriveSheet);

        scrim = new FrameLayout(activity);
        scrim.setBackgroundColor(d.scrim);
        scrim.setOnClickListener(v -> dismiss());

        panel = Ui.column(activity);
        GradientDrawable sheet = new GradientDrawable();
        sheet.setColor(d.sheet);
        float r = d.dp(26);
        // Only the two top corners are rounded. The panel sits flush against the bottom edge.
        sheet.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        panel.setBackground(sheet);
        panel.setClickable(true); // a touch on the sheet must not dismiss it

        // The grip, for dragging.
        FrameLayout grip = new FrameLayout(activity);
        View handle = new View(activity);
        handle.setBackground(d.round(
            d.dark ? 0xFF3A4458 : 0xFFCBD3DE, 3));
        grip.addView(handle, new FrameLayout.LayoutParams(
            d.dp(36), d.dp(5), Gravity.CENTER));
        // The grip is 22dp tall. drag() accepts a slightly taller 28dp band at the top of the
        // panel.
        panel.addView(grip, new LinearLayout.LayoutParams(-1, d.dp(22)));

        ScrollView scroll = new ScrollView(activity);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        body = Ui.column(activity);
        body.setPadding(d.dp(16), d.dp(4), d.dp(16), d.dp(12));
        scroll.addView(body);
        panel.addView(scroll, Ui.fill());
        scrim.addView(panel, new FrameLayout.LayoutParams(
            -1, -2, Gravity.BOTTOM));

        // The listener sits on the whole panel. drag() limits dragging to the top band.
        drag(panel);

        dialog.setContentView(scrim);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The window fills the screen so the scrim covers everything behind the sheet.
            w.setLayout(-1, -1);
            w.setWindowAnimations(0); // the sheet animates itself below
            w.setStatusBarColor(Color.TRANSPARENT);
            w.setNavigationBarColor(Color.TRANSPARENT);
            // With resize, the keyboard shrinks the window, and the bottom-anchored panel rises
            // above it.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // The dialog is a separate window: it only inherits the
            // activity's capture protection if it is copied over.
            if ((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SECURE) != 0) {
                w.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            Edge.apply(w, d);
        }
        scrim.setOnApplyWindowInsetsListener((v, insets) -> {
            int[] in = Edge.insets(insets, true);
            // The bottom inset becomes padding inside the panel. Its background still reaches the
            // screen edge while the rows stay clear of the bar.
            panel.setPadding(0, 0, 0, in[3]);
            // Keep the top of the sheet clear of the status bar.
            ((FrameLayout.LayoutParams) panel.getLayoutParams())
                .topMargin = in[1] + d.dp(48);
            return insets;
        });
        // The entry animation starts only once the window is shown.
        dialog.setOnShowListener(d2 -> enter());
    }

    /// The title block: a glyph, a title that may run to two lines, the
    /// detail under it.
    Sheet header(View glyph, String title, String detail) {
        LinearLayout head = Ui.row(activity);
        head.setPadding(d.dp(4), d.dp(6), d.dp(4), d.dp(14));
        if (glyph != null) {
            head.addView(glyph, Ui.margins(Ui.size(d, 48, 48), d, 0, 0, 14, 0));
        }
        LinearLayout text = Ui.column(activity);
        TextView t = d.text(activity, title, 18, d.semibold, d.text);
        t.setMaxLines(2);
        t.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        text.addView(t);
        if (detail != null && !detail.isEmpty()) {
            TextView de = d.text(activity, detail, 13.5f, d.regular, d.text2);
            de.setPadding(0, d.dp(4), 0, 0);
            text.addView(de);
        }
        head.addView(text, Ui.weight());
        body.addView(head, Ui.fill());
        // A header breaks any open block, so actions after it start a new one.
        group = null;
        afterGroup = false;
        return this;
    }

    Sheet message(String text) {
        TextView t = d.text(activity, text, 15, d.regular, d.text2);
        t.setLineSpacing(0, 1.3f);
        t.setPadding(d.dp(4), 0, d.dp(4), d.dp(16));
        body.addView(t, Ui.fill());
        group = null;
        afterGroup = false;
        return this;
    }

    /// Starts a new rounded block for the actions that follow.
    Sheet group() {
        group = null; // taken on first action, so an empty group is no group
        return this;
    }

    Sheet action(int iconRes, String label, Runnable run) {
        return action(iconRes, label, false, false, run);
    }

    Sheet action(int iconRes, String label, boolean danger,
                 boolean chosen, Runnable run) {
        if (group == null) {
            group = Ui.group(activity, d);
            if (d.dark) {
                // The sheet is raised above the background, so the group must
                // rise above the sheet to be visible at all.
                group.setBackground(d.round(d.raised, 18));
            }
            body.addView(group, Ui.margins(Ui.fill(), d, 0,
                afterGroup ? 12 : 0, 0, 0));
            afterGroup = true;
        }
        LinearLayout row = Ui.row(activity);
        row.setMinimumHeight(d.dp(52));
        row.setPadding(d.dp(16), d.dp(6), d.dp(14), d.dp(6));
        int ink = danger ? d.danger : d.text;
        if (iconRes != 0) {
            row.addView(d.icon(activity, iconRes,
                danger ? d.danger : d.text2), Ui.margins(
                    Ui.size(d, 22, 22), d, 0, 0, 14, 0));
        }
        row.addView(d.line(activity, label, 16, d.regular, ink), Ui.weight());
        if (chosen) {
            row.addView(d.icon(activity, R.drawable.ic_check,
                d.dark ? d.accent : d.text), Ui.size(d, 20, 20));
        }
        row.setBackground(d.pressable(Color.TRANSPARENT, 0));
        // The sheet starts closing before the callback runs, so the callback may open another
        // sheet straight away.
        Ui.click(row, () -> {dismiss(); run.run();});
        // 52 is where the label starts: 16 padding, 22 icon and 14 margin. Without an icon the
        // label starts at 16.
        Ui.add(group, d, row, iconRes != 0 ? 52 : 16);
        return this;
    }

    /// Any view inside the block, for screens that draw their own rows.
    Sheet view(View v) {
        body.addView(v, Ui.fill());
        group = null;
        afterGroup = false;
        return this;
    }

    /// The trailing row: cancel beside the thing it cancels, the confirm
    /// heavier.
    Sheet buttons(String cancelLabel, String confirmLabel,
                  boolean destructive, Runnable confirm) {
        LinearLayout row = Ui.row(activity);
        row.setPadding(0, d.dp(8), 0, 0);
        if (cancelLabel != null) {
            row.addView(Ui.button(activity, d, cancelLabel, false,
                this::dismiss), Ui.margins(Ui.weight(), d, 0, 0, 5, 0));
        }
        TextView ok = Ui.button(activity, d, confirmLabel, true, () -> {
            dismiss();
            confirm.run();
        });
        if (destructive) {
            ok.setBackground(d.pressable(d.danger, 16));
            ok.setTextColor(0xFFFFFFFF);
        }
        row.addView(ok, Ui.margins(Ui.weight(), d,
            cancelLabel != null ? 5 : 0, 0, 0, 0));
        body.addView(row, Ui.fill());
        group = null;
        afterGroup = false;
        return this;
    }

    /// A single-line field in the block; it takes focus when the sheet opens.
    EditText field(String value, String hint, int inputType) {
        EditText field = new EditText(activity);
        field.setText(value);
        field.setHint(hint);
        field.setHintTextColor(d.text3);
        field.setTextColor(d.text);
        field.setTypeface(d.regular);
        field.setTextSize(17);
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        field.setBackground(d.round(d.dark ? d.raised : d.surface, 12));
        field.setPadding(d.dp(16), 0, d.dp(16), 0);
        field.setMinHeight(d.dp(52));
        body.addView(field, Ui.margins(Ui.fill(), d, 0, 0, 0, 12));
        // If more than one field is added, the last one gets focus on open.
        focus = field;
        group = null;
        afterGroup = false;
        return field;
    }

    void show() {
        // A dialog cannot be shown on a finishing or destroyed activity, so the call is skipped.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        dialog.show();
    }

    void dismiss() {
        if (closing) {
            // Already on its way out; a second call must not restart it.
            return;
        }
        closing = true;
        // The keyboard first, so it does not linger after the sheet.
        View v = dialog.getCurrentFocus();
        if (v != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        // A height of 0 means the panel was never laid out, so there is no distance to slide.
        if (!Ui.animations() || panel.getHeight() == 0) {
            safeDismiss();
            return;
        }
        // Sliding by its own height takes the panel fully off screen.
        panel.animate().translationY(panel.getHeight()).setDuration(200)
            .setInterpolator(new DecelerateInterpolator())
            .setListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator a) {
                    safeDismiss();
                }
            }).start();
        // The scrim fades over the same 200 ms as the slide.
        ValueAnimator out = ValueAnimator.ofInt(255, 0).setDuration(200);
        out.addUpdateListener(a -> scrim.getBackground()
            .setAlpha((Integer) a.getAnimatedValue()));
        out.start();
    }

    /**
     * Dismissing a dialog whose window is already detached can throw. The close animation may end
     * after that point.
     */
    private void safeDismiss() {
        try {
            dialog.dismiss();
        } catch (RuntimeException ignored) {
            // already gone
        }
    }

    /// Rises from the edge and brings the keyboard with it when there is a
    /// field to type into.
    private void enter() {
        if (focus != null) {
            focus.requestFocus();
            // Shown slightly later, once the sheet has started to rise.
            focus.postDelayed(() -> ((InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT),
                120);
        }
        if (!Ui.animations()) {
            return;
        }
        // Pushed off screen before the first layout pass, then set to the
        // real height once it is known.
        panel.setTranslationY(d.dp(600));
        panel.post(() -> {
            panel.setTranslationY(panel.getHeight());
            panel.animate().translationY(0).setDuration(320)
                .setInterpolator(new DecelerateInterpolator(2.2f)).start();
        });
        // Starting from transparent keeps the scrim from flashing at full strength before the fade
        // begins.
        scrim.getBackground().setAlpha(0);
        ValueAnimator in = ValueAnimator.ofInt(0, 255).setDuration(240);
        in.addUpdateListener(a -> scrim.getBackground()
            .setAlpha((Integer) a.getAnimatedValue()));
        in.start();
    }

    /// Goes down on a drag from the grip at the top, springs back on a
    /// slight pull.
    private void drag(View anchor) {
        // One-element arrays give the lambda mutable state.
        final float[] start = new float[1];
        final boolean[] dragging = new boolean[1];
        anchor.setOnTouchListener((v, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates are used because the panel itself moves. Positions relative
                    // to it would shift with every step of the drag.
                    start[0] = ev.getRawY();
                    // Only the grip, so the body scrolls without
                    // fighting the sheet.
                    dragging[0] = ev.getY() < d.dp(28);
                    return dragging[0];
                case MotionEvent.ACTION_MOVE:
                    if (dragging[0]) {
                        // Never above the resting position.
                        panel.setTranslationY(Math.max(0,
                            ev.getRawY() - start[0]));
                    }
                    return dragging[0];
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!dragging[0]) {
                        return false;
                    }
                    dragging[0] = false;
                    // Past 90dp the sheet closes. Anything less springs back.
                    if (panel.getTranslationY() > d.dp(90)) {
                        dismiss();
                    } else {
                        panel.animate().translationY(0).setDuration(180).start();
                    }
                    // A release within 4dp of rest counts as a tap and is reported as a click.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP
                        && panel.getTranslationY() < d.dp(4)) {
                        v.performClick();
                    }
                    return true;
            }
            return false;
        });
    }

    // --- Common dialogues ---------------------------------------------

    /// Asks for one line of text.
    static void prompt(Activity activity, DriveDesign d, String title,
                       String detail, String value, String confirm,
                       int input, Answer answer) {
        Sheet s = new Sheet(activity, d).header(null, title, detail);
        // An input type of 0 means plain text.
        EditText field = s.field(value, "", input == 0
            ? InputType.TYPE_CLASS_TEXT : input);
        // With the default input type, the name is selected up to its
        // extension; otherwise the whole value is.
        int dot = value == null ? -1 : value.lastIndexOf('.');
        if (value != null && !value.isEmpty()) {
            field.setSelection(0, dot > 0 && input == 0
                ? dot : value.length());
        }
        // Guards against Done and the button both answering.
        final boolean[] done = {false};
        final Runnable send = () -> {
            String name = field.getText().toString().trim();
            if (name.isEmpty() || done[0]) {
                // An empty value is never answered, and an answer is given
                // only once.
                return;
            }
            done[0] = true;
            answer.accept(name);
        };
        // Done on the keyboard answers too.
        field.setOnEditorActionListener((v, code, key) -> {
            if (submits(code, key, EditorInfo.IME_ACTION_DONE)) {
                // The sheet closes even when the field is empty. The answer is then simply not
                // sent.
                s.dismiss();
                send.run();
                return true;
            }
            return false;
        });
        // Cancel only dismisses, so the answer is never called.
        s.buttons("Annuler", confirm, false, send)
            .show();
    }

    /// Whether an editor action submits: either the given IME action or a
    /// raw Enter key press.
    static boolean submits(int code, KeyEvent key, int imeAction) {
        // A hardware Enter arrives as IME_NULL with a key event. Only the down press counts, so
        // one press submits once.
        return code == imeAction
            || (code == EditorInfo.IME_NULL && key != null
                && key.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && key.getAction() == KeyEvent.ACTION_DOWN);
    }

    /// Asks a yes or no.
    static void confirm(Activity activity, DriveDesign d, String title,
                        String detail, String proceed, boolean destructive,
                        Runnable run) {
        new Sheet(activity, d).header(null, title, null).message(detail)
            .buttons("Annuler", proceed, destructive, run)
            .show();
    }

    /// Information without a question; the only button closes the sheet.
    static void inform(Activity activity, DriveDesign d, String title,
                       String detail) {
        new Sheet(activity, d).header(null, title, null)
            .message(detail)
            .buttons(null, "Fermer", false, () -> {})
            .show();
    }
}
