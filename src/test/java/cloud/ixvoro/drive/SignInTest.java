package cloud.ixvoro.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cloud.ixvoro.stubs.Phone;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 and 3: sign in with the browser, and stay signed in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private Phone phone;

    @Before public void open() throws Exception { phone = new Phone(); }
    @After public void close() { phone.close(); }

    @Test public void browserSignInEndsOnTheFilesTab() throws Exception {
        phone.launch().tap("Se connecter à Ixvoro");
        assertTrue(phone.opened.get(0), phone.opened.get(0).startsWith("https://sso.veltrano.example/realms/veltrano/protocol/openid-connect/auth?"));
        phone.browser("marie@exemple.test");
        List<String> screen = phone.lines();
        assertTrue(phone.screen(), screen.contains("Drive de Marie") && screen.contains("Fichiers") && screen.contains("[Ajouter]"));
        assertEquals(List.of("authorization_code"), phone.server.grants.subList(0, 1));
    }

    @Test public void cancelledSignInSaysSo() throws Exception {
        phone.launch().tap("Se connecter à Ixvoro");
        phone.browser("cancel");
        assertTrue(phone.screen(), phone.lines().containsAll(List.of("Connexion annulée.", "Se connecter à Ixvoro")));
    }

    @Test public void expiredAccessTokenIsRenewedWithTheRefreshToken() throws Exception {
        // The app keeps a token until 30 s before it ends: one of 20 s is spent at once.
        phone.server.accessSeconds = 20;
        phone.launch().tap("Se connecter à Ixvoro");
        phone.browser("paul@exemple.test");
        assertTrue(phone.server.grants.toString(), phone.server.grants.contains("refresh_token"));
        assertTrue(phone.screen(), phone.lines().contains("Drive de Paul"));
    }
}
