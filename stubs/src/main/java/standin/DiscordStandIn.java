// Stand-in for Discord: one guild behind the REST API (HTTPS on 127.0.0.1:443) and the gateway (WSS on 127.0.0.2:443)
// that an unmodified JDA 5 reaches through the JVM flags of the README. What the bot does is printed to standard output,
// never through java.util.logging, and console lines stand for what the guild's users do.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

/**
 * Imitates one Discord guild for JDA, with REST over HTTPS and the gateway over WSS, printing what
 * the bot sends and turning console lines into gateway events; unlike Discord, it checks no bot
 * token, sends no rate-limit headers and answers only the routes it matches.
 */
public final class DiscordStandIn {
    public static final String GUILD = "900000000000000000", BOT = "900000000000000001";
    public static final Map<String, String> USERS = Map.of("zxSrv", BOT, "alice", "900000000000000002", "bob", "900000000000000003");
    public static final Map<String, String> ROLES = Map.of("Admin", "900000000000000010", "VIP", "900000000000000011", "zxSrv", "900000000000000012");
    public static final Map<String, String> CHANNELS = new LinkedHashMap<>();
    private static final Pattern MESSAGES = Pattern.compile("POST /channels/(\\d+)/messages");
    private static final Pattern REACTION = Pattern.compile("PUT /channels/(\\d+)/messages/\\d+/reactions/(.+)/@me");
    private static final Pattern MEMBER_ROLE = Pattern.compile("(PUT|DELETE) /guilds/\\d+/members/(\\d+)/roles/(\\d+)");
    private static final Pattern CALLBACK = Pattern.compile("POST /interactions/(\\d+)/[^/]+/callback");
    private static DiscordStandIn instance;

    static {
        String[] names = {"chat", "console", "join-leave", "account-link", "moderation", "user-stats", "general"};
        for (int i = 0; i < names.length; i++) CHANNELS.put(names[i], "9000000000000000" + (20 + i));
    }

    private final Map<String, Set<String>> memberRoles = new ConcurrentHashMap<>();
    private final Map<String, String> commands = new ConcurrentHashMap<>();
    private final Map<String, String> interactions = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(910000000000000000L);
    private final AtomicLong sequence = new AtomicLong();
    private final WebSocketServer gateway;

