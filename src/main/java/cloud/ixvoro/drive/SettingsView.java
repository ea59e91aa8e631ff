/*
 * Builds the settings screen as one scrolling page of grouped rows. It shows the account header,
 * the current space with storage usage, Wi‑Fi sync controls, shortcuts to the offline listing,
 * archives and trash, privacy links, a logout action and the app version. render() rebuilds all of
 * it between begin() and end() from the activity's current state. Each section method appends to
 * the shared content container in the order render() calls them, so reordering those calls
 * reorders the screen. Every action is handed back to the activity through a callback.
 */
package cloud.ixvoro.drive;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;

/** Settings page. */
final class SettingsView extends Page {

    /**
     * Opened through activity.view by the rows built in privacy().
     */
    static final String DELETE_ACCOUNT = "https://accounts.velmora.example/privacy#delete";
    static final String PRIVACY_POLICY = "https://velmora.example/privacy";

    /**
     * Source of all state read during a render (session, profile, spaces, usage, listing cache,
     * demo flag) and of every callback the rows invoke.
     */
    private final DriveActivity activity;

    SettingsView(DriveActivity activity) {
        super(activity, activity.design);
        this.activity = activity;
        // Set before the first render() so the page built there already sees the extra bottom
        // room.
        bottomRoom = 40;
        render();
    }

    /**
     * Rebuilds the whole page from scratch and may be called again at any time, as the sync toggle
     * does. The scroll offset is read before the rebuild so it can be restored afterwards.
     */
    void render() {
        int scrollY = scroll.getScrollY();
        begin();
        back(activity.title(), activity::closeSettings);
        title("Réglages", null, null);

        account();
        space();
        sync();
        places();
        privacy();

        LinearLayout out = Ui.group(activity, d);
        TextView logout = d.text(activity, "Se déconnecter", 16, d.medium, d.danger);
        logout.setGravity(Gravity.CENTER);
        logout.setMinHeight(d.dp(52));
        logout.setBackground(d.pressable(Color.TRANSPARENT, 0));
        // Logout runs only after the sheet is confirmed. The message depends on whether the
        // session is bridged, because in that case the account stays signed in on the phone and
        // only this app stops using it.
        Ui.click(logout, () -> Sheet.confirm(activity, d, "Se déconnecter ?",
                activity.session.bridged()
                        ? "Drive cesse d’utiliser Velmora Account sur ce téléphone et la synchronisation s’arrête. Votre compte reste connecté dans Account."
                        : "La synchronisation s’arrête et la liste hors ligne n’est plus affichée.",
                "Se déconnecter", true, activity::logout));
        out.addView(logout, Ui.fill());
        content.addView(out, Ui.margins(Ui.fill(), d, 16, 28, 16, 0));

        // version() yields an empty string when the package lookup fails, and the label then shows
        // the app name alone.
        TextView version = d.text(activity,
                "Velmora Drive " + version(), 12.5f, d.regular, d.text3);
        version.setGravity(Gravity.CENTER);
        version.setPadding(0, d.dp(18), 0, 0);
        content.addView(version, Ui.fill());
        end();

        // Keep the scroll position across re-renders.
        scroll.post(() -> scroll.scrollTo(0, scrollY));
    }

    private void account() {
        LinearLayout group = Ui.group(activity, d);
        LinearLayout row = Ui.row(activity);
        row.setPadding(d.dp(16), d.dp(14), d.dp(16), d.dp(14));
        row.addView(Ui.avatar(activity, d, activity.displayName(), 54),
                Ui.margins(Ui.size(d, 54, 54), d, 0, 0, 14, 0));
        LinearLayout column = Ui.column(activity);
        column.addView(d.line(activity, activity.displayName(), 19, d.semibold, d.text));
        String email = activity.me.optString("email", "");
        String detail = (email.isEmpty() ? "" : email + "\n")
                + (activity.session.bridged() ? "Compte géré par Velmora Account"
                : activity.demo ? "Données d’exemple" : "Compte Velmora");
        TextView address = d.text(activity, detail, 13.5f, d.regular, d.text2);
        address.setLineSpacing(0, 1.25f);
        address.setPadding(0, d.dp(4), 0, 0);
        column.addView(address);
        row.addView(column, Ui.weight());
        group.addView(row, Ui.fill());
        content.addView(group, Ui.margins(Ui.fill(), d, 16, 6, 16, 0));
    }

