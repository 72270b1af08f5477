/* Stand-in for the Velocity API (com.velocitypowered.api), not the real one: only the members FoxGate and bStats call. */
package com.velocitypowered.api.scheduler;

/** A task handed to the scheduler. */
public interface ScheduledTask {
}
