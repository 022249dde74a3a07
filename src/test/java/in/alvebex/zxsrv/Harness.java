package in.alvebex.zxsrv;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import standin.StandInServer;

/** The stand-in server with zxSrv loaded from target/classes by its plugin.yml, driven by console lines as a user would. */
final class Harness {
    final StandInServer server;
    /** Where the start's first line was printed. */
    final int started;
    /**
     * The mark of the last type(); await() looks only at lines printed since then. It starts at
     * started, so an await before any type() sees the start.
     */
    private int mark;

    private Harness(StandInServer server, int started) {
        this.server = server;
        this.started = started;
        this.mark = started;
    }

    /** With the stand-ins of the start (Discord, AdvancedAuth, and LuckPerms and PlaceholderAPI where asked) when standIns is set. */
    static Harness start(Path root, boolean standIns, boolean luckPerms, boolean placeholderApi) throws Exception {
        StandInServer server = standIns ? StandInServer.withStandIns(root.toFile(), luckPerms, placeholderApi) : new StandInServer(root.toFile());
        // Taken before loading, so the enabled line and everything else the start prints lie after
        // it.
        int before = StandInServer.mark();
        server.loadPlugin(new File("target/classes"));
        server.enablePlugins();
        StandInServer.await(before, "zxSrv enabled.");
        return new Harness(server, before);
    }

    static Harness start(Path root) throws Exception {
        return start(root, true, true, true);
    }

    /** Types a console line; await() then looks at what was printed from here on. */
    Harness type(String line) {
        // Set before typing, so this line's own output is included. In a chain of type() calls,
        // only the last line's output is awaited.
        mark = StandInServer.mark();
        server.type(line);
        return this;
    }

    String await(String... texts) {
        return StandInServer.await(mark, texts);
    }

    /** Sets one key of the plug-in's config.yml in ROOT; `zxsrv reload` or a new start reads it. */
    @SuppressWarnings("unchecked")
    static void config(Path root, String path, Object value) throws IOException {
        // The whole file is read and written back, so other keys stay. Comments in it are lost,
        // since SnakeYAML does not keep them.
        Path file = root.resolve("plugins/zxSrv/config.yml");
        Map<String, Object> map;
        try (Reader in = Files.newBufferedReader(file)) {
            map = new Yaml().load(in);
        }
        String[] keys = path.split("\\.");
        Map<String, Object> node = map;
        // Missing sections on the path are created: "a.b.c" sets c under a, then b. A non-map
        // value on the path throws ClassCastException.
        for (int i = 0; i < keys.length - 1; i++) node = (Map<String, Object>) node.computeIfAbsent(keys[i], k -> new LinkedHashMap<>());
        node.put(keys[keys.length - 1], value);
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer out = Files.newBufferedWriter(file)) {
            new Yaml(options).dump(map, out);
        }
    }

    String linkCode(String player) {
        // The code is the digits after "linking code is" in the player's message; ServerTest
        // expects four of them.
        Matcher m = Pattern.compile("linking code is (\\d+)").matcher(type("as " + player + " /link").await("[to " + player + "] Your linking code is"));
        m.find();
        return m.group(1);
    }

    /** Links the player, who is online, to the Discord user by code, as they would. */
    void link(String player, String discordUser) {
        // This returns only once the player has been told, so callers go on with the account
        // linked.
        type("discord " + discordUser + " #account-link " + linkCode(player)).await("[to " + player + "] Your account has been linked");
    }

    void stop() {
        server.stop();
    }
}
