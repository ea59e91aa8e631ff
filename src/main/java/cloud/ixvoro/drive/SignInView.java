/*
 * Builds the sign-in screens as view trees and installs each one as the activity's whole content.
 * `connecting` and `show` each build a small box and pass it to `frame`, which places it under a
 * shared hero, headline and promise list in a scrolling layout that follows the window insets and
 * fades in. `show` chooses between the account path and the browser path from the session and the
 * given state. `status` later rewrites the error line it finds by tag, so it only has an effect
 * while the screen from `show` is on display.
 */
package cloud.ixvoro.drive;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/// The first screen: signing in through Ixvoro Account or the browser.
final class SignInView {

    /**
     * Only static builders live here; the class is never instantiated.
     */
    private SignInView() {}

    /// Shown while the connection is being established.
    static void connecting(DriveActivity activity) {
        // Replaces the current content outright with a spinning indicator and a label, framed like
        // the sign-in screen.
        DriveDesign d = activity.design;
        LinearLayout stage = Ui.column(activity);
        stage.setGravity(Gravity.CENTER_HORIZONTAL);
        Ui.Spinner wait = new Ui.Spinner(activity, d.text2);
        wait.spin(true);
        stage.addView(wait, Ui.size(d, 28, 28));
        TextView label = d.text(activity,
            "Connexion à votre espace Ixvoro…", 15, d.regular, d.text2);
        label.setPadding(0, d.dp(14), 0, 0);
        stage.addView(label);
        frame(activity, stage);
    }

    static void show(DriveActivity activity, String state, String error) {
        DriveDesign d = activity.design;
        // A paused session can be resumed through Ixvoro Account.
        boolean resumable = activity.session.paused();
        // Any state other than null, "ok", "unavailable" and "sign_in_required" counts as
        // blocking. For example, state "x" with no paused session gives blocking true, so the
        // retry button is shown.
        boolean signedOut = "sign_in_required".equals(state);
        boolean blocking = state != null
            && !signedOut
            && !"ok".equals(state)
            && !"unavailable".equals(state);
        // The Ixvoro Account path is offered only when the bridge is available, or in demo mode,
        // and one of the three states holds. Otherwise only the browser is offered.
        boolean viaAccount = (AccountBridge.available(activity) || activity.demo)
            && (resumable || signedOut || blocking);
        LinearLayout box = Ui.column(activity);

        if (viaAccount) {
            // The checks run in order, so a paused session wins over signed-out, and signed-out
            // wins over blocking, when choosing the line of explanation.
            String why = resumable
                ? "Compte géré par Ixvoro Account"
                : signedOut
                ? "Compte géré par Ixvoro Account · connectez-vous dans l’application Account."
                : "Compte géré par Ixvoro Account · momentanément indisponible.";
            TextView t = d.text(activity, why,
                13.5f, d.regular, d.text2);
            t.setGravity(Gravity.CENTER);
            t.setPadding(d.dp(8), 0, d.dp(8), d.dp(14));
            box.addView(t, Ui.fill());
            // At most one extra primary button comes first: resume for a paused session, otherwise
            // retry when blocking. When the user is only signed out, neither appears, and the open
            // button below is drawn as the primary one instead.
            if (resumable) {
                box.addView(Ui.button(activity, d,
                    "Continuer avec Ixvoro Account", true,
                    activity::resumeAccount), Ui.fill());
            } else if (blocking) {
                box.addView(Ui.button(activity, d,
                    "Réessayer avec Ixvoro Account", true,
                    activity::connect), Ui.fill());
            }
            box.addView(Ui.button(activity, d, "Ouvrir Ixvoro Account",
                signedOut, activity::openAccount),
                Ui.margins(Ui.fill(), d, 0, 10, 0, 0));
            box.addView(Ui.button(activity, d, "Se connecter à Ixvoro",
                false, activity::browser),
                Ui.margins(Ui.fill(), d, 0, 10, 0, 0));
        } else {
            // Without the account path, the browser sign-in is the single primary button.
            box.addView(Ui.button(activity, d, "Se connecter à Ixvoro",
                true, activity::browser), Ui.fill());
        }

        // The reason, if any, lands beneath the buttons.
        TextView reason = d.text(activity, error == null ? "" : error,
            13.5f, d.regular, d.danger);
        reason.setGravity(Gravity.CENTER);
        // `status` finds this view through the same tag string, so the two must stay in step.
        reason.setTag("signin-status");
        reason.setPadding(0, d.dp(12), 0, 0);
        // The view is always added, even with no error, so `status` can reveal it later. It stays
        // GONE until then and takes no space.
        reason.setVisibility(error == null ? View.GONE : View.VISIBLE);
        box.addView(reason, Ui.fill());

        frame(activity, box);
    }

    static void status(DriveActivity activity, String text) {
        // This searches the whole window. If another screen has replaced this one, nothing matches
        // and the call does nothing.
        View label = activity.getWindow().getDecorView().findViewWithTag("signin-status");
        if (label instanceof TextView) {
            ((TextView) label).setText(text);
            label.setVisibility(View.VISIBLE);
        }
    }

