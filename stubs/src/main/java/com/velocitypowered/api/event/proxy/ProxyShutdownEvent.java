/* Stand-in for the Velocity API (com.velocitypowered.api), not the real one: only the members FoxGate and bStats call. */
package com.velocitypowered.api.event.proxy;

/** Fired when the proxy stops. */
public final class ProxyShutdownEvent {
}
