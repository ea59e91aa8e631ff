package cloud.ixvoro.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import cloud.ixvoro.stubs.Phone;
import cloud.ixvoro.stubs.Storage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15: folder sync and its background job. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private static final String MARIE = "marie@exemple.test", REMOTE = "Téléphone · " + Build.MODEL;
    private Phone phone;

    @After public void close() { if (phone != null) phone.close(); }

    private boolean shows(String... texts) { return phone.lines().containsAll(List.of(texts)); }

    private File local(String path) throws Exception { return phone.storage.file(Storage.id(path)); }

    private void write(String path, String text) throws Exception {
        local(path).getParentFile().mkdirs();
        Files.writeString(local(path).toPath(), text);
    }

    private String remote(String path) {
        byte[] data = phone.server.bytes(MARIE, REMOTE + "/" + path);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /** Documents chosen in Réglages, then synced once by the job. */
    private void chosen() throws Exception {
        choose();
        assertEquals("Tâche 7401 terminée.", phone.job());
    }

    private void choose() throws Exception {
        write("Documents/notes.txt", "Mes notes");
        write("Documents/Sous/deep.txt", "Profond");
        phone.tap("Compte et réglages").tap("Choisir un dossier").pick("Documents");
    }

    @Test public void roundTripThroughSettingsAndTheJob() throws Exception {
        phone = Seeded.signedIn(MARIE);
        choose();
        assertTrue(phone.screen(), shows("Documents", "Dossier du téléphone · toucher pour changer")
            && phone.passing.contains("Dossier ajouté. Synchronisation sur Wi-Fi et batterie suffisante.")
            && phone.server.names(MARIE, "").contains(REMOTE + "/"));
        phone.server.write(MARIE, REMOTE + "/Drive.txt", "Du Drive".getBytes(StandardCharsets.UTF_8), MARIE);
        phone.server.seed(new JSONObject().put("files", new JSONArray().put(new JSONObject().put("space", MARIE)
            .put("path", REMOTE + "/suspect.txt").put("text", "?").put("scan", "infected"))));
        assertEquals("Tâche 7401 terminée.", phone.job());
        assertFalse(local("Documents/suspect.txt").exists());
        assertEquals("Mes notes", remote("notes.txt"));
        assertEquals("Profond", remote("Sous/deep.txt"));
        assertEquals("Du Drive", Files.readString(local("Documents/Drive.txt").toPath()));
        phone.tap("Synchroniser maintenant");
        assertTrue(phone.screen(), phone.lines().stream().anyMatch(line -> line.startsWith("Synchronisé · ")));
        phone.tap("Synchroniser ce téléphone");
        assertTrue(phone.passing.toString(), phone.passing.contains("Synchronisation suspendue."));
        assertEquals("Aucune tâche planifiée.", phone.job());
        write("Documents/plus.txt", "Plus");
        phone.tap("Synchroniser maintenant");
        assertTrue(phone.passing.toString(), phone.passing.contains("Activez d’abord la synchronisation."));
        new DriveSync(phone.activity).run(() -> true);
        assertNull(remote("plus.txt"));
        phone.tap("Synchroniser ce téléphone");
        assertTrue(phone.passing.toString(), phone.passing.contains("Synchronisation activée."));
        assertEquals("Tâche 7401 terminée.", phone.job());
        assertEquals("Plus", remote("plus.txt"));
    }

    @Test public void changesGoUpAndARemoteVersionLandsBeside() throws Exception {
        phone = Seeded.signedIn(MARIE);
        chosen();
        phone.server.write(MARIE, REMOTE + "/.réglages", "Caché".getBytes(StandardCharsets.UTF_8), MARIE);
        List<String> before = phone.server.names(MARIE, REMOTE);
        phone.job();
        assertEquals(before, phone.server.names(MARIE, REMOTE));
        assertEquals(List.of(".réglages", "Sous", "notes.txt"), List.of(local("Documents").list()).stream().sorted().toList());
        phone.server.write(MARIE, REMOTE + "/notes.txt", "Version Drive".getBytes(StandardCharsets.UTF_8), MARIE);
        write("Documents/Sous/deep.txt", "Plus profond");
        phone.job();
        assertEquals("Plus profond", remote("Sous/deep.txt"));
        assertEquals(List.of("deep.txt"), phone.server.names(MARIE, REMOTE + "/Sous"));
        assertEquals("Mes notes", Files.readString(local("Documents/notes.txt").toPath()));
        File[] copies = local("Documents").listFiles((folder, name) -> name.matches("Drive [0-9a-f]{8} · notes\\.txt"));
        assertEquals(1, copies.length);
        assertEquals("Version Drive", Files.readString(copies[0].toPath()));
        assertFalse(local("Documents/.réglages (1)").exists());
    }

    @Test public void staleVersionGoesUpAsANewFile() throws Exception {
        phone = Seeded.signedIn(MARIE);
        chosen();
        phone.server.write(MARIE, REMOTE + "/notes.txt", "Drive".getBytes(StandardCharsets.UTF_8), MARIE);
        write("Documents/notes.txt", "Téléphone");
        assertEquals("Tâche 7401 terminée.", phone.job());
        assertEquals("Drive", remote("notes.txt"));
        assertEquals("Téléphone", remote("notes (2).txt"));
    }

    @Test public void fileOver64MiBStopsTheRun() throws Exception {
        phone = Seeded.signedIn(MARIE);
        chosen();
        try (RandomAccessFile big = new RandomAccessFile(local("Documents/big.bin"), "rw")) { big.setLength(64L * 1024 * 1024 + 1); }
        assertEquals("Tâche 7401 terminée en échec : le planificateur la reprendra.", phone.job());
        phone.back().tap("Compte et réglages");
        assertTrue(phone.screen(), shows("big.bin dépasse 64 Mio. Importez-le depuis Drive web."));
        // The failure stays as a toast once the progress toast is hidden.
        String failed = "Échec de l'envoi au stockage.";
        phone.server.storageDown = true;
        local("Documents/big.bin").delete();
        write("Documents/neuf.txt", "Neuf");
        phone.activity.syncNow();
        for (int round = 0; round < 500 && !shows(failed); round++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(phone.screen(), 2, Collections.frequency(phone.lines(), failed));
    }

    @Test public void accountChangeStopsTheSync() throws Exception {
        phone = Seeded.phone();
        phone.server.accessSeconds = 6;
        phone.account(MARIE).launch();
        chosen();
        DriveSync sync = new DriveSync(phone.activity);
        // Account now hands out Paul's session: the app takes it once Marie's token runs out.
        phone.account("paul@exemple.test");
        Thread.sleep(1500);
        phone.back().pull();
        assertTrue(phone.screen(), shows("Drive de Paul"));
        write("Documents/late.txt", "Trop tard");
        IOException error = null;
        try { sync.run(() -> true); } catch (IOException stopped) { error = stopped; }
        assertEquals("Compte modifié.", error == null ? null : error.getMessage());
        assertNull(remote("late.txt"));
        assertFalse(phone.server.names("paul@exemple.test", "").contains(REMOTE + "/"));
    }
}
