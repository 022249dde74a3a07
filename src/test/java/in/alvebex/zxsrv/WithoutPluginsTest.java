package in.alvebex.zxsrv;

import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** A server with neither LuckPerms nor PlaceholderAPI: the rank bridge and /user say so, the rest goes on. */
class WithoutPluginsTest {
    @TempDir
    static Path root;
    static Harness mc;

    @BeforeAll
    static void start() throws Exception {
        mc = Harness.start(root, true, false, false);
    }

    @AfterAll
    static void stop() {
        mc.stop();
    }

    @Test
    void rankBridgeIsDisabled() {
        StandInServer.await(mc.started, "[zxSrv] LuckPerms not found – rank bridge disabled.");
        mc.type("join Steve").type("chat Steve hello").await("[Discord #chat] zxSrv: **[MC] Steve » hello**");
    }

    @Test
    void userStatsNeedPlaceholderApi() {
        mc.type("join Steve").type("discord alice /user player=Steve").await("[Discord /user by alice] reply (ephemeral): ❌ PlaceholderAPI not installed.");
    }
}
