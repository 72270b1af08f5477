package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in for the Bukkit API's BukkitScheduler, not the real one. */
public interface BukkitScheduler {
    /** Runs the task on the server's main thread at its next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);
}
