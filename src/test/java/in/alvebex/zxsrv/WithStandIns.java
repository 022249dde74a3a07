package in.alvebex.zxsrv;

import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** Tests of one server with every stand-in of the start, up for the whole class. */
abstract class WithStandIns {
    /**
     * Static, because one server lives for the whole class.
     */
    @TempDir
    static Path root;
    static Harness mc;

    /**
     * Subclasses hide start() to start the server in their own way.
     */
    @BeforeAll
    static void start() throws Exception {
        mc = Harness.start(root);
    }

    @AfterAll
    static void stop() {
        mc.stop();
    }
}
