/* Stand-in for the Velocity API (com.velocitypowered.api), not the real one: only the members FoxGate and bStats call. */
package com.velocitypowered.api.plugin;

import java.util.Optional;

/** What velocity-plugin.json says about a plugin. */
public interface PluginDescription {
    Optional<String> getVersion();
}