    private static void frame(DriveActivity activity, View box) {
        DriveDesign d = activity.design;
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(d.background);
        // The frame scrolls, so everything stays reachable on small screens.
        ScrollView scroller = new ScrollView(activity);
        // Fill-viewport gives the column the full screen height. The two weighted empty views can
        // then share the spare space and centre the hero and text. On a short screen they shrink
        // to zero and the column scrolls instead.
        scroller.setFillViewport(true);
        scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout content = Ui.column(activity);
        content.setPadding(d.dp(28), 0, d.dp(28), 0);
        content.addView(new View(activity), new LinearLayout.LayoutParams(
            -1, 0, 1));
        content.addView(hero(activity, d), new LinearLayout.LayoutParams(
            -1, d.dp(150)));
        TextView eyebrow = d.text(activity, "IXVORO DRIVE", 12,
            d.semibold, d.text2);
        eyebrow.setLetterSpacing(0.14f);
        eyebrow.setGravity(Gravity.CENTER);
        eyebrow.setPadding(0, d.dp(28), 0, 0);
        content.addView(eyebrow, Ui.fill());
        TextView title = d.text(activity, "Vos fichiers, partout.", 32,
            d.bold, d.text);
        title.setGravity(Gravity.CENTER);
        title.setLetterSpacing(-0.025f);
        title.setPadding(0, d.dp(10), 0, 0);
        content.addView(title, Ui.fill());
        TextView sub = d.text(activity,
            "Un espace clair pour tout ce qui compte.", 16.5f, d.regular,
            d.text2);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, d.dp(10), 0, 0);
        content.addView(sub, Ui.fill());
        LinearLayout promises = Ui.column(activity);
        promises.setPadding(d.dp(6), d.dp(30), d.dp(6), 0);
        promise(activity, d, promises, R.drawable.ic_sync,
            FileKind.SHEET, "Le dossier de votre choix, synchronisé sur Wi-Fi");
        promise(activity, d, promises, R.drawable.ic_sparkle,
            FileKind.FOLDER, "Apollon classe et renomme vos documents");
        promise(activity, d, promises, R.drawable.ic_share, FileKind.TEXT,
            "Partage sécurisé, hébergé en Europe");
        content.addView(promises, Ui.fill());
        content.addView(new View(activity), new LinearLayout.LayoutParams(
            -1, 0, 1));
        content.addView(box, Ui.margins(Ui.fill(), d, 0, 28, 0, 0));
        View lift = new View(activity);
        content.addView(lift, new LinearLayout.LayoutParams(
            -1, d.dp(24)));
        scroller.addView(content, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroller, new FrameLayout.LayoutParams(-1, -1));
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // The four values are used as the left, top, right and bottom insets. Side insets are
            // added to the 28dp margins and the top inset is added to 24dp. The bottom padding
            // stays 0 because the `lift` spacer below carries the bottom inset.
            int[] in = Edge.insets(insets, false);
            content.setPadding(d.dp(28) + in[0], in[1] + d.dp(24),
                d.dp(28) + in[2], 0);
            // Bottom spacer, kept above the navigation bar.
            lift.getLayoutParams().height = in[3] + d.dp(20);
            lift.requestLayout();
            return insets;
        });
        activity.setContentView(root);
        // Asks for insets again so the listener runs on this new root; otherwise the padding would
        // stay at its first values.
        root.requestApplyInsets();
        // The content starts transparent and 12dp low, then settles over 320ms. This happens only
        // when animations are on.
        if (Ui.animations()) {
            content.setAlpha(0);
            content.setTranslationY(d.dp(12));
            content.animate().alpha(1).translationY(0).setDuration(320).start();
        }
    }

    private static void promise(DriveActivity activity, DriveDesign d,
                                LinearLayout parent, int icon, FileKind kind,
                                String label) {
        LinearLayout row = Ui.row(activity);
        row.setPadding(0, d.dp(7), 0, d.dp(7));
        // The glyph is drawn at 34 to match its 34dp slot.
        row.addView(Ui.glyph(activity, d, icon, kind.background(d.dark),
            kind.foreground(d.dark), 34), Ui.margins(Ui.size(d, 34, 34),
                d, 0, 0, 14, 0));
        row.addView(d.text(activity, label, 15.5f, d.medium, d.text),
            Ui.weight());
        parent.addView(row, Ui.fill());
    }

    private static View hero(DriveActivity activity, DriveDesign d) {
        // Three tiles are stacked at the centre of a fixed 150dp stage. The third tile, the larger
        // folder at 112dp, is added last and has elevation 10 against 4, so it sits in front. The
        // side tiles are tilted by -12 and 11 degrees, moved 62dp left and right, and lowered by
        // 10dp.
        FrameLayout stage = new FrameLayout(activity);
        FileKind[] kinds = {FileKind.PDF, FileKind.SHEET, FileKind.FOLDER};
        float[] tilt = {-12, 11, 0};
        int[] left = {-62, 62, 0};
        for (int i = 0; i < 3; i++) {
            FrameLayout card = Ui.tile(activity, d, kinds[i],
                i == 2 ? 112 : 92, 26);
            if (i == 2) {
                ((ImageView) card.getChildAt(0)).setImageResource(
                    R.drawable.ic_folder_fill);
            }
            card.setElevation(d.dp(i == 2 ? 10 : 4));
            card.setRotation(tilt[i]);
            card.setTranslationX(d.dp(left[i]));
            if (i < 2) {
                card.setTranslationY(d.dp(10));
            }
            int size = d.dp(i == 2 ? 112 : 92);
            stage.addView(card, new FrameLayout.LayoutParams(
                size, size, Gravity.CENTER));
        }
        return stage;
    }
}