    private void space() {
        content.addView(Ui.section(activity, d, "Espace"));
        LinearLayout group = Ui.group(activity, d);
        // Only a kind of exactly "company" counts as an organization. A missing or different kind
        // shows the personal icon and label.
        boolean organization = "company".equals(activity.currentSpace().optString("kind"));
        // The chevron and the tap handler appear only when there is more than one space to switch
        // to. With a single space the row is inert.
        Ui.add(group, d, Ui.listRow(activity, d,
                Ui.glyph(activity, d, organization ? R.drawable.ic_building : R.drawable.ic_person,
                        d.dark ? 0xFF14264D : 0xFFDBEAFE, d.dark ? 0xFF60A5FA : 0xFF1D4ED8, 30),
                activity.spaceName(), organization ? "Organisation" : "Espace personnel",
                activity.spaces.length() > 1 ? Ui.chevron(activity, d) : null,
                activity.spaces.length() > 1 ? () -> ItemActions.spaces(activity) : null), 60);
        // The usage block is skipped until usage has been loaded. A missing used or quota field
        // reads as 0.
        if (activity.usage != null) {
            long used = activity.usage.optLong("used"), quota = activity.usage.optLong("quota");
            LinearLayout usage = Ui.column(activity);
            usage.setPadding(d.dp(16), d.dp(14), d.dp(16), d.dp(16));
            LinearLayout head = Ui.row(activity);
            head.addView(d.text(activity, "Stockage utilisé", 16, d.regular, d.text), Ui.weight());
            head.addView(d.text(activity, FileKind.usage(used, quota), 14.5f, d.regular, d.text2));
            usage.addView(head, Ui.fill());
            // Guards the division. For example, used 3 GB of a 12 GB quota gives a meter fraction
            // of 0.25, while a quota of 0 shows only the text.
            if (quota > 0) {
                View meter = Ui.meter(activity, d, (float) used / quota);
                usage.addView(meter, Ui.margins(new LinearLayout.LayoutParams(-1, d.dp(6)), d, 0, 12, 0, 0));
            }
            Ui.add(group, d, usage, 16);
        }
        content.addView(group, Ui.margins(Ui.fill(), d, 16, 0, 16, 0));
    }

    private void sync() {
        // A fresh DriveSync on each render, so enabled(), folder() and status() reflect the
        // settings at that moment.
        DriveSync sync = new DriveSync(activity);
        content.addView(Ui.section(activity, d, "Synchronisation sur Wi-Fi"));
        LinearLayout group = Ui.group(activity, d);
        Ui.Toggle toggle = new Ui.Toggle(activity, d, sync.enabled());
        toggle.setContentDescription("Synchroniser ce téléphone");
        // Stores the new setting through the activity, then re-renders so the "Synchroniser
        // maintenant" label colour and the status text follow it.
        toggle.listener = on -> { activity.syncEnabled(on); render(); };
        Ui.add(group, d, Ui.listRow(activity, d,
                Ui.glyph(activity, d, R.drawable.ic_sync,
                        d.dark ? 0xFF0F3320 : 0xFFDCFCE7, d.dark ? 0xFF4ADE80 : 0xFF15803D, 30),
                "Synchroniser ce téléphone", null, toggle, null), 60);
        // An empty folder means none has been chosen yet. Both the title and the subtitle switch
        // on that.
        String folder = sync.folder();
        Ui.add(group, d, Ui.listRow(activity, d,
                Ui.glyph(activity, d, R.drawable.ic_folder,
                        d.dark ? 0xFF3A2A0C : 0xFFFEF3C7, d.dark ? 0xFFFBBF24 : 0xFFB45309, 30),
                folder.isEmpty() ? "Choisir un dossier" : folder,
                folder.isEmpty() ? "Dossier du téléphone à synchroniser"
                        : "Dossier du téléphone · toucher pour changer",
                Ui.chevron(activity, d), activity::chooseSyncFolder), 60);
        // Checked once per render, so the row does not update by itself when the network changes.
        boolean wifi = wifi();
        Ui.add(group, d, Ui.listRow(activity, d, Ui.glyph(activity, d, R.drawable.ic_wifi,
                d.dark ? 0xFF253041 : 0xFFE9EDF3, d.text2, 30),
                wifi ? "Wi-Fi connecté" : "En attente du Wi-Fi",
                wifi ? "La synchronisation peut s’exécuter."
                        : "La synchronisation reprend sur un réseau Wi-Fi.", null, null), 60);
        Ui.add(group, d, Ui.listRow(activity, d, Ui.glyph(activity, d, R.drawable.ic_history,
                d.dark ? 0xFF253041 : 0xFFE9EDF3, d.text2, 30),
                "Dernière synchronisation", sync.status(), null, null), 60);

        FrameLayout metrics = new FrameLayout(activity);
        // The spinner reflects only whether a sync was running when the page was built.
        if (DriveSync.running()) {
            Ui.Spinner spinner = new Ui.Spinner(activity, d.text2);
            spinner.spin(true);
            metrics.addView(spinner, new FrameLayout.LayoutParams(d.dp(20), d.dp(20), Gravity.CENTER));
        }
        LinearLayout row = Ui.listRow(activity, d, null, "Synchroniser maintenant", null,
                metrics, activity::syncNow);
        // Depends on listRow placing a LinearLayout first whose first child is the title TextView.
        // Changing that layout breaks this cast. The label is only dimmed when sync is off, and
        // tapping it still calls syncNow.
        TextView label = (TextView) ((LinearLayout) row.getChildAt(0)).getChildAt(0);
        label.setTextColor(sync.enabled() ? d.text : d.text3);
        label.setTypeface(d.medium);
        Ui.add(group, d, row, 16);
        content.addView(group, Ui.margins(Ui.fill(), d, 16, 0, 16, 0));
        content.addView(Ui.footnote(activity, d,
                "Seul le dossier choisi est synchronisé, sur Wi-Fi et batterie suffisante, toutes les 15 minutes environ. "
                        + "Une suppression n’est jamais propagée ; une version modifiée dans Drive est enregistrée à côté de la vôtre."));
    }

