/* Stand-in for the Bukkit API (org.bukkit), not the real one: only the members FoxGate, bStats and the host example call. */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);
}
