/*
 * Static builders for the app's views, all styled from a DriveDesign passed in for colours, fonts,
 * drawables and dp conversion: layout-param helpers, tiles, buttons, list rows grouped with
 * separators, section labels and a progress meter. Builders compose one another, for example
 * group, then add, then listRow with a chevron, and click is how each builder here makes a view
 * tappable. Two custom views draw themselves: Toggle animates a position from 0 to 1 that drives
 * its track colour and knob placement, and Spinner advances an eight-step phase on a 90 ms repost
 * chain while spinning.
 */
package cloud.ixvoro.drive;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** Bibliothèque de composants et de mises en page. Aucune logique métier ici. */
final class Ui {
    private Ui() {}

    static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    static LinearLayout.LayoutParams fill() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    static LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }

    static LinearLayout.LayoutParams size(DriveDesign d, int wDp, int hDp) {
        return new LinearLayout.LayoutParams(d.dp(wDp), d.dp(hDp));
    }

    /**
     * Converts the four dp margins through d and returns the same params object, so
     * margins(size(d, 30, 30), d, 0, 0, 14, 0) can be passed straight to addView.
     */
    static <T extends LinearLayout.LayoutParams> T margins(T params, DriveDesign d, int l, int t, int r, int b) {
        params.setMargins(d.dp(l), d.dp(t), d.dp(r), d.dp(b));
        return params;
    }

    /** Rend la vue cliquable et focalisable, et lance l'action au clic. */
    static void click(View v, Runnable action) {
        v.setClickable(true);
        v.setFocusable(true);
        v.setOnClickListener(w -> action.run());
    }

    /** Fond arrondi aux couleurs du type de fichier, avec son icône centrée. */
    static FrameLayout tile(Context c, DriveDesign d, FileKind kind, int sizeDp, float radius) {
        FrameLayout tile = new FrameLayout(c);
        tile.setBackground(d.round(kind.background(d.dark), radius));
        ImageView glyph = d.icon(c, kind.icon, kind.foreground(d.dark));
        // The icon takes 52 % of the tile size, rounded to whole dp: a 40 dp tile gets round(20.8)
        // = 21 dp.
        float inner = Math.round(sizeDp * 0.52f);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(d.dp(inner), d.dp(inner), Gravity.CENTER);
        tile.addView(glyph, p);
        tile.setClipToOutline(true);
        return tile;
    }

    /** Pastille d'icône nue. */
    static FrameLayout glyph(Context c, DriveDesign d, int drawable, int bg, int fg, int sizeDp) {
        FrameLayout f = new FrameLayout(c);
        // The corner radius steps from 8 to 10 at 36 dp and above; the icon is 58 % of the size,
        // so 40 dp gives a 23.2 dp icon.
        f.setBackground(d.round(bg, sizeDp >= 36 ? 10 : 8));
        f.addView(d.icon(c, drawable, fg), new FrameLayout.LayoutParams(d.dp(sizeDp * 0.58f), d.dp(sizeDp * 0.58f), Gravity.CENTER));
        return f;
    }

    /** Pastille ovale d'initiales. */
    static TextView avatar(Context c, DriveDesign d, String who, int sizeDp) {
        // Text size scales with the pastille at 0.38 of its dp size: 40 dp gives 15.2.
        TextView t = d.text(c, FileKind.initials(who), sizeDp * 0.38f, d.semibold, d.text);
        t.setGravity(Gravity.CENTER);
        t.setBackground(d.oval(d.dark ? 0xFF263042 : 0xFFE4E9F1));
        t.setLetterSpacing(0.02f);
        return t;
    }

    /** Bouton à icône seule. */
    static FrameLayout iconButton(Context c, DriveDesign d, int glyph, String label, int tone, Runnable action) {
        FrameLayout box = new FrameLayout(c);
        // Only the press feedback shows on the transparent background, and the label becomes the
        // content description, the only text the button exposes to accessibility services.
        box.setBackground(d.pressable(Color.TRANSPARENT, 24));
        box.addView(d.icon(c, glyph, tone), new FrameLayout.LayoutParams(d.dp(24), d.dp(24), Gravity.CENTER));
        box.setContentDescription(label);
        click(box, action);
        return box;
    }

    /** Bouton plein, primaire ou neutre. */
    static TextView button(Context c, DriveDesign d, String label, boolean primary, Runnable action) {
        TextView t = d.text(c, label, 16, d.semibold, primary ? d.onPrimary : d.text);
        t.setGravity(Gravity.CENTER);
        t.setMinHeight(d.dp(52));
        t.setPadding(d.dp(20), 0, d.dp(20), 0);
        // Neutral buttons use the raised colour in dark mode and a fixed light grey otherwise.
        t.setBackground(d.pressable(primary ? d.primary : (d.dark ? d.raised : 0xFFEBEFF4), 16));
        click(t, action);
        return t;
    }

    /** Conteneur de groupe: colonne sur fond surface arrondi. */
    static LinearLayout group(Context c, DriveDesign d) {
        LinearLayout g = column(c);
        g.setBackground(d.round(d.surface, 18));
        // Clipping to the outline keeps children drawn inside the rounded corners of the
        // background.
        g.setClipToOutline(true);
        return g;
    }

    /** Ajoute une ligne au groupe, précédée d'un séparateur si ce n'est pas la première. */
    static void add(LinearLayout group, DriveDesign d, View row, int separatorStart) {
        // Separators go only between rows; the separator counts as a child itself, so from the
        // second row on, each add inserts two views.
        if (group.getChildCount() > 0) {
            View sep = new View(group.getContext());
            sep.setBackgroundColor(d.separator);
            // The line is 0.6 dp high but never under one pixel, whatever d.dp returns for so
            // small a value; a separatorStart of 60 lines it up with listRow's title (16 padding +
            // 30 accessory + 14 margin).
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, d.dp(0.6f)));
            p.setMarginStart(d.dp(separatorStart));
            group.addView(sep, p);
        }
        group.addView(row, fill());
    }

    /** Ligne générique de liste: icône + titre + sous-titre + accessoire. */
    static LinearLayout listRow(Context c, DriveDesign d, View accessory, String title, String subtitle,
                                View trailing, Runnable action) {
        LinearLayout row = row(c);
        // Height depends only on null: an empty subtitle still gets the 62 dp row but no subtitle
        // line, because that line is added only when the subtitle is non-empty.
        row.setMinimumHeight(d.dp(subtitle == null ? 52 : 62));
        row.setPadding(d.dp(16), d.dp(8), d.dp(12), d.dp(8));
        if (accessory != null) row.addView(accessory, margins(size(d, 30, 30), d, 0, 0, 14, 0));
        LinearLayout texts = column(c);
        texts.addView(d.line(c, title, 16, d.regular, d.text));
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView s = d.text(c, subtitle, 13, d.regular, d.text2);
            s.setPadding(0, d.dp(3), 0, 0);
            texts.addView(s);
        }
        // The text column takes the remaining width by weight, leaving accessory and trailing at
        // their own sizes.
        row.addView(texts, weight());
        if (trailing != null) row.addView(trailing);
        // Without an action the row gets no pressable background and is not clickable.
        if (action != null) {
            row.setBackground(d.pressable(Color.TRANSPARENT, 0));
            click(row, action);
        }
        return row;
    }

    /** Chevron de navigation en fin de ligne. */
    static ImageView chevron(Context c, DriveDesign d) {
        ImageView v = d.icon(c, R.drawable.ic_chevron_right, d.text3);
        v.setLayoutParams(size(d, 18, 18));
        return v;
    }

    /** En-tête de section au-dessus d'un groupe. */
    static TextView section(Context c, DriveDesign d, String title) {
        // The French locale fixes the case mapping so it does not depend on the device locale.
        TextView t = d.text(c, title.toUpperCase(Locale.FRANCE), 12.5f, d.medium, d.text2);
        t.setLetterSpacing(0.04f);
        t.setPadding(d.dp(32), d.dp(22), d.dp(32), d.dp(8));
        return t;
    }

    /** Note de pied de groupe. */
    static TextView footnote(Context c, DriveDesign d, String text) {
        TextView t = d.text(c, text, 13, d.regular, d.text2);
        t.setPadding(d.dp(32), d.dp(8), d.dp(32), 0);
        t.setLineSpacing(0, 1.25f);
        return t;
    }

    /** Barre remplie à la proportion donnée (1,5 % au minimum). */
    static View meter(Context c, DriveDesign d, float fraction) {
        FrameLayout g = new FrameLayout(c);
        g.setBackground(d.round(d.raised, 3));
        View fill = new View(c);
        fill.setBackground(d.round(d.accent, 3));
        g.addView(fill, new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
        g.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // The fraction is clamped to 0.015..1: in a 300 px bar, 0.5 gives 150 px, 0 gives
            // round(4.5) = 5 px and 2 gives 300 px.
            int width = Math.round((r - l) * Math.max(0.015f, Math.min(1f, fraction)));
            ViewGroup.LayoutParams p = fill.getLayoutParams();
            // The width is written only when it changes, because the posted requestLayout starts
            // another layout and an unconditional write would repeat forever; posting moves the
            // request out of the pass now running.
            if (p.width != width) { p.width = width; fill.post(fill::requestLayout); }
        });
        return g;
    }

    /** Une animation n'est jouée que si l'utilisateur ne les a pas désactivées. */
    static boolean animations() { return ValueAnimator.areAnimatorsEnabled(); }

    /** Interrupteur animé. */
    static final class Toggle extends View {
        interface Listener { void changed(boolean on); }

        private final DriveDesign d;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private boolean on;
        /**
         * Drawing reads this value, so the knob lags behind on while an animation runs.
         */
        private float position; // 0..1
        Listener listener;

        Toggle(Context c, DriveDesign d, boolean on) {
            super(c);
            this.d = d;
            this.on = on;
            // The initial state is drawn at its final position with no animation.
            this.position = on ? 1f : 0f;
            setClickable(true);
            setFocusable(true);
            setContentDescription("Interrupteur");
            setOnClickListener(v -> set(!this.on, true));
        }

        boolean checked() { return on; }

        void set(boolean value, boolean notify) {
            // The same value returns early, with no animation and no listener call; otherwise the
            // animation starts from the current position, so reversing midway continues from
            // there.
            if (on == value) return;
            on = value;
            setSelected(value);
            ValueAnimator a = ValueAnimator.ofFloat(position, value ? 1f : 0f).setDuration(200);
            a.setInterpolator(new DecelerateInterpolator());
            a.addUpdateListener(anim -> { position = (float) anim.getAnimatedValue(); invalidate(); });
            a.start();
            // The listener fires as the animation starts, with the new state, not when it ends.
            if (notify && listener != null) listener.changed(value);
        }

        @Override protected void onMeasure(int w, int h) {
            // The size is fixed at 51 × 31 dp whatever the parent's measure specs.
            setMeasuredDimension(d.dp(51), d.dp(31));
        }

        @Override protected void onDraw(Canvas canvas) {
            float h = getHeight(), w = getWidth();
            int track = d.dark ? 0xFF2C3546 : 0xFFE2E8F0;
            paint.setColor(blend(track, d.accent, position));
            rect.set(0, 0, w, h);
            canvas.drawRoundRect(rect, h / 2, h / 2, paint);
            // The knob centre runs from h/2 to w − h/2: at 51 × 31 dp it travels 20 dp with a 13
            // dp radius.
            float knob = h / 2 - d.dp(2.5f);
            float x = h / 2 + (w - h) * position;
            // A translucent black circle 1 dp lower is drawn first as the knob's shadow.
            paint.setColor(0x22000000);
            canvas.drawCircle(x, h / 2 + d.dp(1), knob, paint);
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(x, h / 2, knob, paint);
        }

        /**
         * Each RGB channel is mixed linearly and alpha is dropped, so the result is opaque: red
         * going from 0 to 200 at t = 0.5 gives 100.
         */
        private static int blend(int a, int b, float t) {
            int ar = Color.red(a), ag = Color.green(a), ab = Color.blue(a);
            return Color.rgb(
                    Math.round(ar + (Color.red(b) - ar) * t),
                    Math.round(ag + (Color.green(b) - ag) * t),
                    Math.round(ab + (Color.blue(b) - ab) * t));
        }
    }

    /** Indicateur d'occupation: huit branches, rien ne tourne à vide. */
    static final class Spinner extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean spinning;
        /**
         * Fraction of the eight spokes drawn; spin(true) resets it to 1.
         */
        private float progress = 1f;
        private int step;
        /**
         * Reposts itself every 90 ms only while spinning, so a tick that runs after spin(false)
         * advances once and ends the chain.
         */
        private final Runnable tick = new Runnable() {
            @Override public void run() {
                step = (step + 1) % 8;
                invalidate();
                if (spinning) postDelayed(this, 90);
            }
        };

        Spinner(Context c, int color) {
            super(c);
            paint.setColor(color);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        void progress(float value) { progress = Math.max(0f, Math.min(1f, value)); invalidate(); }

        void spin(boolean on) {
            if (spinning == on) return;
            spinning = on;
            // Removing pending ticks before posting keeps a single chain, and turning off redraws
            // with the static style.
            removeCallbacks(tick);
            if (on) { progress = 1f; post(tick); }
            invalidate();
        }

        /**
         * The tick only runs while attached, so a detached spinner does not keep posting itself. A
         * tick queued before attaching is replaced, so a single chain runs.
         */
        @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); if (spinning) { removeCallbacks(tick); post(tick); } }
        @Override protected void onDetachedFromWindow() { removeCallbacks(tick); super.onDetachedFromWindow(); }

        @Override protected void onDraw(Canvas c) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            float r = Math.min(cx, cy);
            // The stroke is 20 % of the radius, so spokes scale with the view.
            paint.setStrokeWidth(r * 0.2f);
            // The spoke count is rounded: progress 0.3 gives round(2.4) = 2 spokes, starting from
            // the top.
            int lit = Math.round(progress * 8);
            int base = paint.getColor();
            for (int i = 0; i < lit; i++) {
                // While spinning, spoke i fades with its distance behind step, from alpha 255 at
                // age 0 down to 255 − 182 = 73 at age 7; when static, every lit spoke is 200.
                int age = spinning ? (step - i + 8) % 8 : 0;
                paint.setAlpha(spinning ? 255 - age * 26 : 200);
                // The angle starts at −π/2, the top, and moves clockwise on screen because y grows
                // downward; each spoke runs from 45 % to 92 % of the radius.
                double angle = Math.PI * 2 * i / 8 - Math.PI / 2;
                c.drawLine(cx + (float) Math.cos(angle) * r * 0.45f, cy + (float) Math.sin(angle) * r * 0.45f,
                        cx + (float) Math.cos(angle) * r * 0.92f, cy + (float) Math.sin(angle) * r * 0.92f, paint);
            }
            // setAlpha altered the paint's colour, so the original colour and alpha are restored
            // for the next draw.
            paint.setColor(base);
        }
    }

}
