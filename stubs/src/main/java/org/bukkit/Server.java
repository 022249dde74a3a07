// Stand-in for the Bukkit API's server: the members that zxSrv and the stand-ins call.
package org.bukkit;

import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Only the members listed here exist, a small part of Bukkit's Server.
 */
public interface Server {
    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    BukkitScheduler getScheduler();
    ConsoleCommandSender getConsoleSender();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    OfflinePlayer getOfflinePlayer(String name);
    int broadcastMessage(String message);
    boolean dispatchCommand(CommandSender sender, String commandLine);
}