    private void places() {
        content.addView(Ui.section(activity, d, "Fichiers"));
        LinearLayout group = Ui.group(activity, d);
        int tone = d.dark ? 0xFF253041 : 0xFFE9EDF3;
        ListingCache.Entry cached = activity.cache().last();
        // A zero timestamp means no listing was ever saved. Otherwise the epoch milliseconds
        // become an ISO‑8601 instant string for FileKind.date, e.g. 0 → "1970-01-01T00:00:00Z".
        String detail = cached.at > 0
                ? FileKind.count(cached.items.length()) + " · " + FileKind.date(Instant.ofEpochMilli(cached.at).toString())
                : "Aucune liste enregistrée";
        Ui.add(group, d, Ui.listRow(activity, d,
                Ui.glyph(activity, d, R.drawable.ic_cloud_off, tone, d.text2, 30),
                "Dernière liste hors ligne", detail, Ui.chevron(activity, d), activity::offline), 60);
        Ui.add(group, d, Ui.listRow(activity, d,
                Ui.glyph(activity, d, R.drawable.ic_archive, tone, d.text2, 30),
                "Archives", null, Ui.chevron(activity, d), () -> activity.location("archives")), 60);
        Ui.add(group, d, Ui.listRow(activity, d,
                Ui.glyph(activity, d, R.drawable.ic_trash, tone, d.text2, 30),
                "Corbeille", null, Ui.chevron(activity, d), () -> activity.location("trash")), 60);
        content.addView(group, Ui.margins(Ui.fill(), d, 16, 0, 16, 0));
    }

    private void privacy() {
        content.addView(Ui.section(activity, d, "Confidentialité"));
        LinearLayout group = Ui.group(activity, d);
        int tone = d.dark ? 0xFF253041 : 0xFFE9EDF3;
        Ui.add(group, d, Ui.listRow(activity, d,
                Ui.glyph(activity, d, R.drawable.ic_book, tone, d.text2, 30),
                "Politique de confidentialité", null, Ui.chevron(activity, d),
                () -> activity.view(PRIVACY_POLICY)), 60);
        Ui.add(group, d, Ui.listRow(activity, d,
                Ui.glyph(activity, d, R.drawable.ic_trash, tone, d.danger, 30),
                "Supprimer mon compte Velmora", "Toutes vos données, sur tous vos appareils",
                Ui.chevron(activity, d), () -> activity.view(DELETE_ACCOUNT)), 60);
        content.addView(group, Ui.margins(Ui.fill(), d, 16, 0, 16, 0));
    }

    /**
     * Treats Wi‑Fi transport or any unmetered network as connected. No connectivity service, no
     * active network, or missing capabilities yield false, and a RuntimeException from the system
     * calls is also reported as false.
     */
    private boolean wifi() {
        try {
            ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
            NetworkCapabilities capabilities = manager == null ? null
                    : manager.getNetworkCapabilities(manager.getActiveNetwork());
            return capabilities != null
                    && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Returns the installed version name, or an empty string if this package cannot be found.
     */
    private String version() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            return "";
        }
    }
}
