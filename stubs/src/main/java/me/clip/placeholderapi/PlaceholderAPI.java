/* Stand-in for PlaceholderAPI (me.clip.placeholderapi), not the real plugin. */
package me.clip.placeholderapi;

import org.bukkit.entity.Player;

/** Replaces the placeholders it knows for the given player, %player_name%; other text stays as it is. */
public final class PlaceholderAPI {
    private PlaceholderAPI() {}

    public static String setPlaceholders(Player player, String text) {
        if (player == null || text == null) {
            return text;
        }
        return text.replace("%player_name%", player.getName());
    }
}
