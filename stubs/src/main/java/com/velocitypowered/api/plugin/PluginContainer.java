/* Stand-in for the Velocity API (com.velocitypowered.api), not the real one: only the members FoxGate and bStats call. */
package com.velocitypowered.api.plugin;

/** One loaded plugin. */
public interface PluginContainer {
    PluginDescription getDescription();
}
