package in.alvebex.zxsrv;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

/** A server with neither LuckPerms nor PlaceholderAPI: the rank bridge and /user say so. */
class WithoutPluginsTest extends WithStandIns {
    @BeforeAll
    static void start() throws Exception {
        mc = Harness.start(root, true, false, false);
    }

    @Test
    void rankBridgeIsDisabled() {
        // This is printed during the start, so the await looks from mc.started.
        StandInServer.await(mc.started, "[zxSrv] LuckPerms not found – rank bridge disabled.");
    }

    @Test
    void userStatsNeedPlaceholderApi() {
        mc.type("join Steve").type("discord alice /user player=Steve").await("[Discord /user by alice] reply (ephemeral): ❌ PlaceholderAPI not installed.");
    }
}
