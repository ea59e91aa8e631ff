/*
 * Syncs a user-chosen document tree with one remote folder in both directions. choose creates the
 * remote folder and resets the per-account state. run loads the tree, entries (relative file path
 * to remote id, version and content hash) and folders (relative folder path to remote id) from
 * preferences named after the subject. folder then walks the tree recursively, pushing local
 * changes in each folder before pulling unmatched remote items. The static RUNNING flag keeps runs
 * from overlapping across instances, check stops the walk on cancellation, disabling or an account
 * change, and save persists both maps after every change so an interrupted run keeps its progress.
 */
package cloud.ixvoro.drive;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class DriveSync {
  private final Context context;
  private final DriveApi api;
  private final SharedPreferences prefs;
  private final String subject;
  private final DriveSession session;
  private JSONObject entries;
  private JSONObject folders;
  private Uri tree;
  /**
   * Counts check calls for this instance, so the 10 000 limit covers folders, local children,
   * remote children and post-download checks together; the 10 001st call fails.
   */
  private int count;
  static final AtomicBoolean RUNNING = new AtomicBoolean();

  interface Active {
    boolean get();
  }

  DriveSync(Context context) {
    this.context = context;
    api = new DriveApi(context);
    session = new DriveSession(context);
    subject = session.subject();
    prefs = context.getSharedPreferences("drive-sync-" + subject, Context.MODE_PRIVATE);
  }

  boolean enabled() {
    return prefs.getBoolean("enabled", false);
  }

  void enable(boolean value) {
    prefs.edit().putBoolean("enabled", value).commit();
  }

  String status() {
    return prefs.getString("status", "Aucun dossier synchronisé.");
  }

  String folder() {
    String value = prefs.getString("tree", "");
    if (value.isEmpty()) return "";
    try {
      // Turns the tree document id into a display string; a malformed stored URI yields an empty
      // string.
      return FileKind.tree(DocumentsContract.getTreeDocumentId(Uri.parse(value)));
    } catch (RuntimeException exception) {
      return "";
    }
  }

  static boolean running() {
    return RUNNING.get();
  }

  void choose(Uri value) throws Exception {
    // The remote folder is created first, so if that fails the stored tree and maps stay
    // unchanged; on success both maps restart empty.
    JSONObject remote = api.post("nodes", new JSONObject()
        .put("kind", "folder")
        .put("name", "Téléphone · " + Build.MODEL));
    prefs.edit()
        .putString("tree", value.toString())
        .putString("remote", remote.getString("id"))
        .putString("entries", "{}")
        .putString("folders", "{}")
        .putBoolean("enabled", true)
        .commit();
  }

  void run(Active active) throws Exception {
    // Returns quietly when sync is off or another run holds RUNNING; the finally block releases
    // only a flag that this call acquired.
    if (!enabled() || !RUNNING.compareAndSet(false, true)) return;
    try {
      // Preferences are keyed by the subject captured at construction, so a change of account
      // stops the run instead of mixing states.
      if (subject.isEmpty() || !subject.equals(session.subject()))
        throw new IOException("Compte modifié.");
      tree = Uri.parse(prefs.getString("tree", ""));
      entries = new JSONObject(prefs.getString("entries", "{}"));
      folders = new JSONObject(prefs.getString("folders", "{}"));
      Uri root = DocumentsContract.buildDocumentUriUsingTree(tree,
          DocumentsContract.getTreeDocumentId(tree));
      folder(root, "", prefs.getString("remote", ""), active);
      prefs.edit().putString("status", "Synchronisé · " + new SimpleDateFormat(
          "dd/MM HH:mm", Locale.FRANCE).format(new Date())).commit();
    } catch (Exception exception) {
      // The failure message becomes the status and is then rethrown so the caller sees the
      // failure.
      prefs.edit().putString("status", exception.getMessage()).commit();
      throw exception;
    } finally {
      RUNNING.set(false);
    }
  }

  private void check(Active active) throws Exception {
    if (!active.get() || !enabled() || !subject.equals(session.subject()))
      throw new IOException("Synchronisation suspendue.");
    if (++count > 10_000) throw new IOException("Limite de 10 000 éléments atteinte.");
  }

  private void save() {
    prefs.edit().putString("entries", entries.toString())
        .putString("folders", folders.toString()).commit();
  }

  private byte[] bytes(Uri uri) throws Exception {
    return DriveApi.read(context.getContentResolver().openInputStream(uri), DriveApi.MAX);
  }

  /**
   * Lowercase hex with two characters per byte, so 64 characters for SHA-256.
   */
  static String hash(byte[] value) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
    StringBuilder text = new StringBuilder();
    for (byte item : digest) text.append(String.format(Locale.ROOT, "%02x", item));
    return text.toString();
  }

  /**
   * First pushes the local children of one folder, recursing into subfolders. Then it pulls remote
   * children that no local item matched.
   */
  private void folder(Uri local, String path, String id, Active active) throws Exception {
    check(active);
    JSONArray remote = api.get("nodes?parent=" + id).getJSONArray("items");
    // byId maps remote child ids to nodes; seen collects ids matched locally, and the second loop
    // pulls anything it lacks; visible maps local names to URIs to detect name clashes.
    Map<String, JSONObject> byId = new HashMap<>();
    Set<String> seen = new HashSet<>();
    Map<String, Uri> visible = new HashMap<>();
    for (int index = 0; index < remote.length(); index++) {
      JSONObject item = remote.getJSONObject(index);
      byId.put(item.getString("id"), item);
    }
    Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree,
        DocumentsContract.getDocumentId(local));
    String[] projection = new String[]{
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
        DocumentsContract.Document.COLUMN_SIZE
    };
    try (Cursor cursor = context.getContentResolver().query(children, projection, null, null, null)) {
      if (cursor == null) throw new IOException("Dossier inaccessible.");
      while (cursor.moveToNext()) {
        check(active);
        String name = cursor.getString(1);
        // Les éléments cachés et les noms contenant un séparateur sont ignorés ; un fichier caché
        // venu de Drive reste apparié, pour ne pas être téléchargé à nouveau.
        if (name != null && name.startsWith(".") && entries.has(path + name))
          seen.add(entries.getJSONObject(path + name).optString("id"));
        if (name == null || name.startsWith(".") || name.contains("/") || name.contains("\\"))
          continue;
        String relative = path + name;
        Uri document = DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0));
        visible.put(name, document);
        // A subfolder reuses its recorded id, else the first remote folder of the same name, else
        // a new one; the mapping is saved before recursing so a retry does not create it twice.
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))) {
          String child = folders.optString(relative, "");
          if (child.isEmpty()) {
            for (int index = 0; index < remote.length(); index++) {
              JSONObject item = remote.getJSONObject(index);
              if ("folder".equals(item.optString("kind")) && name.equals(item.optString("name"))) {
                child = item.getString("id");
                break;
              }
            }
            if (child.isEmpty()) child = api.post("nodes", new JSONObject().put("kind", "folder")
                .put("name", name).put("parent_id", id)).getString("id");
            folders.put(relative, child);
            save();
          }
          seen.add(child);
          folder(document, relative + "/", child, active);
          continue;
        }
        long size = cursor.getLong(3);
        // The cursor size is checked before reading, and bytes reads with the same cap.
        if (size > DriveApi.MAX)
          throw new IOException(name + " dépasse 64 Mio. Importez-le depuis Drive web.");
        byte[] content = bytes(document);
        String current = hash(content);
        JSONObject known = entries.optJSONObject(relative);
        JSONObject node = known == null ? null : byId.get(known.optString("id"));
        // Unchanged content skips the upload. If the remote version has moved meanwhile, the id
        // leaves seen, so the second loop may download that version beside the local file under a
        // prefixed name.
        if (known != null) {
          seen.add(known.optString("id"));
          if (current.equals(known.optString("hash"))) {
            if (node != null && !node.optString("version_id").equals(known.optString("version")))
              seen.remove(node.optString("id"));
            continue;
          }
        }
        JSONObject uploaded;
        try {
          // node is null when the path is new or its recorded id is no longer listed, so the
          // upload creates a fresh item.
          uploaded = api.upload(name, content, id, node == null ? null : node.getString("id"),
              known == null ? null : known.optString("version"));
        } catch (DriveApi.Failure conflict) {
          if (conflict.status != 409) throw conflict;
          // En cas de conflit, le fichier est envoyé comme nouvel élément.
          uploaded = api.upload(name, content, id, null, null);
        }
        // The result is recorded under the relative path and saved immediately, so a later failure
        // does not resend this file.
        entries.put(relative, new JSONObject().put("id", uploaded.getString("id"))
            .put("version", uploaded.optString("version_id"))
            .put("hash", current));
        seen.add(uploaded.getString("id"));
        save();
      }
    }
    for (int index = 0; index < remote.length(); index++) {
      check(active);
      JSONObject item = remote.getJSONObject(index);
      String itemId = item.getString("id");
      String name = item.getString("name");
      // Also skips names with separators and dot names, which could not map to one child of this
      // folder.
      if (seen.contains(itemId) || !item.isNull("archived_at") || name.contains("/")
          || name.contains("\\") || name.equals(".") || name.equals("..")) continue;
      String relative = path + name;
      if ("folder".equals(item.getString("kind"))) {
        // A local folder with the same name is reused rather than duplicated.
        Uri child = visible.get(name);
        if (child == null) child = DocumentsContract.createDocument(context.getContentResolver(),
            local, DocumentsContract.Document.MIME_TYPE_DIR, name);
        if (child == null) throw new IOException("Création du dossier impossible.");
        folders.put(relative, itemId);
        save();
        folder(child, relative + "/", itemId, active);
      } else {
        String localName = name;
        String localRelative = relative;
        // Only files whose scan is clean or skipped are downloaded; other files are not recorded
        // and are reconsidered on each run.
        if ("clean".equals(item.optString("scan")) || "skipped".equals(item.optString("scan"))) {
          if (visible.containsKey(name)) {
            // On a name clash the copy is renamed: id a1b2c3d4e5 and notes.txt give Drive a1b2c3d4
            // · notes.txt; if that name exists too, the file is skipped.
            localName = "Drive " + itemId.substring(0, 8) + " · " + name;
            localRelative = path + localName;
            if (visible.containsKey(localName)) continue;
          }
          byte[] content = api.download(itemId);
          // Checked again because the download may take a long time.
          check(active);
          Uri document = DocumentsContract.createDocument(context.getContentResolver(), local,
              item.optString("mime", "application/octet-stream"), localName);
          if (document == null) throw new IOException("Création du fichier impossible.");
          try (OutputStream output = context.getContentResolver().openOutputStream(document, "w")) {
            if (output == null) throw new IOException("Écriture impossible.");
            output.write(content);
          }
          // Stored under the local name so the next run matches this file as known instead of
          // downloading it again.
          entries.put(localRelative, new JSONObject().put("id", itemId)
              .put("version", item.optString("version_id")).put("hash", hash(content)));
          save();
        }
      }
    }
  }
}
