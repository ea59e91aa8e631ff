package cloud.ixvoro.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import cloud.ixvoro.stubs.Phone;
import cloud.ixvoro.stubs.Storage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 10 to 12: add, item actions and Apollon. */
@RunWith(RobolectricTestRunner.class)
public class ItemsTest {
    private Phone phone;

    @After public void close() { if (phone != null) phone.close(); }

    private boolean shows(String... texts) { return phone.lines().containsAll(List.of(texts)); }

    private File onPhone(String path, String text) throws Exception {
        File file = phone.storage.file(Storage.id(path));
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test public void addImportsFilesMakesFoldersAndOpensEditors() throws Exception {
        phone = Seeded.signedIn("marie@exemple.test");
        onPhone("Documents/a.txt", "A");
        onPhone("Documents/b.txt", "Bé");
        phone.tap("Ajouter").tap("Importer des fichiers").pick("Documents/a.txt", "Documents/b.txt");
        assertTrue(phone.screen(), shows("a.txt", "b.txt") && phone.passing.contains("2 fichiers importés."));
        assertArrayEquals("Bé".getBytes(StandardCharsets.UTF_8), phone.server.bytes("marie@exemple.test", "b.txt"));
        phone.tap("Ajouter").tap("Importer des fichiers").pick("Documents/a.txt");
        assertTrue(phone.screen(), shows("a (2).txt") && phone.passing.contains("Fichier importé."));
        phone.tap("Ajouter").tap("Nouveau dossier").type("");
        assertEquals(6, phone.server.names("marie@exemple.test", "").size());
        phone.tap("Ajouter").tap("Nouveau dossier").type("Factures");
        assertTrue(phone.screen(), shows("Factures") && phone.passing.contains("Dossier créé."));
        // A folder goes where it was asked for, even when back is pressed while a listing still loads.
        phone.tap("Projets").tap("Ajouter").tap("Nouveau dossier");
        synchronized (phone.server) {
            phone.activity.refresh();
            EditText field = (EditText) ShadowDialog.getLatestDialog().getCurrentFocus();
            field.setText("Budget");
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
            phone.activity.onBackPressed();
        }
        phone.settle();
        assertTrue(phone.server.names("marie@exemple.test", "Projets").contains("Budget/"));
        phone.tap("Ajouter").tap("Document Docs").tap("Ajouter").tap("Présentation Slides");
        assertEquals(List.of("https://docs.nimbra.example/new", "https://slides.nimbra.example/"), phone.opened.subList(phone.opened.size() - 2, phone.opened.size()));
    }

    @Test public void saveToThePhoneAndOpenOfficeFiles() throws Exception {
        phone = Seeded.signedIn("marie@exemple.test");
        phone.tap("Plus d’actions pour facture-mars.txt").tap("Enregistrer sur le téléphone").pick("Download/facture.txt");
        assertEquals("Facture n° 42\nMontant : 120 €", Files.readString(phone.storage.file(Storage.id("Download/facture.txt")).toPath()));
        phone.tap("Drive de Marie, changer d’espace").tap("Acme · édition").tap("Charte.docx");
        assertTrue(phone.opened.toString(), phone.opened.get(phone.opened.size() - 1).matches("https://drive\\.example/office/[0-9a-f]+"));
    }

    @Test public void favouritesRenameShareAndArchive() throws Exception {
        phone = Seeded.signedIn("marie@exemple.test");
        phone.hold("facture-mars.txt").tap("Ajouter aux favoris").tap("Favoris");
        assertTrue(phone.screen(), shows("facture-mars.txt", "plage.png"));
        phone.tap("Plus d’actions pour facture-mars.txt").tap("Retirer des favoris");
        assertFalse(phone.screen(), shows("facture-mars.txt"));
        phone.tap("Fichiers").tap("Plus d’actions pour facture-mars.txt").tap("Renommer").type("facture-avril.txt");
        assertTrue(phone.screen(), shows("facture-avril.txt") && !shows("facture-mars.txt"));
        phone.tap("Plus d’actions pour facture-avril.txt").tap("Archiver");
        assertFalse(phone.screen(), shows("facture-avril.txt"));
        phone.tap("Archives").tap("Plus d’actions pour facture-avril.txt").tap("Désarchiver").back();
        assertTrue(phone.screen(), shows("facture-avril.txt"));
        phone.tap("Plus d’actions pour facture-avril.txt").tap("Partager").type("paul@exemple.test");
        assertTrue(phone.passing.toString(), phone.passing.contains("Partagé avec paul@exemple.test."));
        phone.tap("Compte et réglages").tap("Se déconnecter").tap("Se déconnecter").tap("Se connecter à Ixvoro").browser("paul@exemple.test");
        phone.tap("Partagés");
        assertTrue(phone.screen(), shows("facture-avril.txt"));
    }

    @Test public void compressExtractConvertAndTrash() throws Exception {
        phone = Seeded.signedIn("marie@exemple.test");
        phone.tap("Projets").tap("Plus d’actions pour Plan du trimestre.txt").tap("Compresser en ZIP");
        assertTrue(phone.screen(), shows("[Plan du trimestre.txt.zip]"));
        phone.type("plan.zip");
        assertTrue(phone.screen(), shows("plan.zip") && phone.passing.contains("Archive ZIP créée."));
        phone.tap("Plus d’actions pour plan.zip").tap("Décompresser");
        assertTrue(phone.screen(), shows("Plan du trimestre (2).txt"));
        assertEquals("Plan du trimestre\nObjectifs, jalons et budget.", new String(phone.server.bytes("marie@exemple.test", "Projets/Plan du trimestre (2).txt"), StandardCharsets.UTF_8));
        phone.tap("Plus d’actions pour Plan du trimestre.txt").tap("Convertir").tap("PDF");
        assertTrue(phone.screen(), shows("Plan du trimestre.pdf"));
        phone.tap("Plus d’actions pour plan.zip").tap("Placer dans la corbeille");
        assertTrue(phone.screen(), shows("Placer dans la corbeille ?", "« plan.zip » reste restaurable pendant 30 jours."));
        phone.tap("Supprimer");
        assertFalse(phone.screen(), shows("plan.zip"));
        phone.back().tap("Corbeille");
        assertTrue(phone.screen(), shows("plan.zip", "brouillon.txt"));
    }

    @Test public void apollonProposesAppliesReportsAndLearns() throws Exception {
        phone = Seeded.signedIn("marie@exemple.test");
        phone.tap("Plus d’actions pour facture-mars.txt").tap("Analyser avec Apollon");
        assertTrue(phone.screen(), shows("Proposition d’Apollon", "Facture n 42.txt", "Nom proposé", "Factures", "Dossier"));
        phone.tap("Signaler cette proposition");
        assertTrue(phone.opened.get(phone.opened.size() - 1), phone.opened.get(phone.opened.size() - 1).startsWith("mailto:contact@nimbra.example?subject="));
        phone.tap("Conserver").pull();
        assertTrue(phone.screen(), shows("1 proposition d’Apollon", "Examiner les propositions") && !shows("[Masquer]"));
        phone.tap("Examiner les propositions");
        assertEquals("https://workspace.example/organize", phone.opened.get(phone.opened.size() - 1));
        phone.tap("Plus d’actions pour facture-mars.txt").tap("Analyser avec Apollon").tap("Appliquer");
        assertTrue(phone.screen(), shows("Factures", "Votre Drive, organisé") && !shows("facture-mars.txt"));
        assertEquals(List.of("Facture n 42.txt"), phone.server.names("marie@exemple.test", "Factures"));
        phone.tap("Factures").tap("Plus d’actions pour Facture n 42.txt").tap("Ajouter aux connaissances Apollon").tap("Ajouter");
        assertTrue(phone.screen(), shows("Connaissances mises à jour", "Texte indexé et vectorisé."));
        phone.tap("Fermer").back().tap("Photos").tap("Plus d’actions pour plage.png").tap("Ajouter aux connaissances Apollon").tap("Ajouter");
        assertTrue(phone.screen(), shows("Texte indexé. Vectorisation indisponible pour le moment."));
    }

    @Test public void failuresShowTheServersMessageAndDropTheUpload() throws Exception {
        phone = Seeded.signedIn("marie@exemple.test");
        phone.tap("Plus d’actions pour facture-mars.txt").tap("Renommer").type("Photos");
        assertTrue(phone.passing.toString(), phone.passing.contains("Un élément porte déjà ce nom."));
        onPhone("Documents/a.txt", "A");
        phone.server.storageDown = true;
        phone.tap("Ajouter").tap("Importer des fichiers").pick("Documents/a.txt");
        assertTrue(phone.passing.toString(), phone.passing.contains("Échec de l'envoi au stockage."));
        assertEquals(0, phone.server.pendingUploads());
        assertFalse(phone.screen(), shows("a.txt"));
    }

    @Test public void viewerAndTrashedSheetsOfferNoWriting() throws Exception {
        phone = Seeded.signedIn("paul@exemple.test");
        phone.tap("Drive de Paul, changer d’espace").tap("Acme · lecture").tap("Plus d’actions pour Logo.png");
        assertTrue(phone.screen(), shows("Enregistrer sur le téléphone", "Ajouter aux connaissances Apollon", "Ajouter aux favoris"));
        for (String write : new String[]{"Analyser avec Apollon", "Renommer", "Partager", "Archiver", "Compresser en ZIP", "Convertir", "Placer dans la corbeille"})
            assertFalse(write, shows(write));
        phone.back().tap("Acme, changer d’espace").tap("Drive de Paul");
        phone.tap("Plus d’actions pour Budget.xlsx").tap("Placer dans la corbeille").tap("Supprimer").tap("Corbeille").hold("Budget.xlsx");
        assertTrue(phone.screen(), shows("Restaurer") && !shows("Renommer") && !shows("Ajouter aux favoris"));
    }
}
