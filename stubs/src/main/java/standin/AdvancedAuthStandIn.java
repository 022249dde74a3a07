// Stand-in for the AdvancedAuth web API: on loopback at the stand-in config's advancedauth.api-url, it changes the stored
// password of the named user when x-api-key matches the stand-in config's api-key (200), and answers 401 otherwise.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.configuration.file.FileConfiguration;

public final class AdvancedAuthStandIn {
    private static final Map<String, String> passwords = new ConcurrentHashMap<>();
    private static HttpServer server;

    private AdvancedAuthStandIn() {}

    public static String password(String username) { return passwords.get(username.toLowerCase(Locale.ROOT)); }

    /** Starts the stand-in once for this JVM. */
    public static synchronized void start(File standInConfig) throws IOException {
        if (server != null) return;
        FileConfiguration config = new FileConfiguration(standInConfig);
        URI url = URI.create(config.getString("advancedauth.api-url"));
        String key = config.getString("advancedauth.api-key");
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            int status = 401;
            if (key.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
                JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                String username = body.get("username").getAsString();
                passwords.put(username.toLowerCase(Locale.ROOT), body.get("newPassword").getAsString());
                StandInServer.print("[AdvancedAuth] password of " + username + " changed");
                status = 200;
            } else {
                StandInServer.print("[AdvancedAuth] refused: wrong api key");
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }
}
