/*
 * Builds and rebuilds the main files screen on top of Page. A fixed shell of bottom tab bar, add
 * button and profile avatar is created once in the constructor, above a scrolling content region
 * that loading, error and show rebuild from scratch out of the DriveActivity state (items,
 * folders, mode, tab, sort, grid, usage). Each rebuild runs begin, header, its own content, end
 * and then chrome, which restyles the shell for the current tab and back label without recreating
 * it. show sorts the received items locally when sortable allows it, lays them out as a list or a
 * square-cell grid, and adds the places section at the files root. The loadingNow flag is set by
 * loading and cleared by show and error.
 */
package cloud.ixvoro.drive;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.Collator;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** The files screen: a persistent shell (tab bar, FAB, profile) with a scrollable content region. */
final class FilesView extends Page {

    /**
     * Tab bar height in dp; it sets each tab's minimum height and, with extra dp added, the bottom
     * room reserved for content and toasts.
     */
    private static final int TAB_BAR = 58;
    /**
     * Labels, plain icons and selected icons are parallel arrays indexed by tab position. The
     * index doubles as the tab number handed to activity.tab and compared with activity.tab in
     * chrome, so these arrays and the tabs array must keep the same order and length.
     */
    private static final String[] TAB_LABELS = {"Récents", "Partagés", "Fichiers", "Favoris"};
    private static final int[] TAB_ICONS = {
            R.drawable.ic_clock, R.drawable.ic_users,
            R.drawable.ic_folder, R.drawable.ic_star
    };
    private static final int[] TAB_SELECTED = {
            R.drawable.ic_clock, R.drawable.ic_users,
            R.drawable.ic_folder_fill, R.drawable.ic_star_fill
    };

    private final DriveActivity activity;
    private final int unselected;
    private final LinearLayout tabBar;
    private final FrameLayout fab;
    private final TextView avatar;
    /**
     * One column per tab, filled in the constructor; chrome reads each one's children by position:
     * indicator, icon, label.
     */
    private final LinearLayout[] tabs = new LinearLayout[4];
    /**
     * True from loading until show or error replaces the skeleton.
     */
    private boolean loadingNow;

