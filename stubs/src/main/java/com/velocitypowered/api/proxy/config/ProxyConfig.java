/* Stand-in for the Velocity API (com.velocitypowered.api), not the real one: only the members FoxGate and bStats call. */
package com.velocitypowered.api.proxy.config;

/** The proxy's settings. */
public interface ProxyConfig {
    boolean isOnlineMode();
}
