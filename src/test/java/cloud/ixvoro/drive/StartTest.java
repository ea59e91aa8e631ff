package cloud.ixvoro.drive;

import static org.junit.Assert.assertTrue;

import cloud.ixvoro.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Phone phone;

    @Before public void open() throws Exception { phone = new Phone(); }
    @After public void close() { phone.close(); }

    @Test public void opensOnTheSignInScreen() {
        phone.launch();
        assertTrue(phone.screen(), phone.lines().contains("Se connecter à Ixvoro"));
    }
}
