/*
 * Bridges a Bukkit Minecraft server with one Discord guild through a JDA bot. It relays chat both
 * ways, posts join and leave notices and console output, runs console commands sent from Discord,
 * links accounts by numeric code, syncs ranks with LuckPerms, shows PlaceholderAPI stats and
 * offers moderation slash commands. onEnable reads config into fields, opens the link database and
 * loads stored links into two in-memory maps, starts the bot, then registers listeners, tasks and
 * commands, so handlers find links and the bot in place. The linkedAccounts and reverseLinked maps
 * are shared by Discord threads, the main server thread and async tasks; each link or unlink
 * updates both maps and the table together. Server actions started from Discord or LuckPerms
 * threads, such as broadcasts, console commands and stats lookups, are handed to the main thread
 * with runTask.
 */
package in.alvebex.zxsrv;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.ISnowflake;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.entities.emoji.Emoji;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRoleAddEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRoleRemoveEvent;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.CommandData;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.utils.MemberCachePolicy;
import net.dv8tion.jda.api.utils.cache.CacheFlag;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.InheritanceNode;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public final class ZxSrv extends JavaPlugin implements Listener {

    /**
     * Current plugin configuration; reassigned on reload before loadConfigValues reads it again,
     * so every field below reflects the last load.
     */
    private FileConfiguration config;
    private boolean debug;
    private String discordToken;
    private String guildId;
    private String adminRoleId;

    /**
     * Discord channel ids read with getLong, so a missing key gives 0; the moderation log checks
     * for 0 itself, while the send helpers just return when the channel lookup finds nothing.
     */
    private long chatChannelId;
    private long consoleChannelId;
    private long joinLeaveChannelId;
    private long linkChannelId;
    private long moderationChannelId;
    private long userStatsChannelId;

    private boolean chatBridgeEnabled;
    private boolean joinLeaveLogsEnabled;
    private boolean consoleLogsEnabled;
    private boolean accountLinkEnabled;
    private boolean rankBridgeEnabled;
    private boolean userStatsEnabled;
    private boolean moderationEnabled;

    /**
     * Direction switches for the chat bridge, checked on every message, so a reload toggles them
     * without re-registering listeners.
     */
    private boolean mcToDc, dcToMc;
    private String mcFormat, dcFormat;
    private boolean chatEmbedEnabled;
    private String chatEmbedColor, chatEmbedTitle, chatEmbedFooter;

    private boolean joinLeaveEmbed;
    private String joinMessage, leaveMessage;
    private String joinEmbedTitle, joinEmbedDesc, joinEmbedColor;
    private String leaveEmbedTitle, leaveEmbedDesc, leaveEmbedColor;

    private boolean consoleEnabled, consoleEmbed, consoleShowCommands, consoleShowErrors;
    /**
     * Substring filters for the console log handler; a log record whose message contains any entry
     * is dropped before batching.
     */
    private List<String> consoleFilters;

    private boolean accountLinkFeatureEnabled;
    /**
     * Number of digits in a link code; generateCode and the regex in onMessageReceived both read
     * it, so after a reload that changes it, pending codes of the old length no longer pass the
     * regex.
     */
    private int linkCodeLength;
    private long linkExpireSeconds;
    private String msgMinecraftCode, msgSuccess, msgAlreadyLinked, msgInvalidCode, msgExpiredCode;

    /**
     * Read from config, but only maxLinkAttempts is consulted by the linking code in this class.
     */
    private long passwordCooldownSeconds;
    private int maxLinkAttempts;

    private boolean advancedAuthEnabled;
    private String apiUrl, apiKey;

    private boolean rankBridgeFeatureEnabled;
    /**
     * Group name to Discord role id for Minecraft-to-Discord sync, and Discord role id to group
     * name for the reverse direction.
     */
    private Map<String, String> mcToDiscordRoles;
    private Map<String, String> discordToMcGroups;

    private boolean userStatsEmbed;
    private String userStatsTitle, userStatsDesc, userStatsColor, userStatsFooter, userStatsThumbnail;
    private boolean userStatsTimestamp;
    /**
     * Stats field key to PlaceholderAPI placeholder text, and field key to the label shown in the
     * embed; a key without a label uses the key itself.
     */
    private Map<String, String> userStatsPlaceholders;
    private Map<String, String> userStatsFieldLabels;

    private boolean mcbanEnabled, mcunbanEnabled, mckickEnabled;
    private boolean mcbanLogToChannel;

    private String msgPasswordChanged, msgPasswordFailed;
    private String msgAccountLinked, msgAccountNotLinked, msgUserNotFound;
    private String msgLinkSuccessMc, msgLinkSuccessDc;

    private DatabaseManager database;
    private DiscordBotManager discordBot;
    private LinkManager linkManager;
    private ConsoleLogHandler consoleHandler;
    private LuckPerms luckPerms;

    /**
     * Player UUID to Discord user id and its inverse; concurrent maps because Discord events,
     * commands on the main thread and async tasks all read and write them.
     */
    private final Map<UUID, String> linkedAccounts = new ConcurrentHashMap<>();
    private final Map<String, UUID> reverseLinked = new ConcurrentHashMap<>();
    /**
     * At most one pending code per player UUID; a new /link overwrites the previous entry, and
     * CodeExpiryTask prunes expired ones.
     */
    private final Map<UUID, LinkCode> linkCodes = new ConcurrentHashMap<>();
    /**
     * Per-player count of matched code submissions, cleared whenever the code is consumed or
     * discarded.
     */
    private final Map<UUID, Integer> linkAttempts = new ConcurrentHashMap<>();

    /**
     * Copy-on-write so a reload can clear and refill the list while a Discord thread is iterating
     * it for custom command matching.
     */
    private List<CustomCommand> customCommands = new CopyOnWriteArrayList<>();
    private final Gson gson = new Gson();
    private final OkHttpClient httpClient = new OkHttpClient();

    /**
     * Order matters: config first because the database and bot read it, links loaded before the
     * bot so its first events see them, and the bot started before listeners that post to Discord.
     */
    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so an edited file is kept.
        saveDefaultConfig();
        config = getConfig();
        // discordBot is still null here, so the bot-status block at the end of loadConfigValues is
        // skipped; start applies the status instead.
        loadConfigValues();

        database = new DatabaseManager();
        database.init();
        loadLinkedAccountsFromDB();

        if (accountLinkFeatureEnabled) {
            linkManager = new LinkManager();
        }

        discordBot = new DiscordBotManager();
        // Blocks this thread until the bot is ready; any failure is logged inside start and
        // enabling continues, with senders checking jda for null.
        discordBot.start();

        getServer().getPluginManager().registerEvents(this, this);
        // Each listener is registered only here; a later reload changes flags but never adds or
        // removes these listeners or the log handler.
        if (chatBridgeEnabled) getServer().getPluginManager().registerEvents(new MinecraftChatListener(), this);
        if (joinLeaveLogsEnabled) getServer().getPluginManager().registerEvents(new JoinLeaveListener(), this);
        if (consoleLogsEnabled) {
            getServer().getPluginManager().registerEvents(new ConsoleCommandListener(), this);
            consoleHandler = new ConsoleLogHandler();
            // The handler goes on the root logger, so it receives records from every logger that
            // propagates upward, not only this plugin's.
            Logger.getLogger("").addHandler(consoleHandler);
        }

        // The rank bridge needs both the config flag and the LuckPerms plugin; otherwise luckPerms
        // stays null and every sync method returns early.
        if (rankBridgeFeatureEnabled && getServer().getPluginManager().getPlugin("LuckPerms") != null) {
            RegisteredServiceProvider<LuckPerms> provider = Bukkit.getServicesManager().getRegistration(LuckPerms.class);
            if (provider != null) {
                luckPerms = provider.getProvider();
                // LuckPerms fires this on its own threads; only linked players trigger a sync, and
                // the Discord role update is deferred to the main thread.
                luckPerms.getEventBus().subscribe(UserDataRecalculateEvent.class, event -> {
                    UUID uuid = event.getUser().getUniqueId();
                    String discordId = linkedAccounts.get(uuid);
                    if (discordId != null) {
                        Bukkit.getScheduler().runTask(this, () -> syncDiscordRolesFromMinecraft(uuid));
                    }
                });
                getLogger().info("LuckPerms hooked for rank bridge.");
            }
        } else if (rankBridgeFeatureEnabled) {
            getLogger().warning("LuckPerms not found – rank bridge disabled.");
        }

        if (accountLinkFeatureEnabled) {
            // Delay and period of 20 ticks: the first prune runs after about a second, then
            // roughly every second, off the main thread.
            new CodeExpiryTask().runTaskTimerAsynchronously(this, 20L, 20L);
        }

        // Throws if the command is not declared in the plugin descriptor, which aborts enabling
        // instead of leaving a command without an executor.
        Objects.requireNonNull(getCommand("link")).setExecutor(new LinkCommand());
        Objects.requireNonNull(getCommand("unlink")).setExecutor(new UnlinkCommand());
        Objects.requireNonNull(getCommand("zxsrv")).setExecutor(new AdminCommand());

        printStartupBanner();
        getLogger().info("zxSrv enabled.");
    }

    @Override
    public void onDisable() {
        // Shuts the bot down first, then detaches the log handler so the root logger stops calling
        // into the disabled plugin, and closes the database last.
        if (discordBot != null && discordBot.jda != null) discordBot.jda.shutdown();
        if (consoleHandler != null) Logger.getLogger("").removeHandler(consoleHandler);
        if (database != null) database.close();
        getLogger().info("zxSrv disabled.");
    }

    /**
     * Reads every setting, mostly with defaults; called from onEnable and from /zxsrv reload, and
     * rebuilds each map and the custom command list from scratch.
     */
    private void loadConfigValues() {
        debug = config.getBoolean("debug", false);
        // Token, guild id and admin role id have no defaults and stay null when missing; a null
        // adminRoleId means no member passes the admin role checks.
        discordToken = config.getString("discord.token");
        guildId = config.getString("discord.guild-id");
        adminRoleId = config.getString("discord.admin-role-id");

        chatChannelId = config.getLong("channels.chat");
        consoleChannelId = config.getLong("channels.console");
        joinLeaveChannelId = config.getLong("channels.join-leave");
        linkChannelId = config.getLong("channels.account-link");
        moderationChannelId = config.getLong("channels.moderation");
        userStatsChannelId = config.getLong("channels.user-stats");

        chatBridgeEnabled = config.getBoolean("features.chat-bridge", true);
        joinLeaveLogsEnabled = config.getBoolean("features.join-leave-logs", true);
        consoleLogsEnabled = config.getBoolean("features.console-logs", true);
        accountLinkEnabled = config.getBoolean("features.account-link", true);
        rankBridgeEnabled = config.getBoolean("features.rank-bridge", true);
        userStatsEnabled = config.getBoolean("features.user-stats", true);
        moderationEnabled = config.getBoolean("features.moderation", true);

        mcToDc = config.getBoolean("chat.minecraft-to-discord", true);
        dcToMc = config.getBoolean("chat.discord-to-minecraft", true);
        mcFormat = config.getString("chat.minecraft-format", "&7[&bDiscord&7] &f%user% &8» &7%message%");
        dcFormat = config.getString("chat.discord-format", "**[MC] %player% » %message%**");
        chatEmbedEnabled = config.getBoolean("chat.embed.enabled", false);
        chatEmbedColor = config.getString("chat.embed.color", "#00b0f4");
        chatEmbedTitle = config.getString("chat.embed.title", "Minecraft Chat");
        chatEmbedFooter = config.getString("chat.embed.footer", "zxSrv");

        joinLeaveEmbed = config.getBoolean("join-leave.embed", true);
        joinMessage = config.getString("join-leave.join-message", "🟢 **%player% joined the server**");
        leaveMessage = config.getString("join-leave.leave-message", "🔴 **%player% left the server**");
        joinEmbedTitle = config.getString("join-leave.embed-settings.join.title", "Player Joined");
        joinEmbedDesc = config.getString("join-leave.embed-settings.join.description", "%player% joined the server");
        joinEmbedColor = config.getString("join-leave.embed-settings.join.color", "#00ff00");
        leaveEmbedTitle = config.getString("join-leave.embed-settings.leave.title", "Player Left");
        leaveEmbedDesc = config.getString("join-leave.embed-settings.leave.description", "%player% left the server");
        leaveEmbedColor = config.getString("join-leave.embed-settings.leave.color", "#ff0000");

        consoleEnabled = config.getBoolean("console.enabled", true);
        consoleEmbed = config.getBoolean("console.embed", false);
        consoleShowCommands = config.getBoolean("console.show-commands", true);
        consoleShowErrors = config.getBoolean("console.show-errors", true);
        // An absent list yields an empty list, so no log messages are filtered.
        consoleFilters = config.getStringList("console.filters");

        accountLinkFeatureEnabled = config.getBoolean("account-link.enabled", true);
        // With the default length of 4, codes run from 0000 to 9999 and stay valid for 300
        // seconds.
        linkCodeLength = config.getInt("account-link.code-length", 4);
        linkExpireSeconds = config.getLong("account-link.expire-seconds", 300);
        msgMinecraftCode = config.getString("account-link.messages.minecraft-code", "&aYour linking code is &e%code%");
        msgSuccess = config.getString("account-link.messages.success", "✅ Account successfully linked.");
        msgAlreadyLinked = config.getString("account-link.messages.already-linked", "❌ Your account is already linked.");
        msgInvalidCode = config.getString("account-link.messages.invalid-code", "❌ Invalid linking code.");
        msgExpiredCode = config.getString("account-link.messages.expired-code", "❌ This linking code expired.");

        passwordCooldownSeconds = config.getLong("security.password-cooldown", 300);
        maxLinkAttempts = config.getInt("security.max-link-attempts", 5);

        advancedAuthEnabled = config.getBoolean("advancedauth.enabled", true);
        apiUrl = config.getString("advancedauth.api-url", "https://plugins.example/api/admin/changePassword");
        // No default for the API key; a missing key is read as null and sent as is in the request
        // header.
        apiKey = config.getString("advancedauth.api-key");

        rankBridgeFeatureEnabled = config.getBoolean("rank-bridge.enabled", true);
        mcToDiscordRoles = new HashMap<>();
        // Keys are read one level deep and each value fetched by its full path; a section entry
        // vip: '123' yields the pair vip to 123.
        if (config.contains("rank-bridge.minecraft-to-discord")) {
            config.getConfigurationSection("rank-bridge.minecraft-to-discord")
                    .getKeys(false)
                    .forEach(key -> mcToDiscordRoles.put(key, config.getString("rank-bridge.minecraft-to-discord." + key)));
        }
        discordToMcGroups = new HashMap<>();
        if (config.contains("rank-bridge.discord-to-minecraft")) {
            config.getConfigurationSection("rank-bridge.discord-to-minecraft")
                    .getKeys(false)
                    .forEach(key -> discordToMcGroups.put(key, config.getString("rank-bridge.discord-to-minecraft." + key)));
        }

        userStatsEmbed = config.getBoolean("user-stats.embed", true);
        userStatsTitle = config.getString("user-stats.embed-settings.title", "Player Statistics");
        userStatsDesc = config.getString("user-stats.embed-settings.description", "");
        userStatsColor = config.getString("user-stats.embed-settings.color", "#3498db");
        userStatsFooter = config.getString("user-stats.embed-settings.footer", "");
        userStatsThumbnail = config.getString("user-stats.embed-settings.thumbnail", "");
        userStatsTimestamp = config.getBoolean("user-stats.embed-settings.timestamp", false);

        // Same one-level read as the rank maps; an absent section leaves the map empty, so the
        // stats reply carries no fields.
        userStatsPlaceholders = new HashMap<>();
        if (config.contains("user-stats.placeholders")) {
            config.getConfigurationSection("user-stats.placeholders")
                    .getKeys(false)
                    .forEach(key -> userStatsPlaceholders.put(key, config.getString("user-stats.placeholders." + key)));
        }
        userStatsFieldLabels = new HashMap<>();
        if (config.contains("user-stats.embed-settings.fields")) {
            config.getConfigurationSection("user-stats.embed-settings.fields")
                    .getKeys(false)
                    .forEach(key -> userStatsFieldLabels.put(key, config.getString("user-stats.embed-settings.fields." + key)));
        }

        mcbanEnabled = config.getBoolean("moderation.mcban.enabled", true);
        mcunbanEnabled = config.getBoolean("moderation.mcunban.enabled", true);
        mckickEnabled = config.getBoolean("moderation.mckick.enabled", true);
        mcbanLogToChannel = config.getBoolean("moderation.mcban.log-to-channel", true);

        msgPasswordChanged = config.getString("messages.password-changed", "✅ Password changed successfully.");
        msgPasswordFailed = config.getString("messages.password-failed", "❌ Failed to change password.");
        msgAccountLinked = config.getString("messages.account-linked", "✅ Your account has been linked.");
        msgAccountNotLinked = config.getString("messages.account-not-linked", "❌ Your Discord account is not linked.");
        msgUserNotFound = config.getString("messages.user-not-found", "❌ Player not found.");
        msgLinkSuccessMc = config.getString("messages.link-success-mc", "&aYour account has been linked to Discord user &e%discord_user%");
        msgLinkSuccessDc = config.getString("messages.link-success-dc", "✅ Your Discord account has been linked to Minecraft player **%player%**");

        loadCustomCommands();

        // Only takes effect on reload, when the bot already exists; on first enable the bot
        // applies the status itself during start.
        if (config.contains("bot-status")) {
            String statusType = config.getString("bot-status.type", "playing");
            String statusText = config.getString("bot-status.text", "Minecraft");
            if (discordBot != null && discordBot.jda != null) {
                discordBot.setStatus(statusType, statusText);
            }
        }
    }

    /**
     * Clears and rebuilds the list, so commands removed from the config stop matching after a
     * reload.
     */
    private void loadCustomCommands() {
        customCommands.clear();
        ConfigurationSection section = config.getConfigurationSection("custom-commands");
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            String responseType = section.getString(key + ".type", "text");
            String message = section.getString(key + ".message", "");
            // Only the type embed, in any case, gives an embed reply; any other type, or none,
            // sends the plain message text.
            boolean embed = responseType.equalsIgnoreCase("embed");
            String embedTitle = section.getString(key + ".embed.title", "");
            String embedDesc = section.getString(key + ".embed.description", "");
            String embedColor = section.getString(key + ".embed.color", "#00b0f4");
            String embedFooter = section.getString(key + ".embed.footer", "");
            String embedThumbnail = section.getString(key + ".embed.thumbnail", "");
            boolean embedTimestamp = section.getBoolean(key + ".embed.timestamp", false);
            customCommands.add(new CustomCommand(key, embed, message, embedTitle, embedDesc, embedColor, embedFooter, embedThumbnail, embedTimestamp));
        }
    }

    /**
     * Prints a framed banner to the console; each line has its ampersand color codes translated
     * into Bukkit color codes before sending.
     */
    private void printStartupBanner() {
        ConsoleCommandSender console = Bukkit.getConsoleSender();
        String version = getDescription().getVersion();
        console.sendMessage(ChatColor.translateAlternateColorCodes('&', "\n&8&m--------------------------------------------------"));
        console.sendMessage(ChatColor.translateAlternateColorCodes('&', "&b&l        zxSrv &7v" + version));
        console.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7      Advanced Server Management"));
        console.sendMessage(ChatColor.translateAlternateColorCodes('&', "&8&m--------------------------------------------------"));
        console.sendMessage(ChatColor.translateAlternateColorCodes('&', "&9Discord    &8» &b" + config.getString("startup.discord", "https://discord.example")));
        console.sendMessage(ChatColor.translateAlternateColorCodes('&', "&aWebsite    &8» &f" + config.getString("startup.website", "https://plugins.example")));
        console.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6GitHub     &8» &f" + config.getString("startup.github", "https://github.com/example-dev")));
        console.sendMessage(ChatColor.translateAlternateColorCodes('&', "&dInstagram  &8» &f" + config.getString("startup.instagram", "https://instagram.com/example")));
        console.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7" + config.getString("startup.info", "Support the project by joining our Discord!")));
        console.sendMessage(ChatColor.translateAlternateColorCodes('&', "&8&m--------------------------------------------------\n"));
    }

    /**
     * Holds the single JDBC connection used for the linked_accounts table; opened once by init and
     * closed in onDisable.
     */
    private class DatabaseManager {
        private Connection connection;
        private String type;
        private String host, database, username, password;
        private int port;
        private boolean useSSL;

        void init() {
            // The type is lowercased, and only sqlite and mysql open a connection; any other value
            // leaves connection null, and every method below then returns without doing anything.
            type = config.getString("database.type", "sqlite").toLowerCase();
            if (type.equals("mysql")) {
                host = config.getString("database.mysql.host", "localhost");
                port = config.getInt("database.mysql.port", 3306);
                database = config.getString("database.mysql.database", "zxsrv");
                username = config.getString("database.mysql.username", "root");
                password = config.getString("database.mysql.password", "");
                useSSL = config.getBoolean("database.mysql.useSSL", false);
            }
            connect();
            createTables();
        }

        private void connect() {
            try {
                if (type.equals("sqlite")) {
                    Class.forName("org.sqlite.JDBC");
                    File dataFolder = getDataFolder();
                    // The SQLite file lives under the plugin data folder, which may not exist on
                    // first run, so it is created first.
                    if (!dataFolder.exists()) dataFolder.mkdirs();
                    File dbFile = new File(dataFolder, "database.db");
                    connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
                } else if (type.equals("mysql")) {
                    Class.forName("com.mysql.jdbc.Driver");
                    String url = "jdbc:mysql://" + host + ":" + port + "/" + database + "?useSSL=" + useSSL;
                    connection = DriverManager.getConnection(url, username, password);
                }
            } catch (Exception e) {
                getLogger().severe("Could not connect to database: " + e.getMessage());
            }
        }

        private void createTables() {
            if (connection == null) return;
            // uuid is the primary key, so each player has at most one row; discord_id carries no
            // unique constraint.
            String sql = "CREATE TABLE IF NOT EXISTS linked_accounts (" +
                    "uuid VARCHAR(36) PRIMARY KEY, " +
                    "discord_id VARCHAR(20) NOT NULL, " +
                    "linked_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP);";
            try (Statement stmt = connection.createStatement()) {
                stmt.execute(sql);
            } catch (SQLException e) {
                getLogger().severe("Could not create table: " + e.getMessage());
            }
        }

        /**
         * Clears both maps before reading, so they mirror the table; if two rows share a
         * discord_id, the reverse map keeps the row read last.
         */
        void loadAllLinks(Map<UUID, String> map, Map<String, UUID> reverse) {
            if (connection == null) return;
            map.clear();
            reverse.clear();
            String sql = "SELECT uuid, discord_id FROM linked_accounts";
            try (Statement stmt = connection.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    UUID uuid = UUID.fromString(rs.getString("uuid"));
                    String discordId = rs.getString("discord_id");
                    map.put(uuid, discordId);
                    reverse.put(discordId, uuid);
                }
            } catch (SQLException e) {
                getLogger().severe("Failed to load linked accounts: " + e.getMessage());
            }
        }

        /**
         * Replace semantics keyed on uuid: linking an already stored player overwrites its
         * discord_id instead of failing on the primary key.
         */
        void insertLink(UUID uuid, String discordId) {
            if (connection == null) return;
            // MySQL has no "INSERT OR REPLACE"; it uses "REPLACE INTO" instead
            String sql = type.equals("mysql")
                    ? "REPLACE INTO linked_accounts (uuid, discord_id) VALUES (?, ?)"
                    : "INSERT OR REPLACE INTO linked_accounts (uuid, discord_id) VALUES (?, ?)";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                ps.setString(2, discordId);
                ps.executeUpdate();
            } catch (SQLException e) {
                getLogger().severe("Failed to insert link: " + e.getMessage());
            }
        }

        /**
         * Deleting a UUID that has no row changes nothing and raises no error.
         */
        void removeLink(UUID uuid) {
            if (connection == null) return;
            String sql = "DELETE FROM linked_accounts WHERE uuid = ?";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                ps.executeUpdate();
            } catch (SQLException e) {
                getLogger().severe("Failed to remove link: " + e.getMessage());
            }
        }

        void close() {
            try {
                if (connection != null && !connection.isClosed()) {
                    connection.close();
                }
            } catch (SQLException e) {
                getLogger().warning("Error closing database: " + e.getMessage());
            }
        }
    }

    /**
     * Fills both link maps from the table; called once during onEnable.
     */
    private void loadLinkedAccountsFromDB() {
        database.loadAllLinks(linkedAccounts, reverseLinked);
    }

    /**
     * Plain holder for one custom-command entry; trigger is the config key under custom-commands,
     * matched as a case-insensitive prefix.
     */
    private static class CustomCommand {
        String trigger;
        boolean embed;
        String message;
        String embedTitle, embedDesc, embedColor, embedFooter, embedThumbnail;
        boolean embedTimestamp;
        CustomCommand(String trigger, boolean embed, String message, String embedTitle, String embedDesc,
                      String embedColor, String embedFooter, String embedThumbnail, boolean embedTimestamp) {
            this.trigger = trigger;
            this.embed = embed;
            this.message = message;
            this.embedTitle = embedTitle;
            this.embedDesc = embedDesc;
            this.embedColor = embedColor;
            this.embedFooter = embedFooter;
            this.embedThumbnail = embedThumbnail;
            this.embedTimestamp = embedTimestamp;
        }
    }

    /**
     * Owns the JDA client and registers itself as its event listener, so every handler below runs
     * on JDA threads rather than the main server thread.
     */
    private class DiscordBotManager extends ListenerAdapter {
        private JDA jda;

        void start() {
            try {
                // MESSAGE_CONTENT lets handlers read message text; GUILD_MEMBERS with the ALL
                // cache policy keeps members cached so getMemberById in the sync methods can find
                // them.
                JDABuilder builder = JDABuilder.createDefault(discordToken)
                        .enableIntents(GatewayIntent.GUILD_MESSAGES, GatewayIntent.MESSAGE_CONTENT,
                                GatewayIntent.GUILD_MEMBERS, GatewayIntent.GUILD_MODERATION)
                        .setMemberCachePolicy(MemberCachePolicy.ALL)
                        .disableCache(CacheFlag.VOICE_STATE, CacheFlag.EMOJI)
                        .addEventListeners(this);
                jda = builder.build();
                // Waits until the gateway is ready, so getGuildById below can see the guild; this
                // blocks onEnable for as long as the login takes.
                jda.awaitReady();

                Guild guild = jda.getGuildById(guildId);
                if (guild != null) {
                    // Commands are built from the feature flags at start time and only for the
                    // configured guild; a reload does not re-register them.
                    List<CommandData> cmds = new ArrayList<>();
                    if (advancedAuthEnabled) {
                        cmds.add(Commands.slash("changepassword", "Change your Minecraft password (linked account only)")
                                .addOption(OptionType.STRING, "newpassword", "New password", true));
                        cmds.add(Commands.slash("adminpassword", "Change any player's password (admin only)")
                                .addOption(OptionType.STRING, "username", "Minecraft username", true)
                                .addOption(OptionType.STRING, "newpassword", "New password", true));
                    }
                    if (userStatsEnabled) {
                        cmds.add(Commands.slash("user", "Show Minecraft stats of a player")
                                .addOption(OptionType.STRING, "player", "Minecraft username", true));
                    }
                    if (moderationEnabled) {
                        if (mcbanEnabled) cmds.add(Commands.slash("mcban", "Ban a player from Minecraft")
                                .addOption(OptionType.STRING, "player", "Minecraft username", true)
                                .addOption(OptionType.STRING, "reason", "Ban reason", true));
                        if (mcunbanEnabled) cmds.add(Commands.slash("mcunban", "Unban a player from Minecraft")
                                .addOption(OptionType.STRING, "player", "Minecraft username", true));
                        if (mckickEnabled) cmds.add(Commands.slash("mckick", "Kick a player from Minecraft")
                                .addOption(OptionType.STRING, "player", "Minecraft username", true)
                                .addOption(OptionType.STRING, "reason", "Kick reason", false));
                    }
                    if (accountLinkFeatureEnabled) {
                        cmds.add(Commands.slash("checkaccount", "Check if a player is linked to Discord")
                                .addOption(OptionType.STRING, "player", "Minecraft username", true));
                        cmds.add(Commands.slash("link", "Generate a linking code for Minecraft"));
                        cmds.add(Commands.slash("unlink", "Unlink your Discord from Minecraft"));
                    }
                    // updateCommands replaces the guild's whole command list with cmds; when cmds
                    // is empty no update is sent, so earlier commands remain.
                    if (!cmds.isEmpty()) {
                        guild.updateCommands().addCommands(cmds).queue();
                    }
                }

                if (config.contains("bot-status")) {
                    String statusType = config.getString("bot-status.type", "playing");
                    String statusText = config.getString("bot-status.text", "Minecraft");
                    setStatus(statusType, statusText);
                }
            } catch (Exception e) {
                getLogger().severe("Failed to start Discord bot: " + e.getMessage());
            }
        }

        /**
         * An unrecognised type leaves the presence unchanged; streaming requires a URL, so a fixed
         * one is passed with the text.
         */
        void setStatus(String type, String text) {
            Activity activity = null;
            switch (type.toLowerCase()) {
                case "playing": activity = Activity.playing(text); break;
                case "streaming": activity = Activity.streaming(text, "https://twitch.tv/streamer"); break;
                case "listening": activity = Activity.listening(text); break;
                case "watching": activity = Activity.watching(text); break;
                case "competing": activity = Activity.competing(text); break;
                default: break;
            }
            if (activity != null && jda != null) {
                jda.getPresence().setActivity(activity);
            }
        }

        /**
         * Routes by channel, and the first matching branch returns: link channel, then chat
         * channel, then console channel, and only messages elsewhere reach custom commands. Bot
         * authors are ignored, including this bot's own relayed posts.
         */
        @Override
        public void onMessageReceived(MessageReceivedEvent event) {
            if (event.getAuthor().isBot()) return;
            long channelId = event.getChannel().getIdLong();

            if (accountLinkFeatureEnabled && channelId == linkChannelId) {
                String code = event.getMessage().getContentRaw().trim();
                // Anything that is not exactly linkCodeLength digits is ignored silently; with
                // length 4, 0042 passes while 42 or 00421 are dropped.
                if (!code.matches("\\d{" + linkCodeLength + "}")) return;
                // Returns the owning player only while the code is unexpired; an unknown or
                // expired code gets the invalid-code reply.
                UUID uuid = linkManager.getUUIDFromCode(code);
                if (uuid == null) {
                    event.getChannel().sendMessage(msgInvalidCode).queue();
                    return;
                }
                // The counter is keyed by the code's owner and incremented before linking; past
                // maxLinkAttempts the code and counter are discarded.
                int attempts = linkAttempts.getOrDefault(uuid, 0) + 1;
                if (attempts > maxLinkAttempts) {
                    linkCodes.remove(uuid);
                    linkAttempts.remove(uuid);
                    event.getChannel().sendMessage("❌ Too many failed attempts. Please generate a new code.").queue();
                    return;
                }
                linkAttempts.put(uuid, attempts);

                // Both maps and the table are written, then the code is removed, so each code can
                // link only once.
                String discordId = event.getAuthor().getId();
                linkedAccounts.put(uuid, discordId);
                reverseLinked.put(discordId, uuid);
                database.insertLink(uuid, discordId);
                linkCodes.remove(uuid);
                linkAttempts.remove(uuid);

                // The name comes from the server's offline player data and is put into the success
                // message in place of %player%.
                String playerName = getOfflinePlayerName(uuid);
                event.getChannel().sendMessage(msgLinkSuccessDc.replace("%player%", playerName)).queue();

                Player p = Bukkit.getPlayer(uuid);
                if (p != null) {
                    String discordUser = event.getAuthor().getAsTag();
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', msgLinkSuccessMc.replace("%discord_user%", discordUser)));
                }

                // Syncs in both directions: the player's groups set mapped Discord roles first,
                // then the member's roles reset the player's groups.
                if (rankBridgeFeatureEnabled && luckPerms != null) {
                    syncDiscordRolesFromMinecraft(uuid);
                    syncMinecraftRolesFromDiscord(discordId);
                }
                return;
            }

            if (chatBridgeEnabled && dcToMc && channelId == chatChannelId) {
                // getContentDisplay renders mentions as readable names; with the default format,
                // user bob writing hi becomes "&7[&bDiscord&7] &fbob &8» &7hi" before color
                // translation.
                String msg = event.getMessage().getContentDisplay();
                String format = mcFormat.replace("%user%", event.getAuthor().getName()).replace("%message%", msg);
                String finalMsg = ChatColor.translateAlternateColorCodes('&', format);
                // Broadcast is handed to the main thread because this handler runs on a JDA
                // thread.
                Bukkit.getScheduler().runTask(ZxSrv.this, () -> Bukkit.broadcastMessage(finalMsg));
                return;
            }

            if (consoleLogsEnabled && channelId == consoleChannelId) {
                Member member = event.getMember();
                if (member == null) return;
                // Admin means holding a role whose id equals adminRoleId; members without it get a
                // refusal and nothing is dispatched.
                boolean isAdmin = member.getRoles().stream().anyMatch(r -> r.getId().equals(adminRoleId));
                if (!isAdmin) {
                    event.getChannel().sendMessage("❌ You do not have permission to execute commands.").queue();
                    return;
                }
                // The raw message text is dispatched as a console command on the next tick; the
                // reaction is queued right away and does not reflect whether the command
                // succeeded.
                String command = event.getMessage().getContentRaw();
                if (command.isEmpty()) return;
                Bukkit.getScheduler().runTask(ZxSrv.this, () ->
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
                event.getMessage().addReaction(Emoji.fromUnicode("✅")).queue();
                return;
            }

            // Case-insensitive prefix match in list order, first hit only; a trigger !ip answers
            // both "!IP please" and "!ipx".
            String content = event.getMessage().getContentRaw().toLowerCase();
            for (CustomCommand cc : customCommands) {
                if (content.startsWith(cc.trigger.toLowerCase())) {
                    if (cc.embed) {
                        EmbedBuilder eb = new EmbedBuilder();
                        eb.setTitle(cc.embedTitle);
                        eb.setDescription(cc.embedDesc.replace("%user%", event.getAuthor().getName()));
                        if (!cc.embedFooter.isEmpty()) eb.setFooter(cc.embedFooter);
                        if (!cc.embedThumbnail.isEmpty()) eb.setThumbnail(cc.embedThumbnail);
                        if (cc.embedTimestamp) eb.setTimestamp(Instant.now());
                        // Color.decode accepts a hex string like #RRGGBB; anything it rejects
                        // falls back to cyan.
                        try { eb.setColor(Color.decode(cc.embedColor)); } catch (Exception e) { eb.setColor(Color.CYAN); }
                        event.getChannel().sendMessageEmbeds(eb.build()).queue();
                    } else {
                        String reply = cc.message.replace("%user%", event.getAuthor().getName());
                        event.getChannel().sendMessage(reply).queue();
                    }
                    break;
                }
            }
        }

        /**
         * Dispatches by command name; user runs on the main thread because it reads an online
         * player and PlaceholderAPI, the rest run on the JDA thread. Unknown names get no reply.
         */
        @Override
        public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
            switch (event.getName()) {
                case "changepassword": handleChangePassword(event); break;
                case "adminpassword": handleAdminPassword(event); break;
                case "user": Bukkit.getScheduler().runTask(ZxSrv.this, () -> handleUserStats(event)); break;
                case "mcban": handleMcBan(event); break;
                case "mcunban": handleMcUnban(event); break;
                case "mckick": handleMcKick(event); break;
                case "checkaccount": handleCheckAccount(event); break;
                case "link": handleLinkCommand(event); break;
                case "unlink": handleUnlinkCommand(event); break;
            }
        }

        /**
         * Only linked members matter; any role change triggers a full recompute of the player's
         * groups from all current roles.
         */
        @Override
        public void onGuildMemberRoleAdd(GuildMemberRoleAddEvent event) {
            if (!rankBridgeFeatureEnabled || luckPerms == null) return;
            String discordId = event.getUser().getId();
            UUID uuid = reverseLinked.get(discordId);
            if (uuid != null) {
                syncMinecraftRolesFromDiscord(discordId);
            }
        }

        /**
         * Same full recompute as on role add, so a removed mapped role drops its group.
         */
        @Override
        public void onGuildMemberRoleRemove(GuildMemberRoleRemoveEvent event) {
            if (!rankBridgeFeatureEnabled || luckPerms == null) return;
            String discordId = event.getUser().getId();
            UUID uuid = reverseLinked.get(discordId);
            if (uuid != null) {
                syncMinecraftRolesFromDiscord(discordId);
            }
        }

        /**
         * Only a linked Discord user may change a password, and only for the player linked to
         * them; the target name comes from offline player data and may be null for a never-seen
         * UUID.
         */
        private void handleChangePassword(SlashCommandInteractionEvent event) {
            if (!advancedAuthEnabled) { event.reply("Password change is disabled.").setEphemeral(true).queue(); return; }
            String discordId = event.getUser().getId();
            UUID uuid = reverseLinked.get(discordId);
            if (uuid == null) { event.reply(msgAccountNotLinked).setEphemeral(true).queue(); return; }
            String newPass = event.getOption("newpassword").getAsString();
            String username = getOfflinePlayerName(uuid);
            if (username == null) { event.reply(msgUserNotFound).setEphemeral(true).queue(); return; }
            sendPasswordChangeRequest(username, newPass, event);
        }

        /**
         * Needs the admin role and accepts any username, linked or not; the name is sent to the
         * API unchecked.
         */
        private void handleAdminPassword(SlashCommandInteractionEvent event) {
            if (!advancedAuthEnabled) { event.reply("Password change is disabled.").setEphemeral(true).queue(); return; }
            Member member = event.getMember();
            if (member == null || !member.getRoles().stream().anyMatch(r -> r.getId().equals(adminRoleId))) {
                event.reply("❌ You do not have permission to use this command.").setEphemeral(true).queue();
                return;
            }
            String username = event.getOption("username").getAsString();
            String newPass = event.getOption("newpassword").getAsString();
            sendPasswordChangeRequest(username, newPass, event);
        }

        /**
         * getPlayerExact finds online players only, so offline players get the not-found reply;
         * fields come from a HashMap, so their order follows hashing, not the config order.
         */
        private void handleUserStats(SlashCommandInteractionEvent event) {
            if (!userStatsEnabled) { event.reply("User stats are disabled.").setEphemeral(true).queue(); return; }
            String playerName = event.getOption("player").getAsString();
            Player player = Bukkit.getPlayerExact(playerName);
            if (player == null) { event.reply(msgUserNotFound).setEphemeral(true).queue(); return; }
            if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                event.reply("❌ PlaceholderAPI not installed.").setEphemeral(true).queue();
                return;
            }

            if (userStatsEmbed) {
                EmbedBuilder eb = new EmbedBuilder();
                eb.setTitle(userStatsTitle);
                if (!userStatsDesc.isEmpty()) eb.setDescription(userStatsDesc.replace("%player%", playerName));
                if (!userStatsFooter.isEmpty()) eb.setFooter(userStatsFooter);
                if (!userStatsThumbnail.isEmpty()) eb.setThumbnail(userStatsThumbnail);
                if (userStatsTimestamp) eb.setTimestamp(Instant.now());
                try { eb.setColor(Color.decode(userStatsColor)); } catch (Exception e) { eb.setColor(Color.CYAN); }

                // Each placeholder is resolved against the online player, and its label falls back
                // to the field key when no label is configured.
                for (Map.Entry<String, String> entry : userStatsPlaceholders.entrySet()) {
                    String fieldName = entry.getKey();
                    String placeholder = entry.getValue();
                    String value = PlaceholderAPI.setPlaceholders(player, placeholder);
                    String label = userStatsFieldLabels.getOrDefault(fieldName, fieldName);
                    eb.addField(label, value, true);
                }
                event.replyEmbeds(eb.build()).queue();
            } else {
                StringBuilder sb = new StringBuilder("**Stats for " + playerName + "**\n");
                for (Map.Entry<String, String> entry : userStatsPlaceholders.entrySet()) {
                    String placeholder = entry.getValue();
                    String value = PlaceholderAPI.setPlaceholders(player, placeholder);
                    sb.append(entry.getKey()).append(": ").append(value).append("\n");
                }
                event.reply(sb.toString()).queue();
            }
        }

        /**
         * Builds the console line "ban <player> <reason>" and runs it on the next tick; the
         * success reply is sent right after scheduling, before the command has run.
         */
        private void handleMcBan(SlashCommandInteractionEvent event) {
            if (!moderationEnabled || !mcbanEnabled) { event.reply("Ban command is disabled.").setEphemeral(true).queue(); return; }
            Member member = event.getMember();
            if (member == null || !member.getRoles().stream().anyMatch(r -> r.getId().equals(adminRoleId))) {
                event.reply("❌ You do not have permission to use this command.").setEphemeral(true).queue();
                return;
            }
            String player = event.getOption("player").getAsString();
            String reason = event.getOption("reason").getAsString();
            Bukkit.getScheduler().runTask(ZxSrv.this, () ->
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "ban " + player + " " + reason));
            event.reply("✅ Ban command executed for `" + player + "`.").queue();
            // The mcban log-to-channel flag gates the unban and kick logs as well as this one.
            if (mcbanLogToChannel && moderationChannelId != 0) {
                String logMsg = "🔨 **" + event.getUser().getAsTag() + "** banned `" + player + "` for: " + reason;
                sendToDiscord(moderationChannelId, logMsg);
            }
        }

        private void handleMcUnban(SlashCommandInteractionEvent event) {
            if (!moderationEnabled || !mcunbanEnabled) { event.reply("Unban command is disabled.").setEphemeral(true).queue(); return; }
            Member member = event.getMember();
            if (member == null || !member.getRoles().stream().anyMatch(r -> r.getId().equals(adminRoleId))) {
                event.reply("❌ You do not have permission to use this command.").setEphemeral(true).queue();
                return;
            }
            String player = event.getOption("player").getAsString();
            Bukkit.getScheduler().runTask(ZxSrv.this, () ->
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "pardon " + player));
            event.reply("✅ Unban command executed for `" + player + "`.").queue();
            if (mcbanLogToChannel && moderationChannelId != 0) {
                String logMsg = "🔓 **" + event.getUser().getAsTag() + "** unbanned `" + player + "`.";
                sendToDiscord(moderationChannelId, logMsg);
            }
        }

        private void handleMcKick(SlashCommandInteractionEvent event) {
            if (!moderationEnabled || !mckickEnabled) { event.reply("Kick command is disabled.").setEphemeral(true).queue(); return; }
            Member member = event.getMember();
            if (member == null || !member.getRoles().stream().anyMatch(r -> r.getId().equals(adminRoleId))) {
                event.reply("❌ You do not have permission to use this command.").setEphemeral(true).queue();
                return;
            }
            String player = event.getOption("player").getAsString();
            // The reason option is optional here, so a missing option falls back to a fixed
            // reason.
            String reason = event.getOption("reason") != null ? event.getOption("reason").getAsString() : "Kicked by admin";
            Bukkit.getScheduler().runTask(ZxSrv.this, () ->
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "kick " + player + " " + reason));
            event.reply("✅ Kick command executed for `" + player + "`.").queue();
            if (mcbanLogToChannel && moderationChannelId != 0) {
                String logMsg = "👢 **" + event.getUser().getAsTag() + "** kicked `" + player + "` for: " + reason;
                sendToDiscord(moderationChannelId, logMsg);
            }
        }

        /**
         * Looks up the UUID by name and reports whether it appears in linkedAccounts; uuid stays
         * null only if the lookup throws or yields no id.
         */
        private void handleCheckAccount(SlashCommandInteractionEvent event) {
            if (!accountLinkFeatureEnabled) { event.reply("Account linking is disabled.").setEphemeral(true).queue(); return; }
            String playerName = event.getOption("player").getAsString();
            UUID uuid = null;
            try {
                uuid = Bukkit.getOfflinePlayer(playerName).getUniqueId();
            } catch (Exception ignored) {}
            if (uuid == null) { event.reply(msgUserNotFound).setEphemeral(true).queue(); return; }
            String discordId = linkedAccounts.get(uuid);
            boolean linked = discordId != null;
            // <@id> is Discord's mention syntax, so the reply shows the linked user as a mention.
            String discordUser = linked ? "<@" + discordId + ">" : "None";
            event.reply(String.format("**Account Check**\nMinecraft: %s\nDiscord: %s\nLinked: %s",
                    playerName, discordUser, linked ? "Yes" : "No")).queue();
        }

        /**
         * The Discord /link only explains the flow; codes are made by the in-game /link and
         * redeemed in the link channel.
         */
        private void handleLinkCommand(SlashCommandInteractionEvent event) {
            if (!accountLinkFeatureEnabled) { event.reply("Linking is disabled.").setEphemeral(true).queue(); return; }
            String discordId = event.getUser().getId();
            if (reverseLinked.containsKey(discordId)) {
                event.reply("Your Discord is already linked to a Minecraft account.").setEphemeral(true).queue();
                return;
            }
            event.reply("Please use `/link` inside Minecraft to generate a code, then send that code in the <#" + linkChannelId + "> channel.").setEphemeral(true).queue();
        }

        /**
         * Removing from the reverse map first yields the UUID, which is then used to clear the
         * forward map, the table row and to notify the player if online.
         */
        private void handleUnlinkCommand(SlashCommandInteractionEvent event) {
            if (!accountLinkFeatureEnabled) { event.reply("Linking is disabled.").setEphemeral(true).queue(); return; }
            String discordId = event.getUser().getId();
            UUID uuid = reverseLinked.remove(discordId);
            if (uuid != null) {
                linkedAccounts.remove(uuid);
                database.removeLink(uuid);
                event.reply("Your Discord account has been unlinked from Minecraft.").setEphemeral(true).queue();
                Player p = Bukkit.getPlayer(uuid);
                if (p != null) p.sendMessage(ChatColor.RED + "Your account has been unlinked from Discord.");
            } else {
                event.reply("Your Discord is not linked to any Minecraft account.").setEphemeral(true).queue();
            }
        }

        /**
         * Posts a JSON body such as {"username":"bob","newPassword":"..."} with the x-api-key
         * header, asynchronously; the callback runs on an OkHttp thread and answers the
         * interaction there, publicly on success and ephemerally on failure.
         */
        private void sendPasswordChangeRequest(String username, String newPassword, SlashCommandInteractionEvent event) {
            JsonObject body = new JsonObject();
            body.addProperty("username", username);
            body.addProperty("newPassword", newPassword);
            Request request = new Request.Builder()
                    .url(apiUrl)
                    .header("x-api-key", apiKey)
                    .header("Content-Type", "application/json")
                    .post(RequestBody.create(body.toString(), MediaType.parse("application/json")))
                    .build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    event.reply(msgPasswordFailed + " " + e.getMessage()).setEphemeral(true).queue();
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        if (response.isSuccessful()) {
                            event.reply(msgPasswordChanged).queue();
                        } else {
                            event.reply(msgPasswordFailed + " (" + response.code() + ")").setEphemeral(true).queue();
                        }
                    } finally {
                        // Closing in finally releases the HTTP connection whether or not the reply
                        // call throws.
                        response.close();
                    }
                }
            });
        }
    }

    /**
     * Has no state of its own; it reads and writes the shared linkCodes map.
     */
    private class LinkManager {
        String generateCode(UUID uuid) {
            // For length 4: max is 9999, nextInt(10000) yields 0 to 9999, and %04d pads, so 42
            // becomes 0042.
            int max = (int) Math.pow(10, linkCodeLength) - 1;
            String code = String.format("%0" + linkCodeLength + "d", new SecureRandom().nextInt(max + 1));
            // Expiry is an absolute epoch second; with the default 300 seconds, a code made at
            // 1000 is valid while now is below 1300.
            long expires = Instant.now().getEpochSecond() + linkExpireSeconds;
            linkCodes.put(uuid, new LinkCode(code, expires));
            return code;
        }
        /**
         * Linear scan over pending codes; if two players happen to hold the same code, whichever
         * entry the map yields first wins.
         */
        UUID getUUIDFromCode(String code) {
            long now = Instant.now().getEpochSecond();
            for (Map.Entry<UUID, LinkCode> entry : linkCodes.entrySet()) {
                if (entry.getValue().code.equals(code) && entry.getValue().expires > now) {
                    return entry.getKey();
                }
            }
            return null;
        }
    }

    /**
     * One pending code and the epoch second at which it stops being accepted.
     */
    private static class LinkCode {
        String code;
        long expires;
        LinkCode(String code, long expires) { this.code = code; this.expires = expires; }
    }

    /**
     * Removes entries with expires at or before now, matching the strict greater-than check in
     * getUUIDFromCode, so a code is invalid from the same second it is pruned.
     */
    private class CodeExpiryTask extends BukkitRunnable {
        @Override
        public void run() {
            long now = Instant.now().getEpochSecond();
            linkCodes.entrySet().removeIf(entry -> entry.getValue().expires <= now);
        }
    }

    /**
     * MONITOR priority runs after other plugins, so a cancel by any of them is seen and the
     * message is not relayed; the player is passed only when embeds are on, which selects the
     * embed branch of sendToDiscord.
     */
    private class MinecraftChatListener implements Listener {
        @EventHandler(priority = EventPriority.MONITOR)
        public void onChat(AsyncPlayerChatEvent event) {
            if (event.isCancelled() || !mcToDc) return;
            Player p = event.getPlayer();
            String message = dcFormat.replace("%player%", p.getName()).replace("%message%", event.getMessage());
            sendToDiscord(chatChannelId, message, chatEmbedEnabled ? p : null, event.getMessage());
        }
    }

    /**
     * Posts either an embed or the plain message to the join-leave channel, and copies the plain
     * text to the console channel when that is a different channel and console logs are on.
     */
    private class JoinLeaveListener implements Listener {
        @EventHandler
        public void onJoin(PlayerJoinEvent event) {
            Player p = event.getPlayer();
            String msg = joinMessage.replace("%player%", p.getName());
            if (joinLeaveEmbed) {
                sendEmbed(joinLeaveChannelId, joinEmbedTitle.replace("%player%", p.getName()),
                        joinEmbedDesc.replace("%player%", p.getName()), joinEmbedColor);
            } else {
                sendToDiscord(joinLeaveChannelId, msg);
            }
            if (consoleChannelId != joinLeaveChannelId && consoleLogsEnabled) sendToDiscord(consoleChannelId, msg);
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            Player p = event.getPlayer();
            String msg = leaveMessage.replace("%player%", p.getName());
            if (joinLeaveEmbed) {
                sendEmbed(joinLeaveChannelId, leaveEmbedTitle.replace("%player%", p.getName()),
                        leaveEmbedDesc.replace("%player%", p.getName()), leaveEmbedColor);
            } else {
                sendToDiscord(joinLeaveChannelId, msg);
            }
            if (consoleChannelId != joinLeaveChannelId && consoleLogsEnabled) sendToDiscord(consoleChannelId, msg);
        }
    }

    /**
     * Relays every player and console command line to the console channel while show-commands is
     * on.
     */
    private class ConsoleCommandListener implements Listener {
        @EventHandler
        public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
            if (!consoleShowCommands) return;
            String msg = "`" + event.getPlayer().getName() + "` executed: `" + event.getMessage() + "`";
            sendConsoleMessage(msg);
        }

        @EventHandler
        public void onServerCommand(ServerCommandEvent event) {
            if (!consoleShowCommands) return;
            String msg = "Console executed: `" + event.getCommand() + "`";
            sendConsoleMessage(msg);
        }
    }

    // Collects log lines and sends them to Discord as one batch a short delay later, in as many messages as it needs
    private class ConsoleLogHandler extends Handler {
        /**
         * Guarded by synchronizing on logQueue, because publish is called from any thread that
         * logs.
         */
        private final Queue<String> logQueue = new LinkedList<>();
        /**
         * True while a flush is pending, so a burst of records schedules only one sendQueued.
         */
        private boolean taskScheduled = false;
        @Override
        public void publish(LogRecord record) {
            // Drops records when console forwarding is off, when the raw message is null, or when
            // it contains any filter string.
            if (!consoleEnabled) return;
            String msg = record.getMessage();
            if (msg == null) return;
            for (String filter : consoleFilters) {
                if (msg.contains(filter)) return;
            }
            // With show-errors off, SEVERE records are skipped; all other levels still pass.
            if (!consoleShowErrors && record.getLevel().getName().equals("SEVERE")) return;
            synchronized (logQueue) {
                logQueue.add(msg);
                if (!taskScheduled) {
                    taskScheduled = true;
                    // About 40 ticks, roughly two seconds; every record published in that window
                    // joins the same batch.
                    Bukkit.getScheduler().runTaskLaterAsynchronously(ZxSrv.this, this::sendQueued, 40L);
                }
            }
        }
        /**
         * Swaps the queue out under the lock and clears the flag, so records arriving during
         * sending start a new batch and schedule a new flush.
         */
        private void sendQueued() {
            List<String> batch;
            synchronized (logQueue) {
                batch = new ArrayList<>(logQueue);
                logQueue.clear();
                taskScheduled = false;
            }
            if (batch.isEmpty()) return;
            String combined = String.join("\n", batch);
            int limit = consoleEmbed ? 4000 : 1990; // Discord takes 2000 characters in a message, 4096 in an embed description
            do {
                // Splits at the last newline within the limit: 2500 characters with a newline at
                // 1500 give a first part of 1500. With no newline in range, lastIndexOf gives -1
                // and the next line cuts hard at the limit.
                int end = combined.length() <= limit ? combined.length() : combined.lastIndexOf('\n', limit);
                if (end <= 0) end = Math.min(limit, combined.length());
                String part = combined.substring(0, end);
                // The newline at the split point is stripped, so the next part starts with text.
                combined = combined.substring(end).replaceFirst("^\n", "");
                if (consoleEmbed) {
                    // Each part is wrapped in a code block so log text keeps its spacing and is
                    // not read as Discord markdown.
                    sendEmbed(consoleChannelId, "Console Log", "```\n" + part + "\n```", "#2c3e50");
                } else {
                    sendToDiscord(consoleChannelId, "```\n" + part + "\n```");
                }
            } while (!combined.isEmpty());
        }
        @Override public void flush() {}
        @Override public void close() throws SecurityException {}
    }

    /**
     * In-game /link: players only, refused when already linked, otherwise issues a fresh code that
     * replaces any earlier one.
     */
    private class LinkCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!accountLinkFeatureEnabled) { sender.sendMessage(ChatColor.RED + "Linking is disabled."); return true; }
            if (!(sender instanceof Player p)) { sender.sendMessage(ChatColor.RED + "Only players can use this command."); return true; }
            if (linkedAccounts.containsKey(p.getUniqueId())) { p.sendMessage(ChatColor.RED + msgAlreadyLinked); return true; }
            String code = linkManager.generateCode(p.getUniqueId());
            p.sendMessage(ChatColor.translateAlternateColorCodes('&', msgMinecraftCode.replace("%code%", code)));
            return true;
        }
    }

    /**
     * In-game /unlink: clears both maps and the table row when a link exists, otherwise tells the
     * player they are not linked.
     */
    private class UnlinkCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!accountLinkFeatureEnabled) { sender.sendMessage(ChatColor.RED + "Linking is disabled."); return true; }
            if (!(sender instanceof Player p)) { sender.sendMessage(ChatColor.RED + "Only players can use this command."); return true; }
            String discordId = linkedAccounts.remove(p.getUniqueId());
            if (discordId != null) {
                reverseLinked.remove(discordId);
                database.removeLink(p.getUniqueId());
                p.sendMessage(ChatColor.GREEN + "You have been unlinked from Discord.");
            } else {
                p.sendMessage(ChatColor.RED + "You are not linked.");
            }
            return true;
        }
    }

    /**
     * reload needs zxsrv.admin, while status has no permission check; an unknown subcommand is
     * ignored and still returns true so no usage text appears.
     */
    private class AdminCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (args.length == 0) { sender.sendMessage(ChatColor.RED + "Usage: /zxsrv reload|status"); return true; }
            if (args[0].equalsIgnoreCase("reload")) {
                if (!sender.hasPermission("zxsrv.admin")) { sender.sendMessage(ChatColor.RED + "No permission."); return true; }
                // reloadConfig rereads the file, so getConfig must be fetched again before
                // loadConfigValues runs.
                reloadConfig();
                config = getConfig();
                loadConfigValues();
                sender.sendMessage(ChatColor.GREEN + "Configuration reloaded.");
            } else if (args[0].equalsIgnoreCase("status")) {
                sender.sendMessage(ChatColor.GREEN + "zxSrv is running.");
                sender.sendMessage(ChatColor.GRAY + "Linked accounts: " + linkedAccounts.size());
                sender.sendMessage(ChatColor.GRAY + "Active link codes: " + linkCodes.size());
            }
            return true;
        }
    }

    /**
     * Plain-text send; returns quietly when the bot or channel is missing, and the failure
     * callback discards send errors.
     */
    private void sendToDiscord(long channelId, String message) {
        if (discordBot == null || discordBot.jda == null) return;
        TextChannel channel = discordBot.jda.getTextChannelById(channelId);
        if (channel != null) channel.sendMessage(message).queue(null, error -> {});
    }

    /**
     * Sends an embed only when chat embeds are on and a player is given; otherwise the formatted
     * text goes out as a plain message.
     */
    private void sendToDiscord(long channelId, String message, Player player, String originalMsg) {
        if (discordBot == null || discordBot.jda == null) return;
        TextChannel channel = discordBot.jda.getTextChannelById(channelId);
        if (channel == null) return;
        if (chatEmbedEnabled && player != null) {
            EmbedBuilder eb = new EmbedBuilder();
            eb.setTitle(chatEmbedTitle);
            eb.setDescription(message);
            eb.setFooter(chatEmbedFooter, null);
            try { eb.setColor(Color.decode(chatEmbedColor)); } catch (Exception e) { eb.setColor(Color.CYAN); }
            channel.sendMessageEmbeds(eb.build()).queue();
        } else {
            channel.sendMessage(message).queue();
        }
    }

    /**
     * Titled, colored embed send used by the join-leave and console paths; returns quietly when
     * the bot or channel is missing.
     */
    private void sendEmbed(long channelId, String title, String description, String colorHex) {
        if (discordBot == null || discordBot.jda == null) return;
        TextChannel channel = discordBot.jda.getTextChannelById(channelId);
        if (channel == null) return;
        EmbedBuilder eb = new EmbedBuilder();
        eb.setTitle(title);
        eb.setDescription(description);
        try { eb.setColor(Color.decode(colorHex)); } catch (Exception e) { eb.setColor(Color.CYAN); }
        channel.sendMessageEmbeds(eb.build()).queue();
    }

    /**
     * Gated on consoleLogsEnabled, the feature flag, not on consoleEnabled, which only the log
     * handler checks.
     */
    private void sendConsoleMessage(String msg) {
        if (!consoleLogsEnabled) return;
        sendToDiscord(consoleChannelId, msg);
    }

    /**
     * Returns null when the server has no stored name for this UUID.
     */
    private String getOfflinePlayerName(UUID uuid) {
        return Bukkit.getOfflinePlayer(uuid).getName();
    }

    /**
     * Pushes LuckPerms groups to Discord: for each mapped group, the role is added if the player
     * has the group and removed if not. With vip mapped to a role and groups {vip}, that role is
     * granted; roles without a mapping are never touched.
     */
    private void syncDiscordRolesFromMinecraft(UUID uuid) {
        if (luckPerms == null || !rankBridgeFeatureEnabled) return;
        String discordId = linkedAccounts.get(uuid);
        if (discordId == null) return;
        Guild guild = discordBot.jda.getGuildById(guildId);
        if (guild == null) return;
        Member member = guild.getMemberById(discordId);
        if (member == null) return;

        User lpUser = luckPerms.getUserManager().getUser(uuid);
        if (lpUser == null) return;
        // Inheritance node keys look like group.vip, so stripping the prefix gives the plain group
        // names used as mapping keys.
        Set<String> groups = lpUser.getNodes().stream()
                .filter(node -> node instanceof InheritanceNode)
                .map(node -> node.getKey())
                .map(s -> s.replace("group.", ""))
                .collect(Collectors.toSet());

        for (Map.Entry<String, String> entry : mcToDiscordRoles.entrySet()) {
            String group = entry.getKey();
            String roleId = entry.getValue();
            Role role = guild.getRoleById(roleId);
            // Mapped role ids that no longer exist in the guild are skipped.
            if (role == null) continue;
            if (groups.contains(group)) {
                if (!member.getRoles().contains(role)) {
                    guild.addRoleToMember(member, role).queue();
                }
            } else {
                if (member.getRoles().contains(role)) {
                    guild.removeRoleFromMember(member, role).queue();
                }
            }
        }
    }

    /**
     * Pulls Discord roles into LuckPerms: collects the groups mapped from the member's current
     * roles and then makes them the player's only inherited groups.
     */
    private void syncMinecraftRolesFromDiscord(String discordId) {
        if (luckPerms == null || !rankBridgeFeatureEnabled) return;
        UUID uuid = reverseLinked.get(discordId);
        if (uuid == null) return;
        Guild guild = discordBot.jda.getGuildById(guildId);
        if (guild == null) return;
        Member member = guild.getMemberById(discordId);
        if (member == null) return;

        // Role ids as strings, because the discordToMcGroups keys are the role ids read from
        // config.
        Set<String> roleIds = member.getRoles().stream().map(ISnowflake::getId).collect(Collectors.toSet());
        Set<String> groupsToAdd = new HashSet<>();
        for (Map.Entry<String, String> entry : discordToMcGroups.entrySet()) {
            if (roleIds.contains(entry.getKey())) {
                groupsToAdd.add(entry.getValue());
            }
        }

        // Replaces all inherited groups with the ones mapped from the member's Discord roles
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            UserManager userManager = luckPerms.getUserManager();
            // Inside modifyUser every inheritance node is removed before the mapped ones are
            // added. With R1 mapped to vip and a member holding only R1, the player ends with
            // group.vip alone; with no mapped roles, no groups remain.
            userManager.modifyUser(uuid, user -> {
                user.getNodes().stream()
                        .filter(node -> node instanceof InheritanceNode)
                        .forEach(user.data()::remove);
                for (String group : groupsToAdd) {
                    user.data().add(Node.builder("group." + group).build());
                }
            });
        });
    }
}
