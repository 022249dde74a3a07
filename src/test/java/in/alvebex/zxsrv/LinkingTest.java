package in.alvebex.zxsrv;

import org.junit.jupiter.api.Test;

/** Linking by code, the slash commands /link, /unlink and /checkaccount, and moderation from Discord. */
class LinkingTest extends WithStandIns {
    @Test
    void linkByCodeInTheAccountLinkChannel() {
        mc.type("join Steve");
        String code = mc.linkCode("Steve");
        // A code that is sure to differ but keeps its four-digit form: it adds one modulo 10000
        // and pads with zeros, so "0420" gives "0421" and "9999" gives "0000".
        String wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
        mc.type("discord bob #account-link " + wrong).await("[Discord #account-link] zxSrv: ❌ Invalid linking code.");
        mc.type("discord bob #account-link " + code).await("[Discord #account-link] zxSrv: ✅ Your Discord account has been linked to Minecraft player **Steve**");
        mc.await("[to Steve] Your account has been linked to Discord user bob");
        mc.type("zxsrv status").await("Linked accounts: 1");
        // A used code is consumed, so none stays active after linking.
        mc.await("Active link codes: 0");
        mc.type("as Steve /link").await("[to Steve] ❌ Your account is already linked.");
        mc.type("as Steve /unlink").await("[to Steve] You have been unlinked from Discord.");
        mc.type("zxsrv status").await("Linked accounts: 0");
    }

    @Test
    void slashCommandsCheckLinkAndUnlink() {
        mc.type("join Steve");
        mc.link("Steve", "bob");
        mc.type("discord bob /checkaccount player=Steve").await("reply: **Account Check**\nMinecraft: Steve\nDiscord: <@900000000000000003>\nLinked: Yes");
        mc.type("discord bob /checkaccount player=Nobody").await("Minecraft: Nobody\nDiscord: None\nLinked: No");
        // bob is already linked to Steve here, so /link from Discord refuses.
        mc.type("discord bob /link").await("[Discord /link by bob] reply (ephemeral): Your Discord is already linked to a Minecraft account.");
        mc.type("discord bob /unlink").await("[Discord /unlink by bob] reply (ephemeral): Your Discord account has been unlinked from Minecraft.");
        mc.await("[to Steve] Your account has been unlinked from Discord.");
        mc.type("discord bob /unlink").await("[Discord /unlink by bob] reply (ephemeral): Your Discord is not linked to any Minecraft account.");
        // Once bob is unlinked, /link on the Discord side points to the in-game command and
        // mentions a channel.
        mc.type("discord bob /link").await("reply (ephemeral): Please use `/link` inside Minecraft", "<#900000000000000023>");
    }

    @Test
    void moderationCommandsForAdminsOnly() {
        // One ban shows in four places: the server log, the kick of the online Steve, the slash
        // reply and the moderation channel.
        mc.type("join Steve").type("discord alice /mcban player=Steve reason=griefing").await("INFO]: Banned Steve: griefing");
        mc.await("[to Steve] Kicked: You are banned from this server: griefing");
        mc.await("[Discord /mcban by alice] reply: ✅ Ban command executed for `Steve`.");
        mc.await("[Discord #moderation] zxSrv: 🔨 **alice", "banned `Steve` for: griefing");
        // While banned, a new join is refused.
        mc.type("join Steve").await("Steve may not join: banned: griefing");
        mc.type("discord alice /mcunban player=Steve").await("INFO]: Unbanned Steve");
        mc.type("join Steve").await("INFO]: Steve joined the game");
        mc.type("discord alice /mckick player=Steve").await("INFO]: Kicked Steve: Kicked by admin");
        mc.await("[Discord #moderation] zxSrv: 👢 **alice", "kicked `Steve` for: Kicked by admin");
        // bob is not an admin, so the refusal comes as an ephemeral reply.
        mc.type("discord bob /mcban player=Steve reason=x").await("[Discord /mcban by bob] reply (ephemeral): ❌ You do not have permission to use this command.");
    }
}
