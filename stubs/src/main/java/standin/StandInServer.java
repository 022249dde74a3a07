// Stand-in for a Minecraft server: loads the plug-in jars of plugins/ by their plugin.yml, runs their events, commands
// and tasks, and reads a console whose lines do what players, Discord users and the server's operator would.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer implements Server, PluginManager, ServicesManager, ConsoleCommandSender {
    private static final List<String> output = new ArrayList<>();

    private record Registration(Plugin plugin, Listener listener, Method method, int priority) {}

    private final File root;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, Player> online = new ConcurrentHashMap<>();
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final Map<String, String> bans = new ConcurrentHashMap<>();
    private final StandInScheduler scheduler = new StandInScheduler();
    private Consumer<String> discord = line -> print("Discord is not running.");
    private volatile boolean running = true;

    public StandInServer(File root) {
        this.root = root;
        Logger log = Logger.getLogger("");
        for (Handler h : log.getHandlers()) log.removeHandler(h);
        log.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                String time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
                print("[" + time + " " + record.getLevel() + "]: " + formatter.formatMessage(record));
                if (record.getThrown() != null) record.getThrown().printStackTrace(System.out);
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        Bukkit.setServer(this);
    }

    /** Prints a console line, colour codes stripped; tests read it back with {@link #await}. */
    public static void print(String line) {
        String text = ChatColor.stripColor(line);
        synchronized (output) {
            System.out.println(text);
            output.add(text);
            output.notifyAll();
        }
    }

    /** Where the next printed line will stand. */
    public static int mark() {
        synchronized (output) {
            return output.size();
        }
    }

    /** The lines printed since the mark. */
    public static List<String> since(int mark) {
        synchronized (output) {
            return new ArrayList<>(output.subList(mark, output.size()));
        }
    }

    /** Waits up to ten seconds for a line printed since the mark that contains every text given, and returns it. */
    public static String await(int mark, String... texts) {
        long end = System.currentTimeMillis() + 10_000;
        synchronized (output) {
            while (true) {
                for (int i = mark; i < output.size(); i++) {
                    String line = output.get(i);
                    if (Arrays.stream(texts).allMatch(line::contains)) return line;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new AssertionError("Not printed: " + String.join(" ... ", texts));
                try {
                    output.wait(left);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    public void setDiscord(Consumer<String> discord) { this.discord = discord; }

    /**
     * A later provider for the same service replaces the earlier one; Bukkit keeps all providers
     * and returns the one with the highest priority.
     */
    public <T> void register(Class<T> service, T provider) { services.put(service, provider); }

    public void addPlugin(JavaPlugin plugin, PluginDescriptionFile description, URLClassLoader loader) {
        plugin.init(this, description, new File(root, "plugins/" + description.getName()), loader);
        plugins.put(description.getName(), plugin);
    }

    /** Registers a stand-in plug-in, described by the plugin.yml text given. */
    public void addStandIn(JavaPlugin plugin, String pluginYml) {
        addPlugin(plugin, new PluginDescriptionFile(new ByteArrayInputStream(pluginYml.getBytes(StandardCharsets.UTF_8))), null);
    }

    /**
     * A server in ROOT with the stand-ins of the start up first: Discord, AdvancedAuth, and the LuckPerms and PlaceholderAPI
     * plug-ins where asked for; ROOT/plugins/zxSrv/config.yml is seeded from the stand-in config if absent.
     */
    public static StandInServer withStandIns(File root, boolean luckPerms, boolean placeholderApi) throws Exception {
        File standInConfig = new File("stubs/zxsrv-config.yml");
        File config = new File(root, "plugins/zxSrv/config.yml");
        if (!config.exists()) {
            config.getParentFile().mkdirs();
            Files.copy(standInConfig.toPath(), config.toPath());
        }
        DiscordStandIn discord = DiscordStandIn.start();
        AdvancedAuthStandIn.start(standInConfig);
        StandInServer server = new StandInServer(root);
        server.setDiscord(discord::type);
        if (luckPerms) server.addStandIn(new LuckPermsStandIn(), "name: LuckPerms\nversion: 5.4\nmain: standin.LuckPermsStandIn\ncommands: {lp: {}}");
        if (placeholderApi) server.addStandIn(new JavaPlugin() { }, "name: PlaceholderAPI\nversion: 2.11\nmain: me.clip.placeholderapi.PlaceholderAPI");
        return server;
    }

    public void loadPlugin(File jarOrFolder) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jarOrFolder.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        addPlugin((JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance(), description, loader);
    }

    public void enablePlugins() {
        // Plugins are enabled in the order they were added, with none of Bukkit's ordering by
        // depend and softdepend.
        scheduler.callSync(() -> plugins.values().forEach(plugin -> {
            sendMessage("[" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                plugin.setEnabled(true);
            } catch (Throwable t) {
                Logger.getLogger("").log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
                disable(plugin);
            }
        }));
    }

    private void disable(JavaPlugin plugin) {
        try {
            plugin.setEnabled(false);
        } catch (Throwable t) {
            Logger.getLogger("").log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        // Services stay registered after a disable; Bukkit unregisters a disabled plugin's
        // services.
        handlers.removeIf(r -> r.plugin == plugin);
        scheduler.cancelTasks(plugin);
    }

    public void stop() {
        if (!running) return;
        running = false;
        sendMessage("Stopping the server");
        scheduler.callSync(() -> {
            List<JavaPlugin> list = new ArrayList<>(plugins.values());
            for (int i = list.size() - 1; i >= 0; i--) disable(list.get(i));
        });
        scheduler.shutdown();
    }

    public boolean isRunning() { return running; }

    /** Runs one console line on the main thread, as typed. */
    public void type(String line) {
        String[] w = line.trim().split(" +", 3);
        if (w[0].isEmpty()) return;
        scheduler.callSync(() -> {
            try {
                switch (w[0]) {
                    case "join" -> join(w[1]);
                    case "quit" -> leave(w[1], null);
                    case "chat" -> chat(w[1], w[2]);
                    case "as" -> playerCommand(w[1], w[2]);
                    case "discord" -> discord.accept(line.trim().substring(7).trim());
                    default -> {
                        // Cancelling or changing this ServerCommandEvent has no effect here,
                        // unlike in Bukkit.
                        callEvent(new ServerCommandEvent(this, line.trim()));
                        dispatchCommand(this, line.trim());
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                sendMessage("Usage: join|quit <player>, chat <player> <text>, as <player> /<command>, discord ..., or a command");
            }
        });
    }

    private void join(String name) {
        String reason = bans.get(name.toLowerCase(Locale.ROOT));
        if (reason != null) {
            sendMessage(name + " may not join: banned: " + reason);
        } else if (getPlayerExact(name) == null) {
            Player player = new StandInPlayer(name);
            online.put(name.toLowerCase(Locale.ROOT), player);
            names.put(player.getUniqueId(), name);
            callEvent(new PlayerJoinEvent(player));
            // This fixed line ignores the event; in Bukkit a PlayerJoinEvent listener can change
            // or clear the join message.
            broadcastMessage(ChatColor.YELLOW + name + " joined the game");
        }
    }

    private void leave(String name, String kickReason) {
        Player player = online.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            sendMessage("No player " + name + " is online.");
            return;
        }
        // A kick fires only PlayerQuitEvent; Bukkit fires a cancellable PlayerKickEvent first.
        if (kickReason != null) player.sendMessage("Kicked: " + kickReason);
        callEvent(new PlayerQuitEvent(player));
        online.remove(name.toLowerCase(Locale.ROOT));
        // As with joins, listeners cannot change this quit line, as they can in Bukkit.
        broadcastMessage(ChatColor.YELLOW + name + " left the game");
    }

    private void chat(String name, String text) {
        Player player = getPlayerExact(name);
        if (player == null) {
            sendMessage("No player " + name + " is online.");
            return;
        }
        // The event is fired on the main thread, and the original text is broadcast; in Bukkit
        // this event runs off the main thread, and listeners may change its message, format and
        // recipients.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        callEvent(event);
        if (!event.isCancelled()) broadcastMessage("<" + name + "> " + text);
    }

    private void playerCommand(String name, String command) {
        Player player = getPlayerExact(name);
        if (player == null) {
            sendMessage("No player " + name + " is online.");
            return;
        }
        // Cancelling or rewriting the command in this event has no effect here; Bukkit would skip
        // the command or dispatch the changed one.
        callEvent(new PlayerCommandPreprocessEvent(player, command));
        dispatchCommand(player, command.startsWith("/") ? command.substring(1) : command);
    }

    private void callEvent(Event event) {
        for (Registration r : handlers) {
            // Handlers run even on a cancelled event; Bukkit skips those marked ignoreCancelled.
            if (!r.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                r.method.invoke(r.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                Logger.getLogger("").log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + r.plugin.getName(), cause);
            }
        }
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        for (JavaPlugin plugin : plugins.values()) {
            // A disabled plugin's command falls through to the unknown-command reply; Bukkit's
            // PluginCommand reports the plugin as disabled.
            PluginCommand command = plugin.isEnabled() ? plugin.getCommand(label) : null;
            if (command != null) return command.execute(sender, label, args);
        }
        // Only ban, pardon, kick and stop are built in; other vanilla commands are unknown here.
        boolean builtIn = List.of("ban", "pardon", "kick", "stop").contains(label);
        if (!builtIn || !sender.hasPermission("minecraft.command." + label)) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (label.equals("stop")) {
            stop();
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage("Usage: /" + label + " <player>" + (label.equals("pardon") ? "" : " [reason]"));
            return true;
        }
        String name = args[0];
        String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length))
                : label.equals("ban") ? "Banned by an operator." : "Kicked by an operator.";
        if (label.equals("pardon")) {
            bans.remove(name.toLowerCase(Locale.ROOT));
            sender.sendMessage("Unbanned " + name);
        } else if (label.equals("ban")) {
            bans.put(name.toLowerCase(Locale.ROOT), reason);
            if (getPlayerExact(name) != null) leave(name, "You are banned from this server: " + reason);
            sender.sendMessage("Banned " + name + ": " + reason);
        } else if (getPlayerExact(name) == null) {
            sender.sendMessage("No player " + name + " is online.");
        } else {
            leave(name, reason);
            sender.sendMessage("Kicked " + name + ": " + reason);
        }
        return true;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are found; Bukkit also picks up public
        // handlers inherited from superclasses.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1) continue;
            method.setAccessible(true);
            handlers.add(new Registration(plugin, listener, method, handler.priority().ordinal()));
        }
        handlers.sort(Comparator.comparingInt(Registration::priority));
    }

    @Override
    public Plugin getPlugin(String name) { return plugins.get(name); }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        Object provider = services.get(service);
        return provider == null ? null : new RegisteredServiceProvider<>(service.cast(provider));
    }

    @Override public PluginManager getPluginManager() { return this; }
    @Override public ServicesManager getServicesManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ConsoleCommandSender getConsoleSender() { return this; }

    @Override
    public Player getPlayer(UUID id) {
        return online.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) { return online.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : new StandInPlayer(names.get(id), id);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        return player != null ? player : new StandInPlayer(name);
    }

    @Override
    public int broadcastMessage(String message) {
        sendMessage(message);
        online.values().forEach(p -> p.sendMessage(message));
        return online.size();
    }

    @Override public void sendMessage(String message) { Logger.getLogger("Minecraft").info(ChatColor.stripColor(message)); }
    @Override public boolean hasPermission(String name) { return true; }

    private static final class StandInPlayer implements Player {
        private final String name;
        private final UUID id;

        StandInPlayer(String name) {
            this(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        }

        StandInPlayer(String name, UUID id) {
            this.name = name;
            this.id = id;
        }

        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return id; }
        @Override public void sendMessage(String message) { print("[to " + name + "] " + message); }
        /**
         * Every permission check fails for a player here, where Bukkit grants permissions to ops
         * and by permission defaults.
         */
        @Override public boolean hasPermission(String permission) { return false; }
    }

    /** The start: the stand-ins first, then every plug-in jar of ROOT/plugins, then the console until stop or end of input. */
    public static void main(String[] args) throws Exception {
        StandInServer server = withStandIns(new File(args.length > 0 ? args[0] : "."), true, true);
        File[] jars = new File(server.root, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) server.loadPlugin(jar);
        }
        server.enablePlugins();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.isRunning() && (line = console.readLine()) != null) server.type(line);
        server.stop();
        System.exit(0);
    }
}
