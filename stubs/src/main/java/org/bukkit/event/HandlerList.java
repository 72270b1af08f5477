package org.bukkit.event;

/**
 * Stand-in for the Bukkit API's HandlerList, not the real one: each event type holds one, as
 * Bukkit requires; the stand-in's plugin manager finds the handlers by the event's type.
 */
public class HandlerList {
}
