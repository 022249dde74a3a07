package in.alvebex.zxsrv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Links are stored in SQLite or MySQL (the MariaDB of .ci/run: database, user and password zxsrv) and survive a restart. */
class StorageTest {
    @TempDir
    Path root;

    /**
     * The credentials match the database.mysql keys written into the config, so the test reads the
     * same database as the plugin.
     */
    private Connection db(String type) throws SQLException {
        return type.equals("mysql") ? DriverManager.getConnection("jdbc:mysql://localhost:3306/zxsrv", "zxsrv", "zxsrv")
                : DriverManager.getConnection("jdbc:sqlite:" + root.resolve("plugins/zxSrv/database.db"));
    }

    private int storedLinks(String type) throws SQLException {
        try (Connection db = db(type); ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM linked_accounts")) {
            // A ResultSet starts before its first row, so next() must come before getInt.
            rs.next();
            return rs.getInt(1);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void linkSurvivesARestartAndUnlinkRemovesIt(String type) throws Exception {
        Files.createDirectories(root.resolve("plugins/zxSrv"));
        // Gives Harness.config a file to edit before the first start.
        Files.copy(Path.of("stubs/zxsrv-config.yml"), root.resolve("plugins/zxSrv/config.yml"));
        Harness.config(root, "database.type", type);
        // The MySQL keys are written for both types; database.type decides which one is used.
        for (String[] kv : new String[][] {{"host", "localhost"}, {"database", "zxsrv"}, {"username", "zxsrv"}, {"password", "zxsrv"}}) {
            Harness.config(root, "database.mysql." + kv[0], kv[1]);
        }
        if (type.equals("mysql")) {
            try (Connection db = db(type)) {
                db.createStatement().execute("DROP TABLE IF EXISTS linked_accounts");
            }
        }
        Harness mc = Harness.start(root);
        mc.type("join Steve");
        mc.link("Steve", "bob");
        // The count is read after stop, when the plugin is no longer running.
        mc.stop();
        assertEquals(1, storedLinks(type));

        // A second start on the same root must find the stored link again.
        mc = Harness.start(root);
        try {
            mc.type("zxsrv status").await("Linked accounts: 1");
            mc.type("join Steve").type("as Steve /unlink").await("[to Steve] You have been unlinked from Discord.");
            assertEquals(0, storedLinks(type));
        } finally {
            mc.stop();
        }
    }
}
