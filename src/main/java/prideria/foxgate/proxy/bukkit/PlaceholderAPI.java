/*
 * Fills PlaceholderAPI placeholders into text for a player when that plugin is loaded, reaching
 * its setPlaceholders method by reflection; otherwise, or for null input, the text comes back
 * unchanged.
 */
package prideria.foxgate.proxy.bukkit;

import java.lang.reflect.Method;

import org.bukkit.Server;
import org.bukkit.entity.Player;

import prideria.foxgate.proxy.common.FoxGateAPI;

public class PlaceholderAPI {

    private static FoxGateAPI api = FoxGateAPI.INSTANCE;

    public static String apply(Object player, String text) {
        if (player == null || text == null) {
            return text;
        }

        if (((Server) api.getProxy()).getPluginManager().getPlugin("PlaceholderAPI") != null) {
            try {
                Class<?> placeholderClass = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
                Method setPlaceholders = placeholderClass.getMethod("setPlaceholders", Player.class,
                        String.class);
                return (String) setPlaceholders.invoke(null, player, text);
            } catch (Exception e) {
                return text;
            }
        }

        return text;
    }
}
