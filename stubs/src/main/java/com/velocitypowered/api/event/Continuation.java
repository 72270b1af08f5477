/* Stand-in for the Velocity API (com.velocitypowered.api), not the real one: only the members FoxGate and bStats call. */
package com.velocitypowered.api.event;

/** Lets an event task tell the event manager that it has finished. */
public interface Continuation {
    void resume();

    void resumeWithException(Throwable exception);
}
