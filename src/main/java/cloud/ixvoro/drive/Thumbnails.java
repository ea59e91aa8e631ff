/*
 * Fetches thumbnail bitmaps for entries on two background threads and shows them in image views,
 * keeping decoded bitmaps in a size-bounded memory cache and remembering keys whose fetch or
 * decode failed. Until use supplies a DriveApi, load can only show bitmaps already in the cache.
 * Each request tags the view with its key, and the result is applied on the main thread only if
 * the view still carries that key.
 */
package cloud.ixvoro.drive;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Cache binaire des vignettes: mémoire bornée, échec mémorisé. */
final class Thumbnails {
    interface Loaded { void done(ImageView view); }

    /**
     * Capacity is 16 MiB counted in bitmap bytes, so a 256×256 ARGB_8888 bitmap (262,144 bytes)
     * takes one sixty-fourth of it.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    private final Set<String> missing = Collections.synchronizedSet(new HashSet<String>());
    private final ExecutorService pool = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    private DriveApi api;

    void use(DriveApi api) { this.api = api; }

    static boolean has(JSONObject entry, boolean flagEnabled) {
        return flagEnabled && entry.optBoolean("thumbnail") && "file".equals(entry.optString("kind"));
    }

    /** Demande asynchrone. S'abstient si la cellule a déjà été recyclée entre-temps. */
    void load(JSONObject entry, ImageView view, Loaded done) {
        String id = entry.optString("id");
        // The key includes the version, so a new version of the same file misses both the cache
        // and the missing set.
        String key = id + ":" + entry.optString("version_id");
        view.setTag(key);
        Bitmap hit = cache.get(key);
        if (hit != null) { view.setImageBitmap(hit); done.done(view); return; }
        DriveApi api = this.api;
        if (missing.contains(key) || api == null) return;
        pool.execute(() -> {
            Bitmap bitmap = null;
            try {
                byte[] raw = api.thumbnail(id);
                bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
            } catch (Exception ignored) { }
            // Any exception, including one from a null byte array, leaves bitmap null, so this
            // instance never fetches that key again.
            if (bitmap == null) { missing.add(key); return; }
            cache.put(key, bitmap);
            Bitmap finalBitmap = bitmap;
            main.post(() -> {
                if (key.equals(view.getTag())) {
                    view.setImageBitmap(finalBitmap);
                    done.done(view);
                }
            });
        });
    }

    void shutdown() { pool.shutdownNow(); }
}
