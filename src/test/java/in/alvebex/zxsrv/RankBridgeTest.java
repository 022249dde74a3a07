package in.alvebex.zxsrv;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** LuckPerms groups and Discord roles of a linked account follow each other through rank-bridge. */
class RankBridgeTest extends WithStandIns {
    /**
     * This hides WithStandIns.start. The server is started here and Steve is linked to bob once,
     * for all tests.
     */
    @BeforeAll
    static void start() throws Exception {
        mc = Harness.start(root);
        mc.type("join Steve");
        mc.link("Steve", "bob");
        mc.await("[LuckPerms] Steve: []"); // linking runs both directions once
    }

    /** Each change comes back through the other direction; let that settle before the next, as a user would. */
    private static void settle() throws InterruptedException {
        Thread.sleep(1000);
    }

    @Test
    void minecraftGroupsGiveDiscordRoles() throws Exception {
        // The LuckPerms group vip and the Discord role VIP are paired by rank-bridge.
        mc.type("lp user Steve parent add vip").await("[Discord] bob: role VIP added");
        settle();
        mc.type("lp user Steve parent remove vip").await("[Discord] bob: role VIP removed");
        settle();
    }

    @Test
    void discordRolesGiveMinecraftGroups() throws Exception {
        mc.type("discord role add bob VIP").await("[LuckPerms] Steve: [vip]");
        settle();
        mc.type("discord role remove bob VIP").await("[LuckPerms] Steve: []");
        settle();
    }
}
