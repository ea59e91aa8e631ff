/*
 * Keeps folder listings as JSON in a private SharedPreferences file named after the folder, one
 * entry per path, plus a copy of the latest listing and a stored "me" object. put() writes the
 * path's entry, moves the path to the newest end of a stored order list and evicts the oldest
 * paths beyond forty, all in one editor; get() reads one path back and last() reads whichever
 * listing was put most recently.
 */
package cloud.ixvoro.drive;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ListingCache {
    /**
     * Most path entries kept; put() evicts from the oldest end of the order list above this.
     */
    private static final int KEEP = 40;
    private final SharedPreferences prefs;

    ListingCache(Context context, String folder) {
        prefs = context.getSharedPreferences("drive-cache-" + folder, Context.MODE_PRIVATE);
    }

    void put(String path, JSONArray listing) {
        long now = System.currentTimeMillis();
        JSONArray order = order();
        JSONArray next = new JSONArray();
        SharedPreferences.Editor editor = prefs.edit();
        // Copying every path but this one and then appending it keeps the order list oldest to
        // newest with each path once, so putting a path already listed moves it to the end.
        for (int i = 0; i < order.length(); i++)
            if (!path.equals(order.optString(i))) next.put(order.optString(i));
        next.put(path);
        // With 40 paths already kept, putting a 41st drops the first path in order together with
        // its "l:" entry.
        while (next.length() > KEEP) {
            editor.remove("l:" + next.optString(0));
            next.remove(0);
        }
        String body;
        try {
            body = new JSONObject().put("at", now).put("items", listing).toString();
        } catch (JSONException e) {
            // Returning here discards the editor, so the evictions queued above are not written
            // either.
            return;
        }
        editor.putString("l:" + path, body)
                .putString("order", next.toString())
                .putString("listing", listing.toString())
                .putLong("listing-at", now)
                .apply();
    }

    void me(JSONObject body) { prefs.edit().putString("me", body.toString()).apply(); }

    JSONObject me() {
        // Stored text that does not parse gives null.
        try { return new JSONObject(prefs.getString("me", "")); } catch (JSONException e) { return null; }
    }

    /** Returns the cached listing for [path] or null. */
    Entry get(String path) {
        try {
            // Null when the path's entry does not parse; a body without a time gives 0.
            JSONObject body = new JSONObject(prefs.getString("l:" + path, ""));
            return new Entry(body.getJSONArray("items"), body.optLong("at"));
        } catch (JSONException e) { return null; }
    }

    /** The most recently cached listing. */
    Entry last() {
        try {
            // Reads the copy put() writes for whichever path came last; a parse failure gives an
            // empty listing at time 0 rather than null.
            return new Entry(new JSONArray(prefs.getString("listing", "[]")), prefs.getLong("listing-at", 0));
        } catch (JSONException e) {
            return new Entry(new JSONArray(), 0);
        }
    }

    private JSONArray order() {
        try { return new JSONArray(prefs.getString("order", "[]")); } catch (JSONException e) { return new JSONArray(); }
    }

    static final class Entry {
        final JSONArray items;
        final long at;

        Entry(JSONArray items, long at) {
            this.items = items;
            this.at = at;
        }
    }
}
