package cloud.ixvoro.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cloud.ixvoro.stubs.Phone;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: sign in through the Account app when it is installed. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Phone phone;

    @Before public void open() throws Exception { phone = new Phone(); }
    @After public void close() { phone.close(); }

    @Test public void signedInAccountOpensStraightOnTheFiles() {
        phone.account("paul@exemple.test").launch();
        assertTrue(phone.screen(), phone.lines().contains("Drive de Paul"));
        assertTrue(phone.opened.toString(), phone.opened.isEmpty());
    }

    @Test public void signInRequiredOpensTheAccountAppThenConnectsOnReturn() {
        phone.account("none").launch();
        assertTrue(phone.screen(), phone.lines().contains("Compte géré par Ixvoro Account · connectez-vous dans l’application Account."));
        phone.tap("Ouvrir Ixvoro Account");
        assertEquals(List.of("com.ixvoro.account/.MainActivity"), phone.opened);
        phone.account("paul@exemple.test");
        assertTrue(phone.screen(), phone.lines().contains("Drive de Paul"));
    }

    @Test public void passingFailureOffersToRetry() {
        phone.account("down").launch();
        phone.account("paul@exemple.test");
        assertFalse(phone.screen(), phone.lines().contains("Drive de Paul"));
        phone.tap("Réessayer avec Ixvoro Account");
        assertTrue(phone.screen(), phone.lines().contains("Drive de Paul"));
    }

    @Test public void logoutPausesTheBridgeUntilResumed() {
        phone.account("paul@exemple.test").launch();
        phone.tap("Compte et réglages").tap("Se déconnecter").tap("Se déconnecter");
        int calls = phone.accountApp.calls;
        phone.restart();
        assertEquals(calls, phone.accountApp.calls);
        assertTrue(phone.screen(), phone.lines().contains("Continuer avec Ixvoro Account"));
        phone.tap("Continuer avec Ixvoro Account");
        assertTrue(phone.screen(), phone.lines().contains("Drive de Paul"));
    }
}
