package org.bukkit.scheduler;

/** Stand-in for the Bukkit API's BukkitTask, not the real one: a task given to the scheduler. */
public interface BukkitTask {
}
