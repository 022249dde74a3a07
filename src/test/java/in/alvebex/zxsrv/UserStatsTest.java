package in.alvebex.zxsrv;

import org.junit.jupiter.api.Test;

/** Slash /user: a player's stats filled in through PlaceholderAPI. */
class UserStatsTest extends WithStandIns {
    @Test
    void statsOfAnOnlinePlayerAsEmbedOrText() throws Exception {
        mc.type("join Steve").type("discord alice /user player=Steve").await("[Discord /user by alice] reply: [embed \"Player Statistics\"",
                "| Player: Steve", "| UUID: 5627dd98-e6be-3c21-b8a8-e92344183641", "| balance: %vault_eco_balance%");
        Harness.config(root, "user-stats.embed", false);
        // With the embed off, the same stats come as plain bold text.
        mc.type("zxsrv reload").type("discord alice /user player=Steve").await("[Discord /user by alice] reply: **Stats for Steve**", "name: Steve");
    }

    @Test
    void offlinePlayerIsNotFound() {
        mc.type("discord alice /user player=Nobody").await("[Discord /user by alice] reply (ephemeral): ❌ Player not found.");
    }
}
