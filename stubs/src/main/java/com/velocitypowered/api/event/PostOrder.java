/* Stand-in for the Velocity API (com.velocitypowered.api), not the real one: only the members FoxGate and bStats call. */
package com.velocitypowered.api.event;

/** The order listeners of one event are called in. */
public enum PostOrder {
    FIRST, EARLY, NORMAL, LATE, LAST
}
