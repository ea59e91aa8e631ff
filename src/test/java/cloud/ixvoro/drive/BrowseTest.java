package cloud.ixvoro.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cloud.ixvoro.stubs.Phone;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4 to 9, 13 and 14: browse, search, archives and trash, offline, spaces, display, thumbnails, Réglages. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private Phone phone;

    @After public void close() { if (phone != null) phone.close(); }

    private boolean shows(String... texts) { return phone.lines().containsAll(List.of(texts)); }

    private String after(String text) { List<String> lines = phone.lines(); return lines.get(lines.indexOf(text) + 1); }

    @Test public void tabsFoldersCrumbsAndBack() throws Exception {
        phone = Seeded.signedIn("marie@exemple.test");
        assertTrue(phone.screen(), shows("Drive de Marie", "Photos", "Projets", "facture-mars.txt"));
        phone.tap("Récents");
        assertTrue(phone.screen(), shows("Logo.png", "Plan du trimestre.txt") && !shows("Photos"));
        phone.back();
        assertTrue(phone.screen(), shows("Drive de Marie", "Photos"));
        phone.tap("Partagés");
        assertTrue(phone.screen(), after("Budget.xlsx").endsWith(" · Paul Martin"));
        phone.tap("Favoris");
        assertTrue(phone.screen(), shows("plage.png") && !shows("facture-mars.txt"));
        phone.tap("Fichiers").tap("Projets").tap("Archives 2025");
        assertTrue(phone.screen(), shows("bilan.txt", "Drive de Marie", "Projets", "Archives 2025"));
        phone.tap("Projets");
        assertTrue(phone.screen(), shows("Plan du trimestre.txt", "Archives 2025") && !shows("bilan.txt"));
        phone.back();
        assertTrue(phone.screen(), shows("Drive de Marie", "facture-mars.txt"));
    }

    @Test public void pullRefreshesTheListing() throws Exception {
        phone = Seeded.signedIn("marie@exemple.test");
        phone.server.seed(new JSONObject("{\"files\": [{\"space\": \"marie@exemple.test\", \"path\": \"nouveau.txt\", \"text\": \"Nouveau\"}]}"));
        assertFalse(shows("nouveau.txt"));
        phone.pull();
        assertTrue(phone.screen(), shows("nouveau.txt", "facture-mars.txt"));
    }

    @Test public void searchFindsIgnoresBlanksAndCancels() throws Exception {
        phone = Seeded.signedIn("marie@exemple.test");
        phone.tap("Rechercher dans Drive").type("   ");
        assertTrue(phone.screen(), shows("Drive de Marie", "Photos"));
        phone.tap("Rechercher dans Drive").type("PLAN");
        assertTrue(phone.screen(), shows("Recherche", "Plan du trimestre.txt") && !shows("facture-mars.txt"));
        phone.type("introuvable");
        assertTrue(phone.screen(), shows("Aucun résultat", "Aucun fichier ne correspond à « introuvable ». Essayez un autre mot ou une partie du nom."));
        phone.tap("Annuler");
        assertTrue(phone.screen(), shows("Drive de Marie", "Photos", "facture-mars.txt"));
    }

    @Test public void archivesTrashAndRestore() throws Exception {
        phone = Seeded.signedIn("marie@exemple.test");
        phone.tap("Archives");
        assertTrue(phone.screen(), shows("Archives", "Ancien rapport.pdf"));
        phone.back().tap("Corbeille");
        assertTrue(phone.screen(), shows("Corbeille", "brouillon.txt") && after("brouillon.txt").startsWith("Supprimé · "));
        phone.tap("brouillon.txt").tap("Restaurer");
        assertTrue(phone.screen(), shows("Corbeille vide") && phone.passing.contains("« brouillon.txt » restauré."));
        phone.back();
        assertTrue(phone.screen(), shows("brouillon.txt", "facture-mars.txt"));
        phone.tap("Compte et réglages").tap("Archives");
        assertTrue(phone.screen(), shows("Archives", "Ancien rapport.pdf"));
    }

    @Test public void offlineShowsTheSavedListingAndRefusesActions() throws Exception {
        phone = Seeded.signedIn("marie@exemple.test");
        phone.tap("Photos").back();
        phone.server.stop();
        phone.tap("Photos");
        assertTrue(phone.screen(), shows("plage.png") && phone.lines().stream().anyMatch(line -> line.startsWith("Hors ligne · liste enregistrée ")));
        assertFalse(phone.screen(), shows("[Ajouter]"));
        phone.tap("Plus d’actions pour plage.png");
        assertTrue(phone.screen(), shows("Hors ligne : reconnectez-vous pour ouvrir ou modifier cet élément.", "Réessayer la connexion") && !shows("Renommer"));
        phone.back().back().tap("Projets");
        assertTrue(phone.screen(), shows("Drive est injoignable", "Connexion impossible. Vérifiez le réseau et réessayez.", "Réessayer"));
        phone.server.start();
        phone.tap("Réessayer");
        assertTrue(phone.screen(), shows("Plan du trimestre.txt"));
        phone.tap("Compte et réglages").tap("Dernière liste hors ligne");
        assertTrue(phone.screen(), shows("Hors ligne", "Plan du trimestre.txt", "Archives 2025"));
    }

    @Test public void spacesSwitchAndAreRemembered() throws Exception {
        phone = Seeded.signedIn("marie@exemple.test");
        phone.tap("Drive de Marie, changer d’espace");
        assertTrue(phone.screen(), shows("Espaces", "Drive de Marie", "Acme · édition"));
        phone.tap("Acme · édition");
        assertTrue(phone.screen(), shows("Acme", "Charte.docx", "Logo.png"));
        phone.restart();
        assertTrue(phone.screen(), shows("Acme", "Charte.docx"));
        phone.tap("Compte et réglages");
        assertTrue(phone.screen(), shows("Acme", "Organisation"));
        phone.tap("Acme").tap("Drive de Marie").back();
        assertTrue(phone.screen(), shows("Drive de Marie", "facture-mars.txt"));
    }

    @Test public void sortAndGridAreKept() throws Exception {
        phone = Seeded.signedIn("marie@exemple.test");
        phone.tap("Projets");
        assertTrue(phone.lines().indexOf("Archives 2025") < phone.lines().indexOf("Plan du trimestre.txt"));
        phone.tap("Trier par Nom").tap("Date de modification");
        assertTrue(phone.screen(), shows("[Trier par Date]"));
        phone.tap("Afficher en grille");
        assertTrue(phone.screen(), shows("[Afficher en liste]") && phone.lines().stream().anyMatch(line -> line.startsWith("[Plan du trimestre.txt, 46\u00A0o")));
        phone.restart();
        assertTrue(phone.screen(), shows("[Trier par Date]", "[Afficher en liste]"));
    }

    @Test public void thumbnailsShowWhenTheAccountHasPreviews() throws Exception {
        phone = Seeded.signedIn("marie@exemple.test");
        phone.tap("Photos");
        assertEquals(phone.screen(), "[aperçu]", phone.lines().get(phone.lines().indexOf("plage.png") - 1));
        phone.tap("Compte et réglages").tap("Se déconnecter").tap("Se déconnecter").tap("Se connecter à Ixvoro").browser("paul@exemple.test");
        phone.tap("Drive de Paul, changer d’espace").tap("Acme · lecture");
        assertTrue(phone.screen(), shows("Logo.png") && !shows("[aperçu]"));
    }

    @Test public void settingsShowTheAccountAndLogOut() throws Exception {
        phone = Seeded.signedIn("marie@exemple.test");
        phone.tap("Compte et réglages");
        assertTrue(phone.screen(), shows("Réglages", "MD", "Marie Dupont", "marie@exemple.test\nCompte Velmora", "Drive de Marie", "Espace personnel",
            "Stockage utilisé", "2,4\u00A0Mo sur 15\u00A0Go", "Velmora Drive 1.0"));
        phone.tap("Politique de confidentialité").tap("Supprimer mon compte Velmora");
        assertEquals(List.of("https://velmora.example/privacy", "https://accounts.velmora.example/privacy#delete"), phone.opened.subList(1, 3));
        phone.tap("Se déconnecter");
        assertTrue(phone.screen(), shows("Se déconnecter ?"));
        phone.tap("Annuler");
        assertTrue(phone.screen(), shows("Réglages"));
        phone.tap("Se déconnecter").tap("Se déconnecter");
        assertTrue(phone.screen(), shows("Se connecter à Ixvoro") && !shows("Réglages"));
        // A listing still loading at logout is dropped.
        phone.tap("Se connecter à Ixvoro").browser("marie@exemple.test");
        phone.tap("Projets");
        synchronized (phone.server) {
            phone.activity.onBackPressed();
            phone.activity.logout();
        }
        phone.settle();
        assertTrue(phone.screen(), shows("Se connecter à Ixvoro"));
    }

    @Test public void apollonCardStaysHidden() throws Exception {
        phone = Seeded.signedIn("marie@exemple.test");
        assertTrue(phone.screen(), shows("Votre Drive, organisé"));
        phone.tap("Masquer");
        phone.restart();
        assertTrue(phone.screen(), shows("facture-mars.txt") && !shows("Votre Drive, organisé"));
    }

    @Test public void viewerListingOffersNoAdding() throws Exception {
        phone = Seeded.signedIn("paul@exemple.test");
        assertTrue(phone.screen(), shows("[Ajouter]"));
        phone.tap("Drive de Paul, changer d’espace").tap("Acme · lecture");
        assertTrue(phone.screen(), shows("Charte.docx") && !shows("[Ajouter]"));
    }
}