    FilesView(DriveActivity activity) {
        super(activity, activity.design);
        this.activity = activity;
        // Clear the tab bar and FAB.
        bottomRoom = TAB_BAR + 96;
        // Room kept for toasts is the tab bar plus 16 dp, 74 dp in total.
        toastRoom = TAB_BAR + 16;
        // Label and icon colour for tabs that are not selected, picked for the dark or light
        // theme.
        unselected = d.dark ? 0xFF8C96A8 : 0xFF7A8699;

        tabBar = Ui.column(activity);
        tabBar.setBackgroundColor(d.dark ? 0xFF0F141E : d.surface);
        View edge = new View(activity);
        edge.setBackgroundColor(d.separator);
        // Math.max keeps the separator at least one pixel tall even when d.dp(0.6f) comes out as
        // zero.
        tabBar.addView(edge, new LinearLayout.LayoutParams(MATCH_PARENT,
                Math.max(1, d.dp(0.6f))));
        LinearLayout bar = Ui.row(activity);
        bar.setGravity(Gravity.TOP);
        // Each tab is a column of indicator, icon and label, and chrome relies on this child order
        // when it reads getChildAt(0), 1 and 2.
        for (int index = 0; index < 4; index++) {
            LinearLayout tab = Ui.column(activity);
            tab.setGravity(Gravity.CENTER_HORIZONTAL);
            tab.setMinimumHeight(d.dp(TAB_BAR));

            // The indicator is hidden rather than removed, so the row keeps its height.
            View mark = new View(activity);
            mark.setBackground(d.round(d.accent, 2));
            tab.addView(mark, Ui.size(d, 22, 3));
            ImageView icon = new ImageView(activity);
            tab.addView(icon, Ui.margins(Ui.size(d, 24, 24), d, 0, 6, 0, 0));
            tab.addView(d.line(activity, TAB_LABELS[index], 11, d.medium, unselected),
                    Ui.margins(Ui.wrap(), d, 0, 4, 0, 6));
            tab.setContentDescription(TAB_LABELS[index]);
            tab.setBackground(d.pressable(Color.TRANSPARENT, 0));
            // A per-iteration copy, because the lambda cannot capture the changing loop counter.
            int target = index;
            Ui.click(tab, () -> activity.tab(target));
            tabs[index] = tab;
            // Zero width with weight 1 splits the bar into four equal tabs.
            bar.addView(tab, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        tabBar.addView(bar, Ui.fill());
        // The tab bar is pinned to the bottom of the root frame, over the scrolling content.
        root.addView(tabBar, new FrameLayout.LayoutParams(MATCH_PARENT,
                WRAP_CONTENT, Gravity.BOTTOM));

        // Add button: a 58 dp circle whose ripple colour contrasts with the primary fill.
        // applyInsets sets its margins; chrome and error set its visibility.
        fab = new FrameLayout(activity);
        fab.setBackground(new RippleDrawable(
                ColorStateList.valueOf(d.dark ? 0x33000000 : 0x33FFFFFF),
                d.oval(d.primary), null));
        fab.setElevation(d.dp(8));
        fab.addView(d.icon(activity, R.drawable.ic_plus, d.onPrimary),
                new FrameLayout.LayoutParams(d.dp(28), d.dp(28), Gravity.CENTER));
        fab.setContentDescription("Ajouter");
        Ui.click(fab, () -> ItemActions.add(activity));
        root.addView(fab, new FrameLayout.LayoutParams(
                d.dp(58), d.dp(58), Gravity.BOTTOM | Gravity.END));

        // Profile button in the trailing header area; it shows the user's initials and opens
        // settings.
        FrameLayout profile = new FrameLayout(activity);
        avatar = Ui.avatar(activity, d, activity.displayName(), 34);
        profile.addView(avatar, new FrameLayout.LayoutParams(
                d.dp(34), d.dp(34), Gravity.CENTER));
        profile.setContentDescription("Compte et réglages");
        profile.setBackground(d.pressable(Color.TRANSPARENT, 24));
        Ui.click(profile, activity::settings);
        trailing.addView(profile, Ui.size(d, 48, 48));

        // Pull-to-refresh delegates to the activity; show and error call pull.done() to end the
        // gesture.
        pull.onRefresh(activity::refresh);
    }

    @Override
    void applyInsets() {
        // Places the shell relative to the window insets after the superclass has applied them.
        // insets is read as left, top, right, bottom, matching the setPadding order below.
        super.applyInsets();
        // Returns early while the tab bar is not yet built, for a call that arrives before the
        // constructor has created it.
        if (tabBar == null) return;
        tabBar.setPadding(insets[0], 0, insets[2], insets[3]);
        FrameLayout.LayoutParams fabLayout = (FrameLayout.LayoutParams) fab.getLayoutParams();
        // The button floats 76 dp above the bottom inset, clearing the 58 dp tab bar by 18 dp.
        fabLayout.bottomMargin = insets[3] + d.dp(76);
        fabLayout.rightMargin = insets[2] + d.dp(20);
        fab.requestLayout();
    }

    /**
     * Smooth-scrolls the content back to the top, unlike the instant scrollTo used after a
     * rebuild.
     */
    void top() {
        scroll.smoothScrollTo(0, 0);
    }

    boolean loadingNow() {
        return loadingNow;
    }

    /** @param slide transition passed to enter; DriveActivity.KEEP rebuilds in place without one */
    void loading(int slide) {
        // Marks loading before rebuilding, so callers asking loadingNow see the skeleton state.
        loadingNow = true;
        begin();
        header();
        LinearLayout card = Ui.group(activity, d);
        // Seven placeholder rows mimic list rows: a 42 dp thumbnail square and two bars for title
        // and subtitle.
        for (int row = 0; row < 7; row++) {
            LinearLayout line = Ui.row(activity);
            line.setPadding(d.dp(14), d.dp(11), d.dp(14), d.dp(11));
            View thumbnail = new View(activity);
            thumbnail.setBackground(d.round(d.raised, 11));
            line.addView(thumbnail, Ui.margins(Ui.size(d, 42, 42), d, 0, 0, 14, 0));

            LinearLayout text = Ui.column(activity);
            View title = new View(activity);
            View sub = new View(activity);
            title.setBackground(d.round(d.raised, 5));
            sub.setBackground(d.round(d.raised, 5));
            // Bar widths vary by row so the skeleton looks irregular. The modulo binds before the
            // addition, so row 0 is 120 dp, row 1 is 157, row 2 is 120 + 74 = 194 and row 3 is 120
            // + 111 % 90 = 141.
            text.addView(title, new LinearLayout.LayoutParams(d.dp(120 + row * 37 % 90), d.dp(12)));
            // Subtitle bars follow the same pattern: 70, 93, 76 and 99 dp for rows 0 to 3.
            text.addView(sub, Ui.margins(new LinearLayout.LayoutParams(
                    d.dp(70 + row * 23 % 40), d.dp(10)), d, 0, 8, 0, 0));
            line.addView(text, Ui.weight());
            Ui.add(card, d, line, 70);
        }
        content.addView(card, Ui.margins(Ui.fill(), d, 16, 14, 16, 0));
        // The skeleton pulses its opacity while loading.
        if (Ui.animations()) {
            ObjectAnimator pulse = ObjectAnimator.ofFloat(card, View.ALPHA, 1f, 0.55f);
            pulse.setDuration(750);
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.start();
            // The infinite animation is cancelled once the card leaves the window, so a replaced
            // skeleton does not keep animating.
            card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewDetachedFromWindow(View view) {
                    pulse.cancel();
                }

                @Override
                public void onViewAttachedToWindow(View view) {
                }
            });
        }
        end();
        chrome();
        // Loading always starts at the top, even when rebuilt with KEEP.
        scroll.scrollTo(0, 0);
        // KEEP rebuilds in place, with no entry transition.
        if (slide != DriveActivity.KEEP) enter(slide);
    }

