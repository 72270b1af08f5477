/* Stand-in for the Bukkit API (org.bukkit), not the real one: only the members FoxGate, bStats and the host example call. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** The plugin of that name, or null when none is loaded. */
    Plugin getPlugin(String name);

    /** Registers every @EventHandler method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Hands the event to the registered handlers of its type, by priority, on this thread. */
    void callEvent(Event event);
}
