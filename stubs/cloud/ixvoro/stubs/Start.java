package cloud.ixvoro.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the phone's part around the app. It runs the stand-ins, launches DriveActivity under
 * Robolectric as the launcher would, then reads one command a line from standard input and prints
 * what the screen shows after each (see README). -Dseed=FILE gives the Drive stand-in a seed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h740dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private int shownOpened;

    @Test
    public void run() throws Exception {
        try (Phone phone = new Phone(new File(System.getProperty("storage", "target/phone")).getAbsoluteFile())) {
            String seed = System.getProperty("seed", "");
            if (!seed.isEmpty()) phone.server.seed(new JSONObject(Files.readString(Path.of(seed))));
            String account = System.getProperty("account", "");
            if (!account.isEmpty()) phone.account(account);
            phone.launch();
            print(phone, null);
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = input.readLine()) != null; ) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                String word = line.split("\\s+", 2)[0], rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).strip() : "";
                if (word.equals("quit")) break;
                try {
                    print(phone, command(phone, word, rest));
                } catch (IllegalArgumentException error) {
                    System.out.println("! " + error.getMessage());
                }
            }
        }
    }

    private String command(Phone phone, String word, String rest) throws Exception {
        switch (word) {
            case "screen": return null;
            case "tap": phone.tap(rest); return null;
            case "hold": phone.hold(rest); return null;
            case "type": phone.type(rest); return null;
            case "back": phone.back(); return null;
            case "shot": phone.shot(rest); return "Image écrite : " + rest;
            case "account": phone.account(rest); return "Ixvoro Account : " + rest;
            case "pull": phone.pull(); return null;
            case "job": return phone.job();
            case "pick": phone.pick(rest.isEmpty() ? new String[0] : rest.split("\\s+")); return rest.isEmpty() ? "Sélecteur annulé." : "Choisi : " + rest;
            case "restart": phone.restart(); return "L’app a été relancée.";
            case "server":
                if (rest.equals("off")) phone.server.stop(); else if (rest.equals("on")) phone.server.start(); else throw new IllegalArgumentException("server on|off");
                return "Serveurs : " + rest;
            case "browser": return phone.browser(rest.isEmpty() ? null : rest);
            default: throw new IllegalArgumentException("Commande inconnue : " + word);
        }
    }

    private void print(Phone phone, String note) {
        if (note != null) System.out.println("· " + note);
        for (String line : phone.passing) System.out.println("(passé) " + line);
        phone.passing.clear();
        for (; shownOpened < phone.opened.size(); shownOpened++) System.out.println("→ ouvert : " + phone.opened.get(shownOpened));
        System.out.println("=== écran ===");
        System.out.println(phone.screen());
        System.out.println("=============");
        System.out.flush();
    }
}
