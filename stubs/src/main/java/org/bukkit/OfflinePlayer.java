package org.bukkit;

/** Stand-in for the Bukkit API's OfflinePlayer, not the real one. */
public interface OfflinePlayer {
    String getName();
}
