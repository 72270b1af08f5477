/* Stand-in for the Bukkit API (org.bukkit), not the real one: only the members FoxGate, bStats and the host example call. */
package org.bukkit.event;

/**
 * Each event type holds one, as Bukkit requires; the host's plugin manager finds the handlers by
 * the event's type.
 */
public class HandlerList {
}
