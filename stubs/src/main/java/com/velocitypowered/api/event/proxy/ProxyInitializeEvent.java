/* Stand-in for the Velocity API (com.velocitypowered.api), not the real one: only the members FoxGate and bStats call. */
package com.velocitypowered.api.event.proxy;

/** Fired once the proxy has loaded its plugins. */
public final class ProxyInitializeEvent {
}