    /**
     * Replaces the content with an unreachable-server state whose retry button reloads through
     * DriveActivity.TAB; with signedOut, a sign-in button is added underneath.
     */
    void error(String message, boolean signedOut) {
        loadingNow = false;
        // Ends any pull-to-refresh gesture in progress.
        pull.done();
        begin();
        header();
        state(R.drawable.ic_cloud_off, FileKind.FILE, "Drive est injoignable", message,
                "Réessayer", () -> activity.load(DriveActivity.TAB));
        if (signedOut) {
            TextView connect = Ui.button(activity, d, "Se connecter",
                    false, activity::connect);
            content.addView(connect, Ui.margins(new LinearLayout.LayoutParams(
                    d.dp(220), WRAP_CONTENT), d, 0, 10, 0, 0));
            ((LinearLayout.LayoutParams) connect.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        }
        end();
        chrome();
        // Hidden after chrome because chrome may have just shown it from canAdd. With the button
        // gone, the next chrome that finds canAdd true shows it again with its scale-in.
        fab.setVisibility(View.GONE);
    }

    /** @param slide transition passed to enter; DriveActivity.KEEP rebuilds in place and keeps the scroll position */
    void show(int slide) {
        // Read before begin rebuilds the content, since rebuilding loses the position that KEEP
        // restores.
        int restore = scroll.getScrollY();
        loadingNow = false;
        pull.done();
        begin();
        header();
        // Any positive staleAt marks the items as a saved list and adds the offline banner.
        if (activity.staleAt > 0) offlineBanner();
        // The Apollon card appears only at the files root with live data, and only when there are
        // proposals to review or the card has not been hidden.
        if (activity.filesRoot() && activity.staleAt == 0
                && (activity.proposals > 0 || !activity.apollonHidden())) apollon();
        List<JSONObject> shown = sorted();
        // Empty lists get a state message for the mode or tab instead of the toolbar.
        if (shown.isEmpty()) empty();
        else {
            toolbar(shown.size());
            if (activity.grid) grid(shown);
            else list(shown);
        }
        // Archives, trash and storage only appear at the files root, after the items or the empty
        // state.
        if (activity.filesRoot()) places();
        end();
        chrome();
        if (slide == DriveActivity.KEEP) {
            // Keep the reading position after rebuilding the content.
            scroll.post(() -> scroll.scrollTo(0, restore));
            return;
        }
        scroll.scrollTo(0, 0);
        enter(slide);
    }

    /** Updates the persistent shell without rebuilding the content. */
    private void chrome() {
        // Restyles each tab. Only the active one shows its indicator, selected icon, main text
        // colour and semibold label; the others use the unselected grey and medium weight.
        int active = activity.tab;
        for (int index = 0; index < 4; index++) {
            boolean selected = index == active;
            LinearLayout tab = tabs[index];
            tab.getChildAt(0).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            ImageView icon = (ImageView) tab.getChildAt(1);
            icon.setImageResource(selected ? TAB_SELECTED[index] : TAB_ICONS[index]);
            icon.setImageTintList(ColorStateList.valueOf(selected ? d.text : unselected));
            TextView label = (TextView) tab.getChildAt(2);
            label.setTextColor(selected ? d.text : unselected);
            label.setTypeface(selected ? d.semibold : d.medium);
            tab.setSelected(selected);
        }

        // A null back label removes both the label and its action; otherwise back goes up one
        // level.
        String backLabel = activity.backLabel();
        back(backLabel, backLabel == null ? null : activity::up);
        boolean canAdd = activity.canAdd();
        // Acts only when visibility must change, so the 0.6-to-1 scale-in plays once per
        // appearance and not on every rebuild.
        if (canAdd != (fab.getVisibility() == View.VISIBLE)) {
            fab.setVisibility(canAdd ? View.VISIBLE : View.GONE);
            if (canAdd && Ui.animations()) {
                fab.setScaleX(0.6f);
                fab.setScaleY(0.6f);
                fab.animate().scaleX(1).scaleY(1).setDuration(220).start();
            }
        }
        // Refreshed on every rebuild so a changed display name shows new initials.
        avatar.setText(FileKind.initials(activity.displayName()));
    }

    private void header() {
        // Breadcrumbs appear only when more than one folder is open.
        if (activity.folders.size() > 1) crumbs();
        // The title becomes a space switcher only at the files root with more than one space.
        boolean switchable = activity.filesRoot() && activity.spaces.length() > 1;
        // The chevron marks the title as a space picker.
        title(activity.title(),
                switchable ? d.icon(activity, R.drawable.ic_chevron_down, d.text2) : null,
                switchable ? () -> ItemActions.spaces(activity) : null);
        // Trash and offline views get no search field.
        if (!"trash".equals(activity.mode) && !"offline".equals(activity.mode)) search();
    }

    private void crumbs() {
        HorizontalScrollView strip = new HorizontalScrollView(activity);
        strip.setHorizontalScrollBarEnabled(false);
        LinearLayout line = Ui.row(activity);
        line.setPadding(d.dp(14), 0, d.dp(14), 0);
        List<String> names = new ArrayList<>();
        names.add(activity.rootTitle());
        // Crumbs are the root title plus every open folder except the last; folder entries are
        // arrays whose element 1 is the name.
        for (int i = 0; i < activity.folders.size() - 1; i++) names.add(activity.folders.get(i)[1]);
        for (int index = 0; index < names.size(); index++) {
            // Crumb depth is one less than its position, so the root is -1 and the first folder 0.
            // With folders A, B, C open, the strip shows root, A, B with depths -1, 0, 1.
            int depth = index - 1;
            if (index > 0) line.addView(d.icon(activity, R.drawable.ic_chevron_right, d.text3),
                    Ui.size(d, 14, 14));
            TextView crumb = d.line(activity, names.get(index), 14, d.medium, d.text2);
            crumb.setMaxWidth(d.dp(160));
            crumb.setPadding(d.dp(6), d.dp(6), d.dp(6), d.dp(6));
            crumb.setBackground(d.pressable(Color.TRANSPARENT, 8));
            Ui.click(crumb, () -> activity.crumb(depth));
            line.addView(crumb);
        }
        strip.addView(line);
        content.addView(strip, Ui.fill());
        // Posted until after layout, then scrolled to the end so the deepest crumb is visible.
        strip.post(() -> strip.fullScroll(View.FOCUS_RIGHT));
    }

    private void search() {
        LinearLayout row = Ui.row(activity);
        row.setPadding(d.dp(16), d.dp(2), d.dp(16), d.dp(8));
        LinearLayout field = Ui.row(activity);
        field.setBackground(d.round(d.dark ? d.raised : 0xFFEBEFF4, 12));
        field.setPadding(d.dp(10), 0, d.dp(4), 0);
        field.addView(d.icon(activity, R.drawable.ic_search, d.text2),
                Ui.margins(Ui.size(d, 19, 19), d, 0, 0, 8, 0));
        EditText input = new EditText(activity);
        input.setBackground(null);
        // The hint names the whole Drive in the files tab and in search mode; other views get the
        // plain hint.
        input.setHint(activity.tab == DriveActivity.FILES || "search".equals(activity.mode)
                ? "Rechercher dans Drive" : "Rechercher");
        input.setHintTextColor(d.text2);
        input.setTextColor(d.text);
        input.setTypeface(d.regular);
        input.setTextSize(16.5f);
        input.setSingleLine(true);
        input.setPadding(0, 0, 0, 0);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // In search mode the field is prefilled with the active query.
        if ("search".equals(activity.mode)) input.setText(activity.query);
        field.addView(input, new LinearLayout.LayoutParams(0, d.dp(42), 1));
        FrameLayout clear = Ui.iconButton(activity, d, R.drawable.ic_close, "Effacer", d.text2,
                () -> input.setText(""));
        // The initial visibility covers prefilled text; the watcher below keeps it in step with
        // later edits.
        clear.setVisibility(input.length() > 0 ? View.VISIBLE : View.GONE);
        field.addView(clear, Ui.size(d, 36, 36));
        row.addView(field, Ui.weight());
        // Cancel leaves search mode.
        TextView cancel = d.text(activity, "Annuler", 16.5f, d.medium, d.text);
        cancel.setPadding(d.dp(14), d.dp(10), d.dp(4), d.dp(10));
        // Visible from the start in search mode; the focus listener below also shows it while the
        // field has focus.
        cancel.setVisibility("search".equals(activity.mode) ? View.VISIBLE : View.GONE);
        Ui.click(cancel, () -> {
            keyboard(input, false);
            activity.cancelSearch();
        });
        row.addView(cancel);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int i, int n, int more) {
            }

            @Override
            public void onTextChanged(CharSequence text, int i, int n, int more) {
                clear.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });
        // Losing focus hides Cancel again unless search mode is active.
        input.setOnFocusChangeListener((view, focused) -> cancel
                .setVisibility(focused || "search".equals(activity.mode) ? View.VISIBLE : View.GONE));
        input.setOnEditorActionListener((view, action, event) -> {
            // Returns false for other actions so the editor handles them as usual. A submit hides
            // the keyboard and runs the search with the raw field text.
            if (!Sheet.submits(action, event, EditorInfo.IME_ACTION_SEARCH)) return false;
            keyboard(input, false);
            activity.search(input.getText().toString());
            return true;
        });
        content.addView(row, Ui.fill());
    }

    /**
     * Shows or hides the soft keyboard for a field. Hiding also clears focus, which fires the
     * search field's focus listener and may hide Cancel.
     */
    private void keyboard(View field, boolean open) {
        InputMethodManager keyboard = (InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (open) keyboard.showSoftInput(field, 0);
        else keyboard.hideSoftInputFromWindow(field.getWindowToken(), 0);
        if (!open) field.clearFocus();
    }

    private void offlineBanner() {
        LinearLayout banner = Ui.row(activity);
        banner.setBackground(d.round(d.dark ? d.raised : 0xFFEEF2F7, 18f));
        banner.setPadding(d.dp(14), d.dp(12), d.dp(14), d.dp(12));
        banner.addView(d.icon(activity, R.drawable.ic_cloud_off, d.text2),
                Ui.margins(Ui.size(d, 22, 22), d, 0, 0, 12, 0));

        LinearLayout text = Ui.column(activity);
        // staleAt is turned into an ISO-8601 UTC string for FileKind.date. A result containing a
        // colon is taken as a time of day and gets à; anything else gets le.
        String saved = FileKind.date(Instant.ofEpochMilli(activity.staleAt).toString());
        text.addView(d.text(activity, "Hors ligne · liste enregistrée "
                        + (saved.contains(":") ? "à " : "le ") + saved.toLowerCase(Locale.FRANCE),
                14.5f, d.semibold, d.text));
        TextView detail = d.text(activity, "Les actions et l’ouverture des fichiers nécessitent une connexion.",
                13f, d.regular, d.text2);
        detail.setPadding(0, d.dp(3), 0, 0);
        text.addView(detail);
        banner.addView(text, Ui.weight());
        content.addView(banner, Ui.margins(Ui.fill(), d, 16, 4, 16, 8));
    }

    /**
     * Card at the files root. With pending proposals it counts them and offers a review button;
     * otherwise it explains the feature and can be dismissed.
     */
    private void apollon() {
        LinearLayout card = Ui.row(activity);
        card.setGravity(Gravity.TOP);
        card.setBackground(d.round(d.surface, 18f));
        card.setPadding(d.dp(14), d.dp(14), d.dp(6), d.dp(14));
        // A sparkle on Apollon's tint.
        card.addView(Ui.glyph(activity, d, R.drawable.ic_sparkle,
                        d.dark ? 0xFF3A3012 : 0xFFFBF3D9,
                        d.dark ? d.accent : 0xFF8A6A0A, 38),
                Ui.margins(Ui.size(d, 38, 38), d, 0, 0, 12, 0));

        LinearLayout text = Ui.column(activity);
        boolean offering = activity.proposals > 0;
        // Singular for exactly one proposal, plural above: 1 gives 1 proposition d’Apollon, 3
        // gives 3 propositions d’Apollon.
        text.addView(d.text(activity, offering
                ? activity.proposals + (activity.proposals > 1 ? " propositions d’Apollon" : " proposition d’Apollon")
                : "Votre Drive, organisé", 16, d.semibold, d.text));
        TextView detail = d.text(activity, offering
                        ? "Apollon propose de classer et renommer des fichiers de cet espace. Validez-les en un geste."
                        : "Apollon classe et renomme vos fichiers. Touchez « Plus » sur un fichier puis « Analyser avec Apollon ».",
                13.5f, d.regular, d.text2);
        detail.setLineSpacing(0f, 1.25f);
        detail.setPadding(0, d.dp(4), 0, 0);
        text.addView(detail);
        if (offering) {
            TextView review = d.text(activity, "Examiner les propositions", 14.5f, d.semibold, d.text);
            review.setPadding(d.dp(14), d.dp(9), d.dp(14), d.dp(9));
            review.setBackground(d.pressable(d.raised, 12));
            Ui.click(review, () -> activity.view("https://workspace.example/organize"));
            text.addView(review, Ui.margins(Ui.wrap(), d, 0, 12, 0, 0));
        }
        card.addView(text, Ui.weight());
        // The dismiss button exists only in the explanatory form; its -8 dp top margin lifts it
        // toward the card's top edge.
        if (!offering) card.addView(Ui.iconButton(activity, d, R.drawable.ic_close,
                        "Masquer", d.text3, activity::hideApollon),
                Ui.margins(Ui.size(d, 40, 40), d, 0, -8, 0, 0));
        content.addView(card, Ui.margins(Ui.fill(), d, 16, 6, 16, 6));
    }

    /**
     * Count label, an optional sort button, and a layout toggle.
     */
    private void toolbar(int count) {
        LinearLayout bar = Ui.row(activity);
        bar.setPadding(d.dp(20), d.dp(8), d.dp(10), d.dp(4));
        bar.addView(d.text(activity, FileKind.count(count), 13.5f, d.medium, d.text2),
                Ui.weight());
        // Sorting is offered only where sorted reorders the items; elsewhere a chosen order would
        // have no effect.
        if (sortable()) {
            LinearLayout sort = Ui.row(activity);
            sort.setPadding(d.dp(10), 0, d.dp(10), 0);
            sort.setMinimumHeight(d.dp(40));
            sort.setBackground(d.pressable(Color.TRANSPARENT, 12));
            sort.addView(d.icon(activity, R.drawable.ic_sort, d.text2),
                    Ui.margins(Ui.size(d, 18, 18), d, 0, 0, 6, 0));
            sort.addView(d.text(activity, sortLabel(), 14, d.medium, d.text2));
            sort.setContentDescription("Trier par " + sortLabel());
            Ui.click(sort, () -> ItemActions.sort(activity));
            bar.addView(sort);
        }
        // The toggle's icon and description name the layout it switches to, not the current one.
        bar.addView(Ui.iconButton(activity, d, activity.grid ? R.drawable.ic_list : R.drawable.ic_grid,
                activity.grid ? "Afficher en liste" : "Afficher en grille", d.text2,
                () -> activity.setGrid(!activity.grid)), Ui.size(d, 44, 44));
        content.addView(bar, Ui.fill());
    }

    /** Whether the list is sorted locally: search results and top-level recents keep their received order. */
    private boolean sortable() {
        // Search mode never sorts locally; the recent tab sorts only once a folder is open inside
        // it.
        return !"search".equals(activity.mode)
                && (activity.tab != DriveActivity.RECENT || !activity.folders.isEmpty());
    }

    private String sortLabel() {
        // Any sort value other than date or size falls back to the name label, matching the name
        // ordering in sorted.
        return "date".equals(activity.sort) ? "Date" : "size".equals(activity.sort) ? "Taille" : "Nom";
    }

    private List<JSONObject> sorted() {
        List<JSONObject> shown = new ArrayList<>();
        // Entries that are not JSON objects are skipped rather than failing.
        for (int i = 0; i < activity.items.length(); i++) {
            JSONObject item = activity.items.optJSONObject(i);
            if (item != null) shown.add(item);
        }
        // Unsortable views keep the order in which the items were received.
        if (!sortable()) return shown;
        // French collation at PRIMARY strength ignores case and accents, so école and Ecole
        // compare equal.
        Collator order = Collator.getInstance(Locale.FRANCE);
        order.setStrength(Collator.PRIMARY);
        Comparator<JSONObject> byName = (left, right) -> order.compare(left.optString("name"),
                right.optString("name"));
        // Date and size order newest/largest first; name is the tie-break.
        Comparator<JSONObject> relevant = "date".equals(activity.sort)
                ? (left, right) -> right.optString("updated_at").compareTo(left.optString("updated_at"))
                : "size".equals(activity.sort)
                ? (left, right) -> Long.compare(right.optLong("size"), left.optLong("size")) : byName;
        // Folders come first, then the chosen key, then the name. Collections.sort is stable, so
        // items equal on all three keys keep their received order.
        Collections.sort(shown, Comparator
                .<JSONObject>comparingInt(item -> "folder".equals(item.optString("kind")) ? 0 : 1)
                .thenComparing(relevant)
                .thenComparing(byName));
        return shown;
    }

    /**
     * Builds the second line of an item, checked in priority order: a blocked scan, a pending
     * scan, a trash date, then size or Dossier with the update date. The shared tab also adds the
     * last editor, for example Dossier · date · name.
     */
    String subtitle(JSONObject item) {
        String scan = item.optString("scan");
        if ("infected".equals(scan) || "error".equals(scan)) return "Bloqué par l’antivirus";
        if ("pending".equals(scan) || "scanning".equals(scan)) return "Analyse antivirus…";
        // Trashed items show their deletion date instead of size and update date.
        if (!item.isNull("trashed_at") && item.has("trashed_at"))
            return "Supprimé · " + FileKind.date(item.optString("trashed_at"));
        boolean folder = "folder".equals(item.optString("kind"));
        String when = FileKind.date(item.optString("updated_at"));
        StringBuilder line = new StringBuilder(folder ? "Dossier" : FileKind.bytes(item.optLong("size")));
        // A separator is added only before a non-empty part, so no dangling dot appears.
        if (!when.isEmpty()) line.append(" · ").append(when);
        String author = item.optString("updated_by_name", "");
        // The editor's name is shown only in the shared tab.
        if (activity.tab == DriveActivity.SHARED && !author.isEmpty()) line.append(" · ").append(author);
        return line.toString();
    }

    /**
     * Returns a file-type tile of the given dp size and corner radius, and layers a preview
     * picture over it when Thumbnails.has allows one for this item and the user's previews
     * setting.
     */
    View leading(JSONObject item, int dp, float radiusDp) {
        boolean folder = "folder".equals(item.optString("kind"));
        FileKind kind = FileKind.of(item.optString("name"), folder);
        FrameLayout tile = Ui.tile(activity, d, kind, dp, radiusDp);
        if (Thumbnails.has(item, activity.me.optBoolean("previews"))) {
            ImageView picture = new ImageView(activity);
            picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Starts fully transparent so the type glyph stays visible until the picture arrives.
            picture.setAlpha(0f);
            tile.addView(picture, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            // Fade the thumbnail in over the glyph once loaded.
            activity.thumbs.load(item, picture, loaded ->
                    loaded.animate().alpha(1f).setDuration(160).start());
        }
        return tile;
    }

    /**
     * Vertical list: each row holds the tile, name, status line, an optional star and a more
     * button. A tap opens the item; a long press or the more button opens its actions.
     */
    private void list(List<JSONObject> shown) {
        LinearLayout group = Ui.group(activity, d);
        for (JSONObject item : shown) {
            LinearLayout row = Ui.row(activity);
            row.setMinimumHeight(d.dp(66));
            row.setPadding(d.dp(14), d.dp(10), d.dp(4), d.dp(10));
            row.addView(leading(item, 42, 11),
                    Ui.margins(Ui.size(d, 42, 42), d, 0, 0, 14, 0));

            LinearLayout text = Ui.column(activity);
            TextView title = d.line(activity, item.optString("name"), 16, d.medium, d.text);
            // Middle ellipsis keeps the end of a long name, where the extension is, visible.
            title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            text.addView(title);
            String detail = subtitle(item);
            TextView sub = d.line(activity, detail, 13, d.regular,
                    detail.startsWith("Bloqué") ? d.danger : d.text2);
            sub.setPadding(0, d.dp(4), 0, 0);
            text.addView(sub);
            row.addView(text, Ui.weight());
            if (item.optBoolean("starred"))
                row.addView(d.icon(activity, R.drawable.ic_star_fill, d.accent),
                        Ui.margins(Ui.size(d, 15, 15), d, 6, 0, 0, 0));

            row.addView(Ui.iconButton(activity, d, R.drawable.ic_more,
                            "Plus d’actions pour " + item.optString("name"), d.text2,
                            () -> ItemActions.show(activity, item)),
                    Ui.size(d, 46, 46));
            row.setBackground(d.pressable(Color.TRANSPARENT, 0));
            Ui.click(row, () -> activity.open(item));
            // A long press gives haptic feedback, opens the same action sheet as the more button
            // and consumes the event.
            row.setOnLongClickListener(view -> {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                ItemActions.show(activity, item);
                return true;
            });
            Ui.add(group, d, row, 70);
        }
        content.addView(group, Ui.margins(Ui.fill(), d, 16, 2, 16, 0));
    }

    private void grid(List<JSONObject> shown) {
        // The column count follows the window width.
        int width = activity.getResources().getConfiguration().screenWidthDp;
        // Widths of 840 dp and up give 6 columns, 600 to 839 give 5, and anything narrower gives
        // 3; a 412 dp phone therefore shows 3 per row.
        int columns = width >= 840 ? 6 : width >= 600 ? 5 : 3;
        LinearLayout sheet = Ui.column(activity);
        sheet.setPadding(d.dp(10), d.dp(2), d.dp(10), 0);
        LinearLayout row = null;
        for (int index = 0; index < shown.size(); index++) {
            JSONObject item = shown.get(index);
            // A new row starts at every multiple of columns. show calls grid only with a non-empty
            // list, so row is set on the first item.
            if (index % columns == 0) {
                row = Ui.row(activity);
                row.setGravity(Gravity.TOP);
                sheet.addView(row, Ui.fill());
            }
            LinearLayout cell = Ui.column(activity);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(d.dp(6), d.dp(6), d.dp(6), d.dp(10));

            Square visual = new Square(activity);
            boolean folder = "folder".equals(item.optString("kind"));
            // The tile fills the square frame; a star badge can sit in its top-end corner with 6
            // dp margins.
            View tile = leading(item, 96, 18);
            visual.addView(tile, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            if (item.optBoolean("starred")) {
                FrameLayout badge = Ui.glyph(activity, d, R.drawable.ic_star_fill,
                        d.dark ? 0xCC090D14 : 0xE6FFFFFF, d.accent, 22);
                FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(
                        d.dp(22), d.dp(22), Gravity.END | Gravity.TOP);
                place.setMargins(0, d.dp(6), d.dp(6), 0);
                visual.addView(badge, place);
            }
            // In the grid, folders swap the image of the tile's first child to the filled folder
            // icon.
            if (folder)
                ((ImageView) ((FrameLayout) tile).getChildAt(0)).setImageResource(R.drawable.ic_folder_fill);
            cell.addView(visual, Ui.fill());

            TextView title = d.text(activity, item.optString("name"), 13.5f, d.medium, d.text);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            title.setPadding(0, d.dp(8), 0, 0);
            cell.addView(title, Ui.fill());
            String detail = subtitle(item);
            // Drops the 10-character Dossier · prefix, so a folder shows only its date; a folder
            // line without a date stays Dossier because it lacks the separator.
            TextView sub = d.line(activity, detail.startsWith("Dossier · ")
                            ? detail.substring(10) : detail,
                    12, d.regular, detail.startsWith("Bloqué") ? d.danger : d.text2);
            sub.setGravity(Gravity.CENTER_HORIZONTAL);
            sub.setPadding(0, d.dp(2), 0, 0);
            cell.addView(sub, Ui.fill());
            cell.setBackground(d.pressable(Color.TRANSPARENT, 18));
            // Screen readers get the full, unshortened subtitle.
            cell.setContentDescription(item.optString("name") + ", " + detail);
            Ui.click(cell, () -> activity.open(item));
            cell.setOnLongClickListener(view -> {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                ItemActions.show(activity, item);
                return true;
            });
            row.addView(cell, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        // Pad the last row with weighted spacers so cells do not stretch to fill it.
        if (row != null) {
            // The loop starts at the remainder, so a full last row gets nothing; otherwise it adds
            // columns minus remainder spacers. Seven items in 3 columns leave remainder 1 and get
            // 2 spacers, so the last cell stays one third wide.
            for (int filler = shown.size() % columns; filler > 0 && filler < columns; filler++) {
                row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
            }
        }
        content.addView(sheet, Ui.fill());
    }

    /** A grid cell is always square whatever its width. */
    static final class Square extends FrameLayout {
        Square(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Measures with the width spec for both dimensions, so the height always equals the
            // width the parent gives.
            super.onMeasure(widthSpec, widthSpec);
        }
    }

    /**
     * Picks the empty-state text, checking an open folder first, then the mode, then the tab; the
     * files root with nothing to show falls through to the welcome state.
     */
    private void empty() {
        String mode = activity.mode;
        if (!activity.folders.isEmpty()) {
            // Inside a folder, the hint mentions the add button only when adding is allowed there.
            state(R.drawable.ic_folder, FileKind.FOLDER, "Dossier vide",
                    activity.canAdd() ? "Touchez + pour importer des fichiers ou créer un dossier ici."
                            : "Ce dossier ne contient encore rien.", null, null);
        } else if ("search".equals(mode)) {
            state(R.drawable.ic_search, FileKind.FILE, "Aucun résultat",
                    "Aucun fichier ne correspond à « " + activity.query + " ». Essayez un autre mot ou une partie du nom.",
                    null, null);
        } else if ("trash".equals(mode)) {
            state(R.drawable.ic_trash, FileKind.FILE, "Corbeille vide",
                    "Les éléments supprimés restent restaurables pendant 30 jours.", null, null);
        } else if ("archives".equals(mode)) {
            state(R.drawable.ic_archive, FileKind.ARCHIVE, "Aucune archive",
                    "Archivez les fichiers à garder sans les voir au quotidien : ils restent cherchables.", null, null);
        } else if ("offline".equals(mode)) {
            state(R.drawable.ic_cloud_off, FileKind.FILE, "Aucune liste enregistrée",
                    "Les dossiers ouverts avec une connexion restent consultables ici.", null, null);
        } else if (activity.tab == DriveActivity.RECENT) {
            state(R.drawable.ic_clock, FileKind.TEXT, "Aucun fichier récent",
                    "Les fichiers que vous importez ou modifiez apparaîtront ici.", null, null);
        } else if (activity.tab == DriveActivity.SHARED) {
            state(R.drawable.ic_users, FileKind.SHEET, "Rien de partagé pour l’instant",
                    "Les fichiers que l’on partage avec vous apparaîtront ici.", null, null);
        } else if (activity.tab == DriveActivity.STARRED) {
            state(R.drawable.ic_star, FileKind.FOLDER, "Aucun favori",
                    "Touchez « Plus » sur un fichier puis « Ajouter aux favoris » pour le retrouver ici.", null, null);
        } else {
            // The import button appears only when adding is allowed; with a null label, state
            // ignores the upload action.
            state(R.drawable.ic_folder, FileKind.FOLDER, "Votre Drive est prêt",
                    "Importez des fichiers ou créez un dossier : ils vous suivent sur tous vos appareils.",
                    activity.canAdd() ? "Importer des fichiers" : null, activity::upload);
        }
    }

    /**
     * Builds a centred glyph, heading and body, plus a button only when action is non-null;
     * onAction is used only in that case.
     */
    private void state(int icon, FileKind kind, String title, String message, String action,
                       Runnable onAction) {
        LinearLayout view = Ui.column(activity);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setPadding(d.dp(36), d.dp(56), d.dp(36), d.dp(12));
        view.addView(Ui.glyph(activity, d, icon, kind.background(d.dark),
                kind.foreground(d.dark), 76), Ui.size(d, 76, 76));
        TextView heading = d.text(activity, title, 21, d.semibold, d.text);
        heading.setGravity(Gravity.CENTER);
        heading.setPadding(0, d.dp(20), 0, 0);
        view.addView(heading, Ui.fill());
        TextView body = d.text(activity, message, 15, d.regular, d.text2);
        body.setGravity(Gravity.CENTER);
        body.setLineSpacing(0f, 1.3f);
        body.setPadding(0, d.dp(8), 0, 0);
        view.addView(body, Ui.fill());
        if (action != null)
            view.addView(Ui.button(activity, d, action, true, onAction),
                    Ui.margins(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT),
                            d, 0, 24, 0, 0));
        content.addView(view, Ui.fill());
    }

    /**
     * Appends fixed rows for archives and trash, each switching the activity's location, then a
     * storage summary when usage data is present.
     */
    private void places() {
        content.addView(Ui.section(activity, d, "Emplacements"));
        LinearLayout group = Ui.group(activity, d);
        int fill = d.dark ? 0xFF253041 : 0xFFE9EDF3;
        Ui.add(group, d, Ui.listRow(activity, d,
                Ui.glyph(activity, d, R.drawable.ic_archive, fill, d.text2, 30),
                "Archives", null, Ui.chevron(activity, d),
                () -> activity.location("archives")), 60);
        Ui.add(group, d, Ui.listRow(activity, d,
                Ui.glyph(activity, d, R.drawable.ic_trash, fill, d.text2, 30),
                "Corbeille", null, Ui.chevron(activity, d),
                () -> activity.location("trash")), 60);
        content.addView(group, Ui.margins(Ui.fill(), d, 16, 0, 16, 0));

        // Without usage data, the storage summary is left out.
        if (activity.usage == null) return;
        long used = activity.usage.optLong("used");
        long quota = activity.usage.optLong("quota");
        LinearLayout storage = Ui.column(activity);
        storage.setPadding(d.dp(20), d.dp(18), d.dp(20), 0);
        LinearLayout line = Ui.row(activity);
        line.addView(d.text(activity, "Stockage", 13.5f, d.medium, d.text2), Ui.weight());
        line.addView(d.text(activity, FileKind.usage(used, quota), 13.5f,
                d.medium, d.text2));
        storage.addView(line, Ui.fill());
        // The meter needs a positive quota, which also avoids dividing by zero; 3 GB used of a 15
        // GB quota fills it to 0.2.
        if (quota > 0)
            storage.addView(Ui.meter(activity, d, (float) used / quota),
                    Ui.margins(new LinearLayout.LayoutParams(MATCH_PARENT, d.dp(6)),
                            d, 0, 10, 0, 0));
        content.addView(storage, Ui.fill());
    }
}
