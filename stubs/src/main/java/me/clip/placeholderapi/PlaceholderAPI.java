// Stand-in for PlaceholderAPI: fills the player's own placeholders; any other placeholder stays as written.
package me.clip.placeholderapi;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private PlaceholderAPI() {}

    public static String setPlaceholders(Player player, String text) {
        return text.replace("%player_name%", player.getName()).replace("%player_uuid%", player.getUniqueId().toString());
    }
}
