package in.alvebex.zxsrv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** The start and the Minecraft side with the default config, where no Discord is set up. */
class ServerTest {
    @TempDir
    Path root;
    Harness mc;

    @BeforeEach
    void start() throws Exception {
        mc = Harness.start(root, false, false, false);
    }

    @AfterEach
    void stop() {
        mc.stop();
    }

    @Test
    void startWritesConfigOpensDatabaseAndStopDisables() throws Exception {
        mc.await("zxSrv v1.0.0");
        // With the default config there is no bot to start, and this failure is expected.
        mc.await("[zxSrv] Failed to start Discord bot");
        assertTrue(Files.exists(root.resolve("plugins/zxSrv/config.yml")));
        // Opens the plugin's SQLite file directly; the query succeeding shows the table was
        // created, and the count shows it is empty.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + root.resolve("plugins/zxSrv/database.db"));
             ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM linked_accounts")) {
            assertEquals(0, rs.getInt(1));
        }
        mc.type("stop").await("[zxSrv] zxSrv disabled.");
    }

    @Test
    void linkGivesPlayersACodeThatExpires() throws Exception {
        // A one-second life, so the 2.5-second sleep below lets the code expire with margin.
        Harness.config(root, "account-link.expire-seconds", 1);
        mc.type("zxsrv reload").await("Configuration reloaded.");
        mc.type("join Steve");
        assertTrue(mc.linkCode("Steve").matches("\\d{4}"));
        // Typed without "as", the line comes from the console, which /link refuses.
        mc.type("link").await("Only players can use this command.");
        mc.type("zxsrv status").await("Active link codes: 1");
        Thread.sleep(2500);
        mc.type("zxsrv status").await("Active link codes: 0");
    }

    @Test
    void unlinkWhenNotLinked() {
        mc.type("join Steve").type("as Steve /unlink").await("[to Steve] You are not linked.");
    }

    @Test
    void adminCommand() {
        mc.type("zxsrv").await("Usage: /zxsrv reload|status");
        mc.type("zxsrv status").await("Linked accounts: 0");
        mc.type("zxsrv reload").await("Configuration reloaded.");
        // A plain player lacks the admin permission.
        mc.type("join Steve").type("as Steve /zxsrv reload").await("[to Steve] No permission.");
    }

    @Test
    void playerEventsReachTheListenersWithoutABot() {
        int mark = StandInServer.mark();
        mc.type("join Steve").type("chat Steve hello").type("quit Steve").await("Steve left the game");
        // Searches everything printed since the mark for the text a failing event listener would
        // produce.
        assertFalse(String.join("\n", StandInServer.since(mark)).contains("Could not pass event"));
    }
}
