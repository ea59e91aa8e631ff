/*
 * Sends authenticated requests to the drive's native API over HTTPS and moves file bytes between
 * memory and the storage addresses that API hands out. Every connection comes from connect, which
 * rejects non-https URLs and turns off redirects. JSON routes go through call, which adds the
 * bearer token from DriveSession, turns error statuses into Failure carrying the server's message,
 * and parses the reply. Uploads request a ticket, PUT the bytes to its url, then mark it complete,
 * deleting the ticket on any failure; downloads fetch a url from the API and read at most MAX
 * bytes.
 */
package cloud.ixvoro.drive;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

class DriveApi {
    static final String BASE = "https://drive.example/api/native/";
    /**
     * 64 MiB, that is 64 * 1024 * 1024 = 67,108,864 bytes, the cap on a downloaded file.
     */
    static final int MAX = 64 * 1024 * 1024;
    private final DriveSession session;
    DriveApi(Context context) { session = new DriveSession(context); }

    byte[] thumbnail(String id) throws Exception {
        HttpURLConnection connection = connect(BASE + "nodes/" + Uri.encode(id) + "/thumbnail", "GET");
        try {
            connection.setRequestProperty("Authorization", "Bearer " + session.token());
            // Any status other than 200, even another 2xx, fails; thumbnail bytes are capped at 4
            // MiB.
            if (connection.getResponseCode() != 200) throw new Failure(connection.getResponseCode(), "Aperçu indisponible.");
            return read(connection.getInputStream(), 4 * 1024 * 1024);
        } finally { connection.disconnect(); }
    }

    JSONObject usage(String space) throws Exception { return get("spaces/" + Uri.encode(space) + "/usage"); }

    private static HttpURLConnection connect(String url, String method) throws Exception {
        URL target = new URL(url);
        if (!"https".equals(target.getProtocol())) throw new IOException("Connexion non sécurisée refusée.");
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        // Redirects are not followed, so a 3xx status reaches the callers' own status checks.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setConnectTimeout(20_000);
        // 20 s to connect and 200 s between reads, long enough for large transfers.
        connection.setReadTimeout(200_000);
        return connection;
    }

    // Reads the whole stream, refusing more than limit bytes, and closes it.
    static byte[] read(InputStream input, int limit) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[65536]; int size;
            while ((size = source.read(chunk)) != -1) {
                // The check runs before each write, so exactly limit bytes pass and one more
                // fails; with limit 4 MiB and 4 MiB already buffered, any further chunk throws.
                if (buffer.size() + size > limit) throw new IOException("Fichier trop volumineux.");
                buffer.write(chunk, 0, size);
            }
            return buffer.toByteArray();
        }
    }

    /**
     * Posts an already URL-encoded body to an absolute address without a bearer token. Any non-200
     * is reported as an expired or refused sign-in, and the reply, at most 1 MiB, must be a JSON
     * object.
     */
    static JSONObject form(String address, String body) throws Exception {
        HttpURLConnection connection = connect(address, "POST");
        try {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) { output.write(body.getBytes(StandardCharsets.UTF_8)); }
            if (connection.getResponseCode() != 200) throw new IOException("Connexion expirée ou refusée. Reconnectez-vous.");
            return new JSONObject(new String(read(connection.getInputStream(), 1024 * 1024), StandardCharsets.UTF_8));
        } finally { connection.disconnect(); }
    }

    Object call(String route, String method, JSONObject body) throws Exception {
        // Routes are relative to BASE; a leading slash or any ".." is rejected before a connection
        // is opened.
        if (route.startsWith("/") || route.contains("..")) throw new IOException("Chemin invalide.");
        HttpURLConnection connection = connect(BASE + route, method);
        try {
            connection.setRequestProperty("Authorization", "Bearer " + session.token());
            connection.setRequestProperty("Content-Type", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int status = connection.getResponseCode();
            // A 204 has no body, so an empty object is returned without reading.
            if (status == 204) return new JSONObject();
            // An error answer with no body has no error stream; its text is then empty.
            InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = stream == null ? "" : new String(read(stream, 6 * 1024 * 1024), StandardCharsets.UTF_8);
            if (status >= 400) {
                String message = "Drive : " + status;
                // The "message" field of a JSON error body replaces the default "Drive : status"
                // text; a missing field or a non-JSON body keeps the default.
                try { message = new JSONObject(text).optString("message", message); } catch (Exception ignored) {}
                throw new Failure(status, message);
            }
            // nextValue can return a JSONObject, a JSONArray or a plain value; get and post cast
            // to JSONObject, so an array reply there throws ClassCastException.
            return new JSONTokener(text).nextValue();
        } finally { connection.disconnect(); }
    }

    JSONObject get(String route) throws Exception { return (JSONObject) call(route, "GET", null); }
    JSONObject post(String route, JSONObject body) throws Exception { return (JSONObject) call(route, "POST", body); }

    /**
     * Same as the full upload with no space.
     */
    JSONObject upload(String name, byte[] data, String parent, String node, String version) throws Exception {
        return upload(name, data, parent, node, version, null);
    }

    JSONObject upload(String name, byte[] data, String parent, String node, String version, String space) throws Exception {
        JSONObject begin = new JSONObject().put("name", name).put("size", data.length).put("on_conflict", "rename");
        if (space != null) begin.put("space", space);
        if (parent != null) begin.put("parent_id", parent);
        // node_id and expected_version are sent only when node is set; JSONObject.put drops the
        // key when version is null.
        if (node != null) { begin.put("node_id", node).put("expected_version", version); }
        JSONObject ticket = post("uploads", begin);
        try {
            String address = ticket.optString("url", "");
            // An empty url ends the upload with the message about files over 64 MiB, and the catch
            // then deletes the ticket.
            if (address.isEmpty()) throw new IOException("Importez les fichiers de plus de 64 Mio depuis Drive web.");
            HttpURLConnection upload = connect(address, "PUT");
            try {
                // Fixed-length streaming sends data.length as Content-Length instead of buffering
                // the whole body first.
                upload.setDoOutput(true); upload.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = upload.getOutputStream()) { output.write(data); }
                if (upload.getResponseCode() >= 400) throw new IOException("Échec de l'envoi au stockage.");
            } finally { upload.disconnect(); }
            // The complete step always sends an empty etags array.
            return post("uploads/" + ticket.getString("id") + "/complete", new JSONObject().put("etags", new JSONArray()));
        } catch (Exception error) {
            // Abandons the pending upload before reporting the failure.
            try { call("uploads/" + ticket.getString("id"), "DELETE", null); } catch (Exception ignored) {}
            // The first error is rethrown even when the delete also fails.
            throw error;
        }
    }

    byte[] download(String node) throws Exception {
        JSONObject answer = get("nodes/" + Uri.encode(node) + "/download");
        // The storage url comes from the API answer and is fetched without the bearer token, still
        // through connect's https check.
        HttpURLConnection connection = connect(answer.getString("url"), "GET");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Téléchargement indisponible.");
            return read(connection.getInputStream(), MAX);
        } finally { connection.disconnect(); }
    }

    /**
     * Carries the HTTP status so callers can tell, for example, a 404 apart from other I/O errors.
     */
    static final class Failure extends IOException {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }
}
