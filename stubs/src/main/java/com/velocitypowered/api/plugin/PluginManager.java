/* Stand-in for the Velocity API (com.velocitypowered.api), not the real one: only the members FoxGate and bStats call. */
package com.velocitypowered.api.plugin;

import java.util.Optional;

/** The loaded plugins. */
public interface PluginManager {
    Optional<PluginContainer> fromInstance(Object instance);
}
