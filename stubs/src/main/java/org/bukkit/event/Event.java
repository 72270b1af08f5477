package org.bukkit.event;

/** Stand-in for the Bukkit API's Event, not the real one. */
public abstract class Event {
    private final boolean async;

    public Event() {
        this(false);
    }

    /** An asynchronous event is fired off the server's main thread. */
    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() {
        return async;
    }
}
