/*
 * Holds the app's palette, typefaces and small view builders, choosing light or dark colors from
 * the configuration's night mode at construction. Four Inter weights are loaded once from assets
 * into a shared static array that every instance reuses. Sizes given in dp are scaled by the
 * screen density. The helpers build text views, rounded or oval backgrounds, ripple-backed
 * pressable backgrounds and tinted icons from these values.
 */
package cloud.ixvoro.drive;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

final class DriveDesign {
    /**
     * Corner radii in dp, which round and pressable scale by density.
     */
    static final int R_SM = 12, R_MD = 18, R_LG = 26;
    private static Typeface[] fonts;

    final boolean dark;
    final int background, surface, raised, sheet, text, text2, text3, accent, primary, onPrimary;
    final int outline, separator, danger, scrim, ripple;
    final float density;
    final Typeface regular, medium, semibold, bold;

    DriveDesign(Context context) {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Only UI_MODE_NIGHT_YES selects dark; NO or UNDEFINED gives the light palette.
        dark = mode == Configuration.UI_MODE_NIGHT_YES;
        background = dark ? 0xFF090D14 : 0xFFF8FAFC;
        surface = dark ? 0xFF151B27 : 0xFFFFFFFF;
        raised = dark ? 0xFF1E2636 : 0xFFF1F4F9;
        sheet = dark ? 0xFF151B27 : 0xFFF8FAFC;
        text = dark ? 0xFFF8FAFC : 0xFF101828;
        text2 = dark ? 0xFF98A2B3 : 0xFF475467;
        text3 = dark ? 0xFF667085 : 0xFF98A2B3;
        accent = dark ? 0xFFE0B83A : 0xFFD5A826;
        primary = dark ? 0xFFF1F4F9 : 0xFF0F172A;
        onPrimary = dark ? 0xFF0F172A : 0xFFFFFFFF;
        outline = dark ? 0xFF263042 : 0xFFE2E8F0;
        separator = dark ? 0xFF232B3B : 0xFFEAEEF3;
        danger = dark ? 0xFFFF6B5E : 0xFFC0261C;
        scrim = dark ? 0x99000000 : 0x520F172A;
        ripple = dark ? 0x22FFFFFF : 0x140F172A;
        density = context.getResources().getDisplayMetrics().density;
        Typeface[] faces = fonts(context);
        regular = faces[0]; medium = faces[1]; semibold = faces[2]; bold = faces[3];
    }

    /**
     * Synchronized so concurrent first calls load the faces once; the assets of the first context
     * serve all later callers.
     */
    private static synchronized Typeface[] fonts(Context context) {
        if (fonts != null) return fonts;
        int[] weights = {400, 500, 600, 700};
        Typeface[] loaded = new Typeface[4];
        for (int i = 0; i < loaded.length; i++) {
            Typeface face = new Typeface.Builder(context.getAssets(), "fonts/Inter.ttf")
                .setFontVariationSettings("'wght' " + weights[i]).setWeight(weights[i]).build();
            // A null result from the builder falls back to system sans-serif, bold for weights 600
            // and 700 and normal for 400 and 500.
            loaded[i] = face != null ? face : Typeface.create(Typeface.SANS_SERIF, weights[i] >= 600 ? Typeface.BOLD : Typeface.NORMAL);
        }
        fonts = loaded;
        return loaded;
    }

    /**
     * Rounds to the nearest pixel; 16 dp at density 2.75 gives 44.
     */
    int dp(float value) { return Math.round(value * density); }

    TextView text(Context context, CharSequence label, float size, Typeface type, int color) {
        TextView view = new TextView(context);
        view.setText(label);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        view.setTypeface(type);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(0, 1.12f);
        // Text of 20 sp or more is tightened by 0.02 em.
        if (size >= 20) view.setLetterSpacing(-0.02f);
        return view;
    }

    TextView line(Context context, CharSequence label, float size, Typeface type, int color) {
        TextView view = text(context, label, size, type, color);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    GradientDrawable round(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // radius is in dp; R_MD of 18 at density 2 gives 36 px.
        drawable.setCornerRadius(radius * density);
        return drawable;
    }

    GradientDrawable oval(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    Drawable pressable(int color, float radius) {
        GradientDrawable mask = round(0xFFFFFFFF, radius);
        // A color of 0 gives a ripple with no content layer; the white mask only bounds the ripple
        // to the rounded shape.
        return new RippleDrawable(ColorStateList.valueOf(ripple), color == 0 ? null : round(color, radius), mask);
    }

    ImageView icon(Context context, int resource, int color) {
        ImageView image = new ImageView(context);
        image.setImageResource(resource);
        // The tint recolors the whole image to the given color.
        image.setImageTintList(ColorStateList.valueOf(color));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return image;
    }
}
