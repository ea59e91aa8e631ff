/*
 * Runs the Drive screen: it picks the sign-in view, the file list or the settings view, and keeps
 * the navigation state (tab, mode, folder stack, search query, space) that path() turns into the
 * request path and key() into the cache key. Loads and user actions run on one background thread,
 * and their results come back through ui(). A generation counter drops load results that a newer
 * load has replaced, and the busy flag lets only one run() action proceed at a time. Back handling
 * follows the current state through setBack, and onActivityResult finishes the sync-folder, upload
 * and save flows started here.
 */
package cloud.ixvoro.drive;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.WindowManager;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DriveActivity extends Activity {
    /**
     * TAB is a transition value passed to load(), like FORWARD, BACK and KEEP. It shares the
     * number 0 with RECENT but is never compared against tab.
     */
    static final int TAB = 0;
    /**
     * Tab indices read by path(), rootTitle() and key(). FILES is the only tab whose listing is
     * tied to a space.
     */
    static final int RECENT = 0, SHARED = 1, FILES = 2, STARRED = 3;
    /**
     * Values of mode, apart from SEARCH and NODES, which path() also uses as request path
     * prefixes. NODES is also the path that newFolder() posts to.
     */
    static final String SEARCH = "search", NODES = "nodes", OFFLINE = "offline", ARCHIVES = "archives", TRASH = "trash";
    /**
     * Transitions passed to load() and the views. KEEP skips files.loading(), so the current list
     * stays on screen while it refreshes.
     */
    static final int FORWARD = 1, BACK = -1, KEEP = 2;
    /**
     * Request codes that onActivityResult() uses to tell which picker returned.
     */
    private static final int SYNC_TREE = 12, UPLOAD = 11, SAVE = 13;

    /**
     * A single thread, so profile, listing and action requests run strictly in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Thumbnails thumbs = new Thumbnails();
    DriveApi api;
    DriveDesign design;
    DriveSession session;
    boolean demo;
    private boolean awaitingAccount;
    SharedPreferences prefs;
    boolean grid;
    String sort;
    private boolean reload;
    /**
     * proposals counts the organize plan proposals. load() refreshes it only at the Files root.
     */
    int tab = FILES, proposals;
    String mode = NODES, query = "", space;
    /**
     * Stack of open folders as {id, name} pairs. The last entry is the folder being shown, and an
     * empty stack means the root of the current tab or mode.
     */
    final ArrayList<String[]> folders = new ArrayList<>();
    JSONArray spaces = new JSONArray(), items = new JSONArray();
    JSONObject me = new JSONObject(), usage;
    String role = "manager";
    /**
     * busy is set and cleared only on the UI thread by run(), which refuses new work while it is
     * true.
     */
    private boolean busy;
    /**
     * gen is bumped by every load() and by login(). Worker callbacks compare it with their
     * captured value and discard results that no longer match.
     */
    private int gen;
    /**
     * Item chosen in download(), kept until the SAVE result arrives with the destination.
     */
    private JSONObject downloading;
    /**
     * staleAt is 0 for a live listing. Otherwise it holds the cached timestamp, raised to at least
     * 1 so a zero timestamp still marks the list as stale. canAdd() refuses additions while it is
     * non-zero.
     */
    long staleAt;
    FilesView files;
    private SettingsView settings;
    /**
     * Action for the back gesture, read when back is pressed rather than when it is registered.
     */
    private Runnable back;
    private Object backCallback;

    /**
     * demo is read first because it decides the secure-window flag and which DriveApi is used.
     * Startup then takes one path: the demo sign-in screen, a sign-in callback URI from the
     * intent, or a normal load.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        demo = DriveDemo.enabled(getIntent());
        // FLAG_SECURE blocks screenshots and previews in the task switcher, except in demo mode.
        if (!demo) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        design = new DriveDesign(this);
        getWindow().setBackgroundDrawable(new ColorDrawable(design.background));
        Edge.apply(getWindow(), design);
        api = demo ? DriveDemo.api(this, getIntent()) : new DriveApi(this);
        thumbs.use(api);
        session = new DriveSession(this);
        prefs = getSharedPreferences("drive-ui", MODE_PRIVATE);
        grid = prefs.getBoolean("grid", false);
        sort = prefs.getString("sort", "name");
        if (demo && "signin".equals(getIntent().getStringExtra("screen"))) login(getIntent().getStringExtra("account"));
        else if (getIntent().getData() != null) callback(getIntent().getData());
        else load(TAB);
    }

    /**
     * Coming back from the account app started by openAccount() triggers exactly one connect().
     * The check is skipped while a run() action is in flight.
     */
    @Override protected void onResume() {
        super.onResume();
        if (awaitingAccount && !busy) {
            awaitingAccount = false;
            if (!session.connected()) connect();
        }
    }

    /**
     * setIntent makes later getIntent() calls see the new intent. Any data URI is handled as a
     * sign-in callback.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getData() != null) callback(intent.getData());
    }

    @Override public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Re-renders in place only when the file list is attached, not stale and has items.
        // Otherwise the loading, error or settings screen is left as it is.
        if (settings == null && files != null && files.root.getParent() != null && staleAt == 0 && items.length() > 0) files.show(KEEP);
    }

    /**
     * shutdownNow interrupts queued work, and ui() additionally drops callbacks that arrive after
     * destruction.
     */
    @Override public void onDestroy() { worker.shutdownNow(); thumbs.shutdown(); super.onDestroy(); }

    /**
     * The callback URI is exchanged on the worker. Success loads the first screen; a failure goes
     * back to sign-in with the error message.
     */
    private void callback(Uri uri) {
        SignInView.connecting(this);
        run(() -> session.callback(uri), () -> load(TAB), error -> SignInView.show(this, null, message(error)), null);
    }
    /**
     * Bumping gen drops the results of loads still running, which would otherwise reach the
     * cleared file list.
     */
    void login(String account) { gen++; files = null; settings = null; setBack(null); SignInView.show(this, account, null); }
    /**
     * Starts the browser sign-in intent from the session. Any failure, including a missing
     * browser, is shown as a status on the sign-in view.
     */
    void browser() { try { startActivity(session.login()); } catch (Exception error) { SignInView.status(this, message(error)); } }
    /**
     * awaitingAccount is set just before starting the account app so that onResume() reconnects on
     * return. It is cleared again if the launch fails.
     */
    void openAccount() {
        Intent account = AccountBridge.launch(this);
        if (account == null) { SignInView.status(this, "Ixvoro Account est introuvable sur ce téléphone."); return; }
        try { awaitingAccount = true; startActivity(account); } catch (ActivityNotFoundException error) { awaitingAccount = false; SignInView.status(this, "Ixvoro Account est introuvable sur ce téléphone."); }
    }
    void resumeAccount() { session.resume(); connect(); }
    /**
     * A paused session goes straight to sign-in. Otherwise fromAccount() runs on the worker, and
     * its status is handed back through a one-element array because the lambda cannot assign a
     * local. Any status other than "ok" is passed to login().
     */
    void connect() {
        if (session.paused()) { login(null); return; }
        SignInView.connecting(this); String[] status = {"unavailable"};
        run(() -> status[0] = session.fromAccount(), () -> { if ("ok".equals(status[0]) && session.connected()) load(TAB); else login(status[0]); }, null, null);
    }
    /**
     * Stops the sync and its scheduled job before clearing the session, and resets tab and mode so
     * the next sign-in starts at the Files root.
     */
    void logout() {
        new DriveSync(this).enable(false); DriveSyncJob.cancel(this); session.logout(); space = null; folders.clear(); items = new JSONArray(); spaces = new JSONArray(); me = new JSONObject(); usage = null;
        tab = FILES; mode = NODES; login(null);
    }

    /**
     * Tries the profile name, then the session name, then the profile email, then "Ixvoro".
     */
    String displayName() { String name = me.optString("name", ""); if (name.isEmpty()) name = session.name(); return name.isEmpty() ? me.optString("email", "Ixvoro") : name; }

    /**
     * Creates the file view once and calls setContentView only when its root is detached, so
     * repeated loads reuse the same view.
     */
    private void showFiles() { if (files == null) files = new FilesView(this); settings = null; if (files.root.getParent() == null) { setContentView(files.root); files.root.requestApplyInsets(); } }
    /**
     * Each account gets its own cache, keyed by session subject, or "demo" in demo mode.
     */
    ListingCache cache() { return new ListingCache(this, demo ? "demo" : session.subject()); }
    /**
     * For example, space "s1" on the Files tab at the root gives "s1|2|nodes||". The query only
     * enters the key in search mode, and inside a folder only that folder's id is added.
     */
    String key() { return space + '|' + tab + '|' + mode + '|' + (folders.isEmpty() ? "" : folders.get(folders.size() - 1)[0]) + '|' + (SEARCH.equals(mode) ? query : ""); }
    boolean filesRoot() { return tab == FILES && NODES.equals(mode) && folders.isEmpty(); }
    /**
     * Only an editor at a live Files listing may add. Viewer and none roles are refused.
     */
    boolean canAdd() { return tab == FILES && NODES.equals(mode) && !"viewer".equals(role) && !"none".equals(role) && staleAt == 0; }

    /**
     * An open folder takes precedence over every mode. With folder "f9" open, even inside a
     * search, the request is "nodes?parent=f9".
     */
    private String path() {
        if (!folders.isEmpty()) return NODES + "?parent=" + Uri.encode(folders.get(folders.size() - 1)[0]);
        if (SEARCH.equals(mode)) return SEARCH + "?q=" + Uri.encode(query);
        if (ARCHIVES.equals(mode) || TRASH.equals(mode)) return mode + "?space=" + Uri.encode(space);
        switch (tab) {
            case RECENT: return "recent";
            case SHARED: return "shared";
            case STARRED: return "starred";
            default: return NODES + "?space=" + Uri.encode(space);
        }
    }

    /**
     * Returns an empty object when the space id is not in the list. applyMe() relies on that to
     * detect a remembered space that no longer exists.
     */
    JSONObject currentSpace() { for (int i = 0; i < spaces.length(); i++) { JSONObject entry = spaces.optJSONObject(i); if (entry != null && entry.optString("id").equals(space)) return entry; } return new JSONObject(); }
    String spaceName() { return currentSpace().optString("name", "Mon Drive"); }
    String rootTitle() { if (SEARCH.equals(mode)) return "Recherche"; if (ARCHIVES.equals(mode)) return "Archives"; if (TRASH.equals(mode)) return "Corbeille"; if (OFFLINE.equals(mode)) return "Hors ligne"; switch (tab) { case RECENT: return "Récents"; case SHARED: return "Partagés"; case STARRED: return "Favoris"; default: return spaceName(); } }
    String title() { return folders.isEmpty() ? rootTitle() : folders.get(folders.size() - 1)[1]; }
    /**
     * Null here means there is no back target at the tab root in normal or search mode.
     */
    String backLabel() { if (folders.size() > 1) return folders.get(folders.size() - 2)[1]; if (folders.size() == 1) return rootTitle(); return ARCHIVES.equals(mode) || TRASH.equals(mode) || OFFLINE.equals(mode) ? spaceName() : null; }

    /**
     * Runs in two phases. With no spaces known yet, the "me" profile is fetched first and
     * applyMe() calls load() again. With spaces known, the listing for path() is fetched. Sessions
     * that are not connected outside demo are sent to connect().
     */
    void load(int transition) {
        if (!demo && !session.connected()) { connect(); return; }
        showFiles(); int generation = ++gen;
        if (transition != KEEP) files.loading(transition); updateBack();
        // If the profile fetch fails for a network reason, the cached profile is used, but only
        // when it lists at least one space. Otherwise the error screen is shown, with no cache
        // key.
        if (spaces.length() == 0) worker.execute(() -> { try { JSONObject profile = api.get("me"); ui(() -> { if (generation == gen) { cache().me(profile); applyMe(profile, transition); } }); } catch (Exception error) { ui(() -> { if (generation != gen) return; JSONObject profile = network(error) ? cache().me() : null; if (profile != null && profile.optJSONArray("spaces") != null && profile.optJSONArray("spaces").length() > 0) applyMe(profile, transition); else failed(error, transition, null); }); } });
        else { String request = path(), key = key(), current = space; boolean root = filesRoot();
            // request, key and space were captured on the UI thread, so later navigation cannot
            // change what this request writes back. The response is either a bare array or an
            // object with "items" and a "role" (default "manager"). At the Files root, usage and
            // proposals are also fetched; a failure in either is ignored and leaves null or 0. The
            // fresh listing is written to the cache before it is shown.
            worker.execute(() -> { try { Object result = api.call(request, "GET", null); JSONArray next = result instanceof JSONArray ? (JSONArray) result : ((JSONObject) result).getJSONArray("items"); String nextRole = result instanceof JSONObject ? ((JSONObject) result).optString("role", "manager") : "manager"; JSONObject nextUsage = null; int nextProposals = 0; if (root) { try { nextUsage = api.usage(current); } catch (Exception ignored) {} try { JSONObject plans = api.get("organize/plans?space=" + Uri.encode(current)); JSONArray list = plans.optJSONArray("proposals"); nextProposals = list == null ? 0 : list.length(); } catch (Exception ignored) {} } JSONObject foundUsage = nextUsage; int foundProposals = nextProposals; ui(() -> { if (generation != gen) return; items = next; role = nextRole; staleAt = 0; if (root) { usage = foundUsage; proposals = foundProposals; } cache().put(key, next); files.show(transition); updateBack(); }); }
                catch (Exception error) { ui(() -> { if (generation == gen) failed(error, transition, key); }); } });
        }
    }

    /**
     * Picks the space in order: the one already set, then the one remembered for this account,
     * then the first in the list if that id is missing. The recursive load maps KEEP to TAB, so
     * the listing load shows its loading state.
     */
    private void applyMe(JSONObject profile, int transition) { me = profile; spaces = profile.optJSONArray("spaces") == null ? new JSONArray() : profile.optJSONArray("spaces"); if (spaces.length() == 0) { files.error("Aucun espace Drive n’est disponible pour ce compte.", false); return; }
        String remembered = prefs.getString("space-" + session.subject(), null); if (space == null) space = remembered; if (space == null || currentSpace().length() == 0) space = spaces.optJSONObject(0).optString("id"); load(transition == KEEP ? TAB : transition); }
    /**
     * For example, a DriveApi.Failure with status 404 is not treated as a network error, while
     * status 503 or a plain IOException is.
     */
    private static boolean network(Exception error) { return error instanceof IOException && (!(error instanceof DriveApi.Failure) || ((DriveApi.Failure) error).status >= 500); }
    /**
     * On a network error with a cached listing for the key, the cache is shown marked stale.
     * Otherwise the error view is shown, with its flag true only for an exception of exactly class
     * Exception outside demo.
     */
    private void failed(Exception error, int transition, String key) { ListingCache.Entry cached = network(error) && key != null ? cache().get(key) : null; if (cached != null) { items = cached.items; staleAt = Math.max(1, cached.at); files.show(transition); } else files.error(message(error), error.getClass() == Exception.class && !demo); updateBack(); }
    /**
     * Emptying spaces forces load() to fetch the profile again before the listing. Offline mode is
     * left for the normal listing.
     */
    void refresh() { if (OFFLINE.equals(mode)) mode = NODES; if (demo || session.connected()) spaces = new JSONArray(); load(KEEP); }

    /**
     * Tapping the tab already shown at its root scrolls to the top instead of reloading.
     */
    void tab(int target) { if (target == tab && folders.isEmpty() && NODES.equals(mode)) files.top(); else { tab = target; mode = NODES; query = ""; folders.clear(); load(TAB); } }
    /**
     * Pops one folder. At a root it leaves search (clearing the query) or any other mode, then
     * reloads with the back transition.
     */
    void up() { if (!folders.isEmpty()) folders.remove(folders.size() - 1); else if (SEARCH.equals(mode)) { mode = NODES; query = ""; } else mode = NODES; load(BACK); }
    /**
     * Keeps the first index + 1 folders. For example, crumb(0) with three open folders returns to
     * the first one.
     */
    void crumb(int index) { while (folders.size() > index + 1) folders.remove(folders.size() - 1); load(BACK); }
    /**
     * Blank terms are ignored, as is a repeat of the same query at the search root while it is
     * still loading.
     */
    void search(String term) { if (term.trim().isEmpty() || SEARCH.equals(mode) && folders.isEmpty() && term.trim().equals(query) && files.loadingNow()) return; query = term.trim(); mode = SEARCH; folders.clear(); load(FORWARD); }
    void cancelSearch() { if (!SEARCH.equals(mode) && folders.isEmpty()) { files.show(KEEP); return; } query = ""; mode = NODES; folders.clear(); load(BACK); }
    /**
     * Settings are dropped without restoring the file view because load() shows it again.
     */
    void location(String target) { closeSettingsQuietly(); tab = FILES; mode = target; folders.clear(); load(FORWARD); }
    /**
     * Shows the most recent cached listing without any request, marked stale by its timestamp.
     */
    void offline() { closeSettingsQuietly(); ListingCache.Entry cached = cache().last(); tab = FILES; mode = OFFLINE; folders.clear(); items = cached.items; staleAt = Math.max(1, cached.at); showFiles(); files.show(FORWARD); updateBack(); }
    /**
     * The choice is saved per account. While settings are open, the reload is deferred through the
     * reload flag until closeSettings().
     */
    void setSpace(String value) { space = value; prefs.edit().putString("space-" + session.subject(), value).apply(); usage = null; proposals = 0; tab = FILES; mode = NODES; folders.clear(); if (settings != null) { reload = true; settings.render(); } else load(TAB); }
    /**
     * The layout choice is saved in preferences and applied by re-rendering the current list, with
     * no new request.
     */
    void setGrid(boolean value) { grid = value; prefs.edit().putBoolean("grid", value).apply(); files.show(KEEP); }
    void setSort(String value) { sort = value; prefs.edit().putString("sort", value).apply(); files.show(KEEP); }
    void hideApollon() { prefs.edit().putBoolean("apollon-hidden", true).apply(); files.show(KEEP); }
    boolean apollonHidden() { return prefs.getBoolean("apollon-hidden", false); }

    /**
     * Order of precedence: settings close first; with no file view nothing is handled; at a
     * non-Files tab root, back returns to Files; at the Files root the system default applies;
     * anywhere deeper, back goes up.
     */
    private void updateBack() { if (settings != null) setBack(this::closeSettings); else if (files == null) setBack(null); else if (!SEARCH.equals(mode) && folders.isEmpty() && NODES.equals(mode)) { if (tab != FILES) setBack(() -> tab(FILES)); else setBack(null); } else setBack(this::up); }
    /**
     * On Android 13 and later, one callback stays registered while any action exists and reads
     * back when invoked. Only a change to or from null registers or unregisters it.
     */
    private void setBack(Runnable action) {
        back = action;
        if (Build.VERSION.SDK_INT >= 33) {
            OnBackInvokedDispatcher dispatcher = getOnBackInvokedDispatcher();
            if (action != null && backCallback == null) {
                OnBackInvokedCallback callback = () -> { if (back != null) back.run(); };
                dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
                backCallback = callback;
            }
            else if (action == null && backCallback != null) { dispatcher.unregisterOnBackInvokedCallback((OnBackInvokedCallback) backCallback); backCallback = null; }
        }
    }
    /**
     * Path for older Android versions, using the same back action.
     */
    @Override public void onBackPressed() { if (back != null) back.run(); else super.onBackPressed(); }

    /**
     * Requires a connected session outside demo, like load().
     */
    void settings() { if (!demo && !session.connected()) { connect(); return; } settings = new SettingsView(this); setContentView(settings.root); settings.root.requestApplyInsets(); settings.enter(FORWARD); updateBack(); }
    /**
     * With no file view yet, a full load builds it. A space change made in settings triggers a
     * reload instead of the back animation.
     */
    void closeSettings() {
        settings = null;
        if (files == null) { load(TAB); return; }
        setContentView(files.root); files.root.requestApplyInsets();
        if (reload) { reload = false; load(TAB); } else files.enter(BACK);
        updateBack();
    }
    /**
     * Forgets the settings view without touching content or back handling. Callers then load,
     * which restores both.
     */
    private void closeSettingsQuietly() { settings = null; }

    /**
     * The sync stops early once the activity is destroyed. Both success and failure report
     * sync.status() and refresh settings if they are open.
     */
    void syncNow() { DriveSync sync = new DriveSync(this); if (!sync.enabled()) { toast("Activez d’abord la synchronisation."); return; } run(() -> sync.run(() -> !isDestroyed()), () -> { toast(sync.status()); if (settings != null) settings.render(); }, error -> { toast(sync.status()); if (settings != null) settings.render(); }, "Synchronisation…"); }
    void syncEnabled(boolean value) { new DriveSync(this).enable(value); if (value) DriveSyncJob.schedule(this); else DriveSyncJob.cancel(this); toast(value ? "Synchronisation activée." : "Synchronisation suspendue."); }
    /**
     * Asks for persistable read and write access so the chosen tree can still be synced by the
     * background job later.
     */
    void chooseSyncFolder() { try { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), SYNC_TREE); } catch (ActivityNotFoundException error) { toast("Aucun sélecteur de dossiers sur ce téléphone."); } }

    /**
     * Trashed items open their action sheet, folders are pushed and loaded, office items get an
     * editor URL from the server that is opened through ui(), and anything else is downloaded.
     */
    void open(JSONObject item) { if (!item.isNull("trashed_at")) ItemActions.show(this, item); else if ("folder".equals(item.optString("kind"))) { folders.add(new String[]{item.optString("id"), item.optString("name")}); load(FORWARD); } else if (item.optBoolean("office")) run(() -> { JSONObject editor = api.post("nodes/" + item.getString("id") + "/office", new JSONObject()); ui(() -> view(editor.optString("url"))); }, () -> toast("Ouverture dans votre app Ixvoro."), null, "Ouverture…"); else download(item); }
    void view(String url) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (ActivityNotFoundException error) { toast("Aucune application ne peut ouvrir ce lien."); } }
    /**
     * Downloading has two steps: the item is remembered here, and its bytes are written when the
     * SAVE result brings the destination URI.
     */
    void download(JSONObject item) { downloading = item; Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType(item.optString("mime", "application/octet-stream")).addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, item.optString("name")); try { startActivityForResult(intent, SAVE); } catch (ActivityNotFoundException error) { toast("Aucun gestionnaire de fichiers disponible."); } }
    void upload() { try { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), UPLOAD); } catch (ActivityNotFoundException error) { toast("Aucun gestionnaire de fichiers disponible."); } }
    /**
     * The dialog names the current folder, and the new folder is created there through mutation().
     */
    void newFolder() { Sheet.prompt(this, design, "Nouveau dossier", "Dans « " + title() + " »", "Nouveau dossier", "Créer", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, name -> mutation(NODES, "POST", () -> target().put("kind", "folder").put("name", name), "Dossier créé.")); }
    /**
     * The body always names the space, and adds parent_id only when a folder is open.
     */
    JSONObject target() throws JSONException { JSONObject body = new JSONObject().put("space", space); if (!folders.isEmpty()) body.put("parent_id", folders.get(folders.size() - 1)[0]); return body; }
    /**
     * The body is built on the UI thread, from the folders and space shown when the user acted.
     */
    void mutation(String path, String method, Json body, String done) { JSONObject built; try { built = body.get(); } catch (Exception error) { toast(message(error)); return; } run(() -> api.call(path, method, built), () -> { if (done != null) toast(done); else hideToast(); load(KEEP); }, null, "Un instant…"); }

    interface Work { void run() throws Exception; }
    interface Failed { void failed(Exception error); }
    interface Json { JSONObject get() throws Exception; }
    /**
     * Only one action at a time; a second call while busy just shows a toast. busy is cleared on
     * the UI thread before done or failed runs. Without a failed handler, the error message is
     * shown as a toast.
     */
    void run(Work work, Runnable done, Failed failed, String progress) {
        if (busy) { toast("Une action est en cours…"); return; }
        busy = true; if (progress != null) progress(progress);
        worker.execute(() -> { try { work.run(); ui(() -> { busy = false; done.run(); }); } catch (Exception error) { ui(() -> { busy = false; if (failed != null) { hideToast(); failed.failed(error); } else toast(message(error)); }); } });
    }
    /**
     * Skips the action after the activity is destroyed, which covers worker callbacks that arrive
     * late.
     */
    void ui(Runnable action) { runOnUiThread(() -> { if (!isDestroyed()) action.run(); }); }
    /**
     * DNS, socket, timeout and SSL errors share one connection message. An exception with a null
     * or empty message gets a generic text.
     */
    String message(Exception error) { return error instanceof UnknownHostException || error instanceof SocketException || error instanceof SocketTimeoutException || error instanceof SSLException ? "Connexion impossible. Vérifiez le réseau et réessayez." : error.getMessage() == null || error.getMessage().isEmpty() ? "Une erreur est survenue." : error.getMessage(); }
    /**
     * Toasts go to the settings view while it is open, and otherwise to the file list. None is
     * shown before either exists.
     */
    private Page page() { return settings != null ? settings : files; }
    void toast(String text) { Page page = page(); if (page != null) page.toast(text, false); }
    private void progress(String text) { Page page = page(); if (page != null) page.toast(text, true); }
    private void hideToast() { Page page = page(); if (page != null) page.hideToast(); }

    /**
     * Cancelled pickers and results without data are ignored. The persistable permission is taken
     * before the folder is handed to DriveSync, and if that fails the folder is not added.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data); if (result != RESULT_OK || data == null) return;
        if (request == SYNC_TREE && data.getData() != null) { Uri uri = data.getData(); try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); } catch (SecurityException error) { toast("Ce dossier ne peut pas être synchronisé."); return; } run(() -> new DriveSync(this).choose(uri), () -> { DriveSyncJob.schedule(this); toast("Dossier ajouté. Synchronisation sur Wi-Fi et batterie suffisante."); if (settings != null) settings.render(); }, null, "Préparation du dossier…"); }
        else if (request == UPLOAD) { final List<Uri> uris = new ArrayList<>(); if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri()); else if (data.getData() != null) uris.add(data.getData()); String parent = folders.isEmpty() ? null : folders.get(folders.size() - 1)[0], current = space;
            // "Fichier" is used when the provider returns no display name. Each file is read whole,
            // up to DriveApi.MAX. Files are uploaded one by one, so a failure stops the rest.
            run(() -> { for (Uri uri : uris) { String filename = "Fichier"; try (Cursor cursor = getContentResolver().query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) { if (cursor != null && cursor.moveToFirst()) filename = cursor.getString(0); } api.upload(filename, DriveApi.read(getContentResolver().openInputStream(uri), DriveApi.MAX), parent, null, null, current); } }, () -> { toast(uris.size() > 1 ? uris.size() + " fichiers importés." : "Fichier importé."); load(KEEP); }, null, uris.size() > 1 ? "Import de " + uris.size() + " fichiers…" : "Import en cours…"); }
        else if (request == SAVE && data.getData() != null && downloading != null) { JSONObject item = downloading; Uri target = data.getData(); run(() -> { byte[] bytes = api.download(item.getString("id")); try (OutputStream output = getContentResolver().openOutputStream(target, "w")) { if (output == null) throw new IOException("Destination inaccessible."); output.write(bytes); } }, () -> toast("Fichier enregistré sur le téléphone."), null, "Téléchargement…"); }
    }
}
