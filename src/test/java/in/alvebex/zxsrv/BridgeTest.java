package in.alvebex.zxsrv;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

/** The bot against the stand-in Discord: status, chat both ways, join/leave, the console channel, custom commands. */
class BridgeTest extends WithStandIns {
    /**
     * Same name and signature as WithStandIns.stop, so this method hides that one and does the
     * stopping itself. It takes a mark first, so that the await finds the disconnect line printed
     * by this stop and not an earlier one.
     */
    @AfterAll
    static void stop() {
        int mark = StandInServer.mark();
        mc.stop();
        StandInServer.await(mark, "[Discord] bot disconnected");
    }

    @Test
    void botRegistersCommandsAndSetsStatusAtStartAndOnReload() throws Exception {
        // Searching from mc.started instead of the last typed line finds the startup output
        // whatever order the tests run in.
        StandInServer.await(mc.started, "[Discord] slash commands registered: /changepassword, /adminpassword, /user, /mcban");
        StandInServer.await(mc.started, "[Discord] status set: watching the stand-in server");
        // Only the file changes here; the new text takes effect at the reload typed next.
        Harness.config(root, "bot-status.text", "a reload");
        mc.type("zxsrv reload").await("[Discord] status set: watching a reload");
    }

    @Test
    void joinAndLeaveAsEmbedsOrText() throws Exception {
        mc.type("join Alex").await("[Discord #join-leave] zxSrv: [embed \"Player Joined\": Alex joined the server | colour #00ff00]");
        mc.await("[Discord #console] zxSrv: 🟢 **Alex joined the server**");
        mc.type("quit Alex").await("[Discord #join-leave] zxSrv: [embed \"Player Left\": Alex left the server | colour #ff0000]");
        mc.await("[Discord #console] zxSrv: 🔴 **Alex left the server**");
        Harness.config(root, "join-leave.embed", false);
        // Each type moves the await mark, so in a chain the await looks only at output from the
        // last typed line, here "join Alex", onward.
        mc.type("zxsrv reload").type("join Alex").await("[Discord #join-leave] zxSrv: 🟢 **Alex joined the server**");
        Harness.config(root, "join-leave.embed", true);
        // Restores the embed default and reloads so later tests see it; the await waits only for
        // the reload.
        mc.type("quit Alex").type("zxsrv reload").await("Configuration reloaded.");
    }

    @Test
    void chatToDiscordPlainOrEmbed() throws Exception {
        mc.type("join Steve").type("chat Steve hello").await("[Discord #chat] zxSrv: **[MC] Steve » hello**");
        Harness.config(root, "chat.embed.enabled", true);
        mc.type("zxsrv reload").type("chat Steve again").await("[Discord #chat] zxSrv: [embed \"Minecraft Chat\": **[MC] Steve » again** | footer: zxSrv");
        Harness.config(root, "chat.embed.enabled", false);
        mc.type("zxsrv reload").await("Configuration reloaded.");
    }

    @Test
    void discordChatIsBroadcast() {
        mc.type("join Steve").type("discord bob #chat hi all").await("[to Steve] [Discord] bob » hi all");
        mc.await("INFO]: [Discord] bob » hi all");
    }

    @Test
    void logLinesAndCommandsAreMirroredToTheConsoleChannel() {
        // One mark for several typed lines, since each type moves mc's own mark past the earlier
        // output.
        int mark = StandInServer.mark();
        mc.type("join Steve").type("join Ann").type("zxsrv status").type("as Steve /zxsrv status");
        StandInServer.await(mark, "[Discord #console] zxSrv: `Steve` executed: `/zxsrv status`");
        StandInServer.await(mark, "[Discord #console] zxSrv: Console executed: `zxsrv status`");
        StandInServer.await(mark, "[Discord #console] zxSrv: ```", "zxSrv is running.", "Linked accounts:");
        // The player's "joined the game" log line is held back by console.filters, so no
        // console-channel line may carry it.
        assertFalse(StandInServer.since(mark).stream().anyMatch(l -> l.startsWith("[Discord #console]") && l.contains("joined the game")),
                "console.filters keeps the filtered line out");
        int many = StandInServer.mark();
        for (int i = 0; i < 40; i++) mc.type("zxsrv status");
        // A bare zxsrv typed last gives a later console-channel line to wait for before counting
        // the forty status outputs.
        mc.type("zxsrv").await("[Discord #console] zxSrv: ```", "Usage: /zxsrv reload|status");
        // Splitting with limit -1 keeps empty ends, so parts minus one counts occurrences: "xAyA"
        // split on "A" gives "x", "y" and "", 3 parts, 2 occurrences.
        assertTrue(StandInServer.since(many).stream().filter(l -> l.startsWith("[Discord #console] zxSrv: ```"))
                .mapToInt(l -> l.split("zxSrv is running.", -1).length - 1).sum() >= 40, "over 2000 characters go as several messages");
    }

    @Test
    void consoleChannelRunsCommandsForAdminsOnly() {
        mc.type("discord alice #console zxsrv status").await("[Discord #console] zxSrv reacted ✅");
        mc.await("INFO]: zxSrv is running.");
        mc.type("discord bob #console zxsrv status").await("[Discord #console] zxSrv: ❌ You do not have permission to execute commands.");
    }

    @Test
    void customCommandsAnswerAsTextOrEmbed() {
        // Custom commands fill the asking user's name into the reply.
        mc.type("discord bob #general !ip").await("[Discord #general] zxSrv: Hi bob, the server is at play.example.net");
        mc.type("discord bob #general !rules please").await("[Discord #general] zxSrv: [embed \"Rules\": Be kind, bob. | footer: zxSrv | colour #ff9900]");
    }
}
