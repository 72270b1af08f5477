package org.bukkit.event;

/** Stand-in for the Bukkit API's EventPriority, not the real one: handlers run from LOWEST to MONITOR. */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
