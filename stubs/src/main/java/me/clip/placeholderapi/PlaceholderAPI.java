package me.clip.placeholderapi;

import org.bukkit.entity.Player;

/**
 * Stand-in for PlaceholderAPI's PlaceholderAPI class, not the real plugin: it replaces the
 * placeholders it knows for the given player, %player_name%, and leaves every other text as it is.
 */
public final class PlaceholderAPI {
    private PlaceholderAPI() {}

    public static String setPlaceholders(Player player, String text) {
        if (player == null || text == null) {
            return text;
        }
        return text.replace("%player_name%", player.getName());
    }
}
