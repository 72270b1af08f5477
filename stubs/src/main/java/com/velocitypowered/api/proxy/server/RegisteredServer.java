/* Stand-in for the Velocity API (com.velocitypowered.api), not the real one: only the members FoxGate and bStats call. */
package com.velocitypowered.api.proxy.server;

/** A backend server behind the proxy. */
public interface RegisteredServer {
}
