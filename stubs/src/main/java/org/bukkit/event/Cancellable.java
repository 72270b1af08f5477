package org.bukkit.event;

/** Stand-in for the Bukkit API's Cancellable, not the real one. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
