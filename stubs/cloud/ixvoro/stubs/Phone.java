package cloud.ixvoro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cloud.ixvoro.drive.DriveActivity;
import cloud.ixvoro.drive.DriveSyncJob;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The phone around the app, under Robolectric: it launches DriveActivity as the launcher would,
 * lets the app's background work and timers finish, reads what the screen shows, and acts on it
 * as a finger, a keyboard and a browser would. The start and the tests drive the app through it.
 */
public final class Phone implements AutoCloseable {
    public final DriveServer server = new DriveServer();
    /** The Account app, once installed. */
    public AccountApp accountApp;
    /** The phone's shared storage, over a folder of this machine. */
    public final Storage storage;
    public ActivityController<DriveActivity> controller;
    public DriveActivity activity;
    /** Every link or screen the app asked the phone to open, in order. */
    public final List<String> opened = new ArrayList<>();
    /** Texts that showed during the last action and were gone once its timers ran out (toasts). */
    public final List<String> passing = new ArrayList<>();
    private Intent link;

    public Phone() throws Exception { this(Files.createTempDirectory("phone").toFile()); }

    /** A phone whose shared storage is this folder. */
    public Phone(File storageFolder) throws Exception {
        Keystore.install();
        patchable();
        // The phone is on Wi-Fi, not metered.
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(network.getNetworkCapabilities(network.getActiveNetwork())).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        storage = Storage.install(storageFolder);
        // A new process: the session's cached token starts empty.
        for (String name : new String[]{"access", "expires"}) {
            Field field = Class.forName("cloud.ixvoro.drive.DriveSession").getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("access") ? null : 0L);
        }
        server.start();
    }

    /**
     * The phone's HTTP stack (Android's) sends PATCH; the JDK's HttpURLConnection, which stands in
     * for it here, refuses that method unless it is in its list, where PATCH takes TRACE's place.
     */
    private static void patchable() throws Exception {
        Field field = HttpURLConnection.class.getDeclaredField("methods");
        field.setAccessible(true);
        List<String> methods = Arrays.asList((String[]) field.get(null));
        if (!methods.contains("PATCH")) methods.set(methods.indexOf("TRACE"), "PATCH");
    }

    /**
     * The Account app signed in as this account, with nobody ("none") or failing ("down"); it is
     * installed first. The phone then comes back to Drive, which resumes.
     */
    public Phone account(String state) {
        if (accountApp == null) accountApp = AccountApp.install(server);
        accountApp.down = state.equals("down");
        accountApp.account = state.equals("none") || state.equals("down") ? null : state;
        if (activity != null && !activity.isDestroyed()) { controller.pause().resume(); settle(); }
        return this;
    }

    /** Opens the app from the launcher. */
    public Phone launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), DriveActivity.class.getName());
        controller = Robolectric.buildActivity(DriveActivity.class, intent).setup();
        activity = controller.get();
        settle();
        return this;
    }

    /** Closes the app and opens it again, as after the system ended it. */
    public Phone restart() {
        controller.pause().stop().destroy();
        settle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
        return launch();
    }

    @Override public void close() {
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        server.stop();
    }

    // ------------------------------------------------------------------ time

    /** Lets background work and the main looper run until both are quiet, then lets timers run out. */
    public void settle() {
        quiet();
        List<String> before = lines();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        quiet();
        passing.clear();
        List<String> after = lines();
        for (String line : before) if (!after.contains(line) && !passing.contains(line)) passing.add(line);
        collectOpened();
    }

    private void quiet() {
        int calm = 0;
        for (int round = 0; round < 6000 && calm < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (busy()) calm = 0; else calm++;
            try { Thread.sleep(calm == 0 ? 10 : 3); } catch (InterruptedException error) { Thread.currentThread().interrupt(); return; }
        }
    }

    /** True while a request is being answered or an app's worker thread is doing something. */
    private boolean busy() {
        if (server.inflight.get() > 0) return true;
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            if (!thread.getName().startsWith("pool-") || !thread.isAlive()) continue;
            if (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED) return true;
            boolean waiting = false;
            for (StackTraceElement frame : entry.getValue())
                if (frame.getClassName().endsWith("Queue") && (frame.getMethodName().equals("take") || frame.getMethodName().equals("poll"))) waiting = true;
            if (!waiting) return true;
        }
        return false;
    }

    private void collectOpened() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) link = intent;
            opened.add(describe(intent));
        }
    }

    static String describe(Intent intent) {
        if (intent.getData() != null) return intent.getData().toString();
        if (intent.getComponent() != null) return intent.getComponent().flattenToShortString();
        return intent.getAction() + (intent.getPackage() == null ? "" : " " + intent.getPackage());
    }

    // ------------------------------------------------------------------ the screen

    /** The sheets open on screen, oldest first. */
    private static List<Dialog> sheets() {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) dialogs.add(dialog);
        return dialogs;
    }

    /** The windows on screen, bottom first: the activity, then each open sheet. */
    List<View> windows() {
        List<View> roots = new ArrayList<>();
        if (activity != null && !activity.isDestroyed()) roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : sheets()) roots.add(dialog.getWindow().getDecorView());
        return roots;
    }

    /** The top window: an open sheet covers the rest. */
    private View top() {
        List<View> roots = windows();
        return roots.get(roots.size() - 1);
    }

    /** What the screen shows: texts, fields as [hint or text], clickable views' descriptions as [description]. */
    public List<String> lines() {
        List<String> lines = new ArrayList<>();
        List<View> roots = windows();
        for (int i = 0; i < roots.size(); i++) {
            if (i > 0) lines.add("--- feuille ---");
            for (View view : shown(roots.get(i))) read(view, lines);
        }
        return lines;
    }

    public String screen() { return String.join("\n", lines()); }

    /** The views of a window that show, in drawing order. */
    static List<View> shown(View view) {
        List<View> views = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) return views;
        views.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.addAll(shown(((ViewGroup) view).getChildAt(i)));
        return views;
    }

    private static void read(View view, List<String> lines) {
        if (view instanceof ImageView && ((ImageView) view).getScaleType() == ImageView.ScaleType.CENTER_CROP && ((ImageView) view).getDrawable() != null) {
            // A picture loaded over a tile: a thumbnail.
            lines.add("[aperçu]");
        } else if (view instanceof EditText) {
            CharSequence text = ((EditText) view).getText();
            lines.add("[" + (text.length() > 0 ? text : ((EditText) view).getHint()) + "]");
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) lines.add(text.toString());
        } else if ((view.isClickable() || view.isLongClickable()) && view.getContentDescription() != null) {
            String description = view.getContentDescription().toString();
            if (shown(view).stream().noneMatch(child -> child instanceof TextView && description.equals(String.valueOf(((TextView) child).getText()))))
                lines.add("[" + description + "]");
        }
    }

    /**
     * The view of the top window (an open sheet covers the rest) that shows this text, hint or
     * description and answers to the test, exact matches first.
     */
    View find(String text, Predicate<View> answers) {
        View top = top();
        for (boolean exact : new boolean[]{true, false}) {
            List<View> found = new ArrayList<>();
            for (View view : shown(top)) {
                List<String> values = new ArrayList<>();
                if (view instanceof TextView) { values.add(String.valueOf(((TextView) view).getText())); values.add(String.valueOf(((TextView) view).getHint())); }
                if (view.getContentDescription() != null) values.add(view.getContentDescription().toString());
                if (values.stream().anyMatch(value -> exact ? value.trim().equals(text) : value.contains(text))) found.add(view);
            }
            for (View view : found) if (answers.test(view)) return view;
            if (!found.isEmpty()) throw new IllegalArgumentException("« " + text + " » ne réagit pas à ce geste.");
        }
        throw new IllegalArgumentException("Rien à l’écran ne montre « " + text + " ».");
    }

    /** The view itself or its nearest ancestor that passes the test, or null. */
    private static View up(View view, Predicate<View> test) {
        while (view != null && !test.test(view)) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        return view;
    }

    // ------------------------------------------------------------------ acting

    /** Clicks what shows this text; a field takes the focus instead. */
    public Phone tap(String text) {
        View view = find(text, candidate -> candidate instanceof EditText || up(candidate, View::isClickable) != null);
        if (view instanceof EditText) view.requestFocus();
        else up(view, View::isClickable).performClick();
        settle();
        return this;
    }

    /** A long press on what shows this text. */
    public Phone hold(String text) {
        up(find(text, candidate -> up(candidate, View::isLongClickable) != null), View::isLongClickable).performLongClick();
        settle();
        return this;
    }

    /** Types into the focused field (else the first field of the top window), then presses its keyboard action. */
    public Phone type(String text) {
        View top = top();
        View focus = top.findFocus();
        EditText field = focus instanceof EditText ? (EditText) focus
            : (EditText) shown(top).stream().filter(view -> view instanceof EditText).findFirst().orElse(null);
        if (field == null) throw new IllegalArgumentException("Aucun champ à remplir.");
        field.setText(text);
        field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        settle();
        return this;
    }

    /** The back gesture: it closes the open sheet first. */
    public Phone back() {
        List<Dialog> dialogs = sheets();
        if (!dialogs.isEmpty()) dialogs.get(dialogs.size() - 1).onBackPressed();
        else activity.onBackPressed();
        settle();
        return this;
    }

    /**
     * Follows the last link the app opened, as the phone's browser would. On the sign-in page it
     * signs in as the account (or cancels, with "cancel") and hands the redirect back to the app.
     */
    public String browser(String account) throws Exception {
        if (link == null) return "Aucun lien ouvert.";
        Uri uri = link.getData();
        if (!uri.toString().startsWith(DriveServer.ISSUER + "/protocol/openid-connect/auth")) return "Lien : " + uri;
        HttpURLConnection page = (HttpURLConnection) new URL(uri.toString()).openConnection();
        if (page.getResponseCode() != 200) return "La page de connexion répond " + page.getResponseCode() + ".";
        page.getInputStream().readAllBytes();
        HttpURLConnection form = (HttpURLConnection) new URL(uri.toString()).openConnection();
        form.setInstanceFollowRedirects(false);
        form.setRequestMethod("POST");
        form.setDoOutput(true);
        form.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String body = account == null || account.equals("cancel") ? "cancel=1" : "account=" + URLEncoder.encode(account, StandardCharsets.UTF_8);
        try (OutputStream output = form.getOutputStream()) { output.write(body.getBytes(StandardCharsets.UTF_8)); }
        String location = form.getHeaderField("Location");
        if (form.getResponseCode() != 302 || location == null) return "La page de connexion répond " + form.getResponseCode() + ".";
        link = null;
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(location)));
        settle();
        return "Retour vers l’app : " + location.replaceAll("code=[^&]+", "code=…").replaceAll("state=[^&]+", "state=…");
    }

    /**
     * Runs the sync job the app scheduled, as JobScheduler would: the service's onStartJob, then
     * waiting for jobFinished. Says so when no job is scheduled.
     */
    public String job() {
        JobInfo info = null;
        for (JobInfo pending : RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs()) info = pending;
        if (info == null) return "Aucune tâche planifiée.";
        ServiceController<DriveSyncJob> service = Robolectric.buildService(DriveSyncJob.class).create();
        JobParameters parameters = new JobParameters(null, null, info.getId(), info.getExtras(), info.getTransientExtras(), null, 0, false, false, false, null, null, null);
        boolean working = service.get().onStartJob(parameters);
        for (int round = 0; working && round < 600 && !shadowOf(service.get()).getIsJobFinished(); round++) quiet();
        boolean retry = shadowOf(service.get()).getIsRescheduleNeeded();
        service.destroy();
        settle();
        return "Tâche " + info.getId() + " terminée" + (retry ? " en échec : le planificateur la reprendra." : ".");
    }

    /**
     * Answers the picker the app opened, as the phone's would: OPEN_DOCUMENT with these files,
     * CREATE_DOCUMENT with a new file at the path, OPEN_DOCUMENT_TREE with the folder; paths are
     * of the storage folder. No path cancels.
     */
    public Phone pick(String... paths) throws Exception {
        // The newest request comes first; earlier ones are dropped with the links opened before it.
        ShadowActivity.IntentForResult request = null;
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; )
            if (request == null && next.requestCode >= 0) request = next;
        if (request == null) throw new IllegalArgumentException("Aucun sélecteur ouvert.");
        if (paths.length == 0) {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            settle();
            return this;
        }
        Intent data = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        switch (request.intent.getAction()) {
            case Intent.ACTION_OPEN_DOCUMENT:
                for (String path : paths) if (!storage.file(Storage.id(path)).isFile()) throw new IllegalArgumentException("Aucun fichier " + path + " sur le téléphone.");
                if (paths.length == 1) data.setData(storage.document(paths[0]));
                else {
                    ClipData clip = ClipData.newRawUri(null, storage.document(paths[0]));
                    for (int i = 1; i < paths.length; i++) clip.addItem(new ClipData.Item(storage.document(paths[i])));
                    data.setClipData(clip);
                }
                break;
            case Intent.ACTION_CREATE_DOCUMENT: {
                int slash = paths[0].lastIndexOf('/');
                String folder = slash < 0 ? "" : paths[0].substring(0, slash);
                storage.file(Storage.id(folder)).mkdirs();
                String id = storage.createDocument(Storage.id(folder), request.intent.getType(), paths[0].substring(slash + 1));
                data.setData(DocumentsContract.buildDocumentUri(Storage.AUTHORITY, id));
                break;
            }
            case Intent.ACTION_OPEN_DOCUMENT_TREE:
                storage.file(Storage.id(paths[0])).mkdirs();
                data.setData(storage.tree(paths[0]));
                break;
            default: throw new IllegalArgumentException("Sélecteur inconnu : " + request.intent.getAction());
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        settle();
        return this;
    }

    /** The pull-to-refresh gesture: a finger drawn down the list from its top, handed to the views as touch events. */
    public Phone pull() {
        View list = shown(activity.getWindow().getDecorView()).stream()
            .filter(view -> view.getClass().getSimpleName().equals("PullRefresh")).findFirst().orElse(null);
        if (list == null) throw new IllegalArgumentException("Aucune liste à tirer.");
        float x = list.getWidth() / 2f, y = list.getHeight() / 4f, density = activity.getResources().getDisplayMetrics().density;
        long down = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] offsets = {0, 20 * density, 200 * density, 400 * density, 400 * density};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(down, down + 16L * i, actions[i], x, y + offsets[i], 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
        settle();
        return this;
    }

    /** A PNG of the screen: the activity's window with each open sheet drawn over it. */
    public void shot(String file) throws Exception {
        List<View> roots = windows();
        View base = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) root.draw(canvas);
        try (OutputStream output = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
    }
}