    private DiscordStandIn() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);

        HttpsServer rest = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        rest.setHttpsConfigurator(new HttpsConfigurator(ssl));
        rest.createContext("/", this::onRest);
        rest.setExecutor(Executors.newCachedThreadPool());
        rest.start();

        gateway = new WebSocketServer(new InetSocketAddress("127.0.0.2", 443)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) { conn.send("{\"op\":10,\"d\":{\"heartbeat_interval\":41250}}"); }

            @Override
            public void onMessage(WebSocket conn, String message) { onGateway(conn, JsonParser.parseString(message).getAsJsonObject()); }

            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { StandInServer.print("[Discord] bot disconnected"); }
            @Override public void onError(WebSocket conn, Exception e) { StandInServer.print("[Discord] gateway error: " + e); }
            @Override public void onStart() {}
        };
        gateway.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        gateway.setReuseAddr(true);
        gateway.start();
    }

    /** Starts the stand-in once for this JVM; each start finds the guild's members with their first roles. */
    public static synchronized DiscordStandIn start() throws Exception {
        if (instance == null) instance = new DiscordStandIn();
        instance.memberRoles.put(BOT, new LinkedHashSet<>(List.of(ROLES.get("zxSrv"))));
        instance.memberRoles.put(USERS.get("alice"), new LinkedHashSet<>(List.of(ROLES.get("Admin"))));
        instance.memberRoles.put(USERS.get("bob"), new LinkedHashSet<>());
        return instance;
    }

    private static JsonObject json(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v instanceof JsonElement e) o.add((String) pairs[i], e);
            else if (v instanceof Number n) o.addProperty((String) pairs[i], n);
            else if (v instanceof Boolean b) o.addProperty((String) pairs[i], b);
            else o.addProperty((String) pairs[i], String.valueOf(v));
        }
        return o;
    }

    private static JsonArray array(Iterable<?> items) {
        JsonArray a = new JsonArray();
        for (Object item : items) {
            if (item instanceof JsonElement e) a.add(e); else a.add(String.valueOf(item));
        }
        return a;
    }

    private static String nameOf(Map<String, String> map, String id) {
        return map.entrySet().stream().filter(e -> e.getValue().equals(id)).map(Map.Entry::getKey).findFirst().orElse(id);
    }

    private JsonObject user(String id) { return json("id", id, "username", nameOf(USERS, id), "discriminator", "0000", "bot", id.equals(BOT)); }

    private JsonObject member(String id) { return json("user", user(id), "roles", array(memberRoles.get(id))); }

    private void dispatch(WebSocket conn, String type, JsonObject data) {
        String frame = json("op", 0, "t", type, "s", sequence.incrementAndGet(), "d", data).toString();
        if (conn != null) conn.send(frame); else gateway.getConnections().stream().filter(WebSocket::isOpen).forEach(c -> c.send(frame));
    }

    private void onGateway(WebSocket conn, JsonObject frame) {
        switch (frame.get("op").getAsInt()) {
            case 1 -> conn.send("{\"op\":11}");
            // Identify is accepted whatever token it carries, unlike Discord, which closes the
            // gateway with an authentication error when the token is bad.
            case 2 -> {
                dispatch(conn, "READY", json("v", 10, "user", user(BOT), "session_id", "stand-in",
                        "guilds", array(List.of(json("id", GUILD, "unavailable", true))), "private_channels", new JsonArray()));
                JsonArray roles = array(List.of(json("id", GUILD, "name", "@everyone", "permissions", "0", "position", 0, "color", 0)));
                String[] order = {"VIP", "Admin", "zxSrv"};
                for (int i = 0; i < order.length; i++) {
                    roles.add(json("id", ROLES.get(order[i]), "name", order[i], "permissions", order[i].equals("zxSrv") ? "8" : "0", "position", i + 1, "color", 0));
                }
                List<JsonObject> channels = new ArrayList<>();
                CHANNELS.forEach((name, id) -> channels.add(json("id", id, "type", 0, "name", name, "position", channels.size(), "permission_overwrites", new JsonArray())));
                List<JsonObject> members = new ArrayList<>();
                memberRoles.keySet().forEach(id -> members.add(member(id)));
                dispatch(conn, "GUILD_CREATE", json("id", GUILD, "name", "zxSrv guild", "member_count", members.size(), "afk_timeout", 300,
                        "roles", roles, "channels", array(channels), "members", array(members), "threads", new JsonArray(), "emojis", new JsonArray(),
                        "voice_states", new JsonArray(), "guild_scheduled_events", new JsonArray()));
            }
            case 3 -> {
                JsonArray activities = frame.getAsJsonObject("d").getAsJsonArray("activities");
                if (activities != null && !activities.isEmpty()) {
                    JsonObject a = activities.get(0).getAsJsonObject();
                    String[] types = {"playing", "streaming", "listening", "watching", "custom", "competing"};
                    StandInServer.print("[Discord] status set: " + types[a.get("type").getAsInt()] + " " + a.get("name").getAsString());
                }
            }
            // Resume (op 6) and every other opcode get no answer here, whereas Discord answers a
            // resume with the missed events and RESUMED, or with an invalid-session op 9.
            default -> { }
        }
    }

    private void onRest(HttpExchange exchange) throws IOException {
        // No Authorization header is read, so any token or none is accepted; Discord answers 401
        // Unauthorized without a valid one.
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().replaceFirst("^/api/v\\d+", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m;
        String answer = null;
        if (route.equals("GET /users/@me")) {
            answer = user(BOT).toString();
        } else if (route.matches("PUT /applications/\\d+/guilds/\\d+/commands")) {
            JsonArray list = JsonParser.parseString(body).getAsJsonArray();
            List<String> names = new ArrayList<>();
            for (JsonElement e : list) {
                String id = String.valueOf(ids.incrementAndGet());
                e.getAsJsonObject().addProperty("id", id);
                commands.put(e.getAsJsonObject().get("name").getAsString(), id);
                names.add("/" + e.getAsJsonObject().get("name").getAsString());
            }
            StandInServer.print("[Discord] slash commands registered: " + String.join(", ", names));
            answer = list.toString();
        } else if ((m = MESSAGES.matcher(route)).matches()) {
            JsonObject message = JsonParser.parseString(body).getAsJsonObject();
            StandInServer.print("[Discord #" + nameOf(CHANNELS, m.group(1)) + "] zxSrv: " + describe(message));
            JsonArray embeds = message.has("embeds") ? message.getAsJsonArray("embeds") : new JsonArray();
            embeds.forEach(e -> e.getAsJsonObject().addProperty("type", "rich"));
            message.add("embeds", embeds);
            message.addProperty("id", String.valueOf(ids.incrementAndGet()));
            message.addProperty("type", 0);
            message.addProperty("channel_id", m.group(1));
            message.add("author", user(BOT));
            message.add("mentions", new JsonArray());
            message.add("mention_roles", new JsonArray());
            answer = message.toString();
        } else if ((m = REACTION.matcher(route)).matches()) {
            // Reactions to any message id are accepted with 204 here, where Discord answers 404
            // for an unknown message.
            StandInServer.print("[Discord #" + nameOf(CHANNELS, m.group(1)) + "] zxSrv reacted " + m.group(2));
        } else if ((m = MEMBER_ROLE.matcher(route)).matches()) {
            // An unknown member or role is only printed and still gets 204 here; Discord answers
            // 404 Unknown Member or Unknown Role.
            changeRole(m.group(2), m.group(3), m.group(1).equals("PUT"));
        } else if ((m = CALLBACK.matcher(route)).matches()) {
            JsonObject data = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data");
            boolean ephemeral = data.has("flags") && (data.get("flags").getAsInt() & 64) != 0;
            // Any interaction id is accepted at any delay, while Discord rejects a callback for an
            // unknown interaction or one not answered within three seconds.
            StandInServer.print("[Discord " + interactions.get(m.group(1)) + "] reply" + (ephemeral ? " (ephemeral)" : "") + ": " + describe(data));
        } else {
            StandInServer.print("[Discord] no such route: " + route);
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Responses carry no X-RateLimit headers and never a 429, unlike Discord.
        if (answer == null) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private static String describe(JsonObject message) {
        List<String> parts = new ArrayList<>();
        if (message.has("content") && !message.get("content").getAsString().isEmpty()) parts.add(message.get("content").getAsString());
        if (message.has("embeds")) {
            for (JsonElement e : message.getAsJsonArray("embeds")) {
                JsonObject embed = e.getAsJsonObject();
                StringBuilder text = new StringBuilder("[embed");
                if (embed.has("title")) text.append(" \"").append(embed.get("title").getAsString()).append('"');
                if (embed.has("description")) text.append(": ").append(embed.get("description").getAsString());
                if (embed.has("fields")) {
                    for (JsonElement f : embed.getAsJsonArray("fields")) {
                        text.append(" | ").append(f.getAsJsonObject().get("name").getAsString()).append(": ").append(f.getAsJsonObject().get("value").getAsString());
                    }
                }
                if (embed.has("footer")) text.append(" | footer: ").append(embed.getAsJsonObject("footer").get("text").getAsString());
                if (embed.has("color")) text.append(String.format(" | colour #%06x", embed.get("color").getAsInt() & 0xffffff));
                parts.add(text.append(']').toString());
            }
        }
        return String.join(" ", parts);
    }

    private void changeRole(String userId, String roleId, boolean add) {
        Set<String> roles = memberRoles.get(userId);
        if (roles == null || !ROLES.containsValue(roleId)) {
            StandInServer.print("[Discord] no such member or role");
            return;
        }
        if (add ? !roles.add(roleId) : !roles.remove(roleId)) return;
        StandInServer.print("[Discord] " + nameOf(USERS, userId) + ": role " + nameOf(ROLES, roleId) + (add ? " added" : " removed"));
        dispatch(null, "GUILD_MEMBER_UPDATE", json("guild_id", GUILD, "user", user(userId), "roles", array(roles)));
    }

    /** A console line of what a guild user does: USER #CHANNEL TEXT, USER /COMMAND [OPTION=VALUE ...], role add|remove USER ROLE. */
    public void type(String line) {
        String[] w = line.split(" +", 3);
        String[] role = line.split(" +");
        String userId = w.length > 1 ? USERS.get(w[0]) : null;
        if (role[0].equals("role") && role.length == 4 && (role[1].equals("add") || role[1].equals("remove"))) {
            changeRole(String.valueOf(USERS.get(role[2])), String.valueOf(ROLES.get(role[3])), role[1].equals("add"));
        } else if (userId != null && w[1].startsWith("#") && w.length == 3 && CHANNELS.containsKey(w[1].substring(1))) {
            StandInServer.print("[Discord " + w[1] + "] " + w[0] + ": " + w[2]);
            dispatch(null, "MESSAGE_CREATE", json("id", ids.incrementAndGet(), "type", 0, "channel_id", CHANNELS.get(w[1].substring(1)),
                    "guild_id", GUILD, "author", user(userId), "member", json("roles", array(memberRoles.get(userId))), "content", w[2],
                    "mentions", new JsonArray(), "mention_roles", new JsonArray()));
        } else if (userId != null && w[1].startsWith("/") && commands.containsKey(w[1].substring(1))) {
            JsonArray options = new JsonArray();
            for (String option : w.length == 3 ? w[2].split(" +") : new String[0]) {
                String[] kv = option.split("=", 2);
                // Every option is sent as type 3 (string) whatever type the command registered,
                // unlike Discord, which sends each option with its registered type and a typed
                // value.
                options.add(json("name", kv[0], "type", 3, "value", kv.length > 1 ? kv[1] : ""));
            }
            String id = String.valueOf(ids.incrementAndGet());
            interactions.put(id, w[1] + " by " + w[0]);
            String channel = CHANNELS.get("general");
            dispatch(null, "INTERACTION_CREATE", json("id", id, "type", 2, "token", "token" + id, "application_id", BOT, "channel_id", channel,
                    "channel", json("id", channel, "type", 0), "guild", json("id", GUILD), "guild_id", GUILD, "member", member(userId),
                    "data", json("id", commands.get(w[1].substring(1)), "name", w[1].substring(1), "type", 1, "options", options),
                    "context", 0, "authorizing_integration_owners", json("0", GUILD), "version", 1));
        } else {
            StandInServer.print("Usage: discord <user> #<channel> <text> | discord <user> /<registered command> [option=value ...]"
                    + " | discord role add|remove <user> <role>; users " + USERS.keySet() + ", channels " + CHANNELS.keySet() + ", roles " + ROLES.keySet());
        }
    }
}
