package cloud.ixvoro.drive;

import cloud.ixvoro.stubs.Phone;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** A phone whose Drive stand-in holds the test seed (src/test/resources/seed.json). */
final class Seeded {
    private Seeded() {}

    static Phone phone() throws Exception {
        Phone phone = new Phone();
        try { phone.server.seed(new JSONObject(new String(Seeded.class.getResourceAsStream("/seed.json").readAllBytes(), StandardCharsets.UTF_8))); }
        catch (Exception error) { phone.close(); throw error; }
        return phone;
    }

    /** Signed in through the browser as this account. */
    static Phone signedIn(String email) throws Exception {
        Phone phone = phone();
        try {
            phone.launch().tap("Se connecter à Ixvoro");
            phone.browser(email);
            return phone;
        } catch (Exception | AssertionError error) {
            phone.close();
            throw error;
        }
    }
}
