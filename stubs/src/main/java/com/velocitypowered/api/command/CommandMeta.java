/* Stand-in for the Velocity API (com.velocitypowered.api), not the real one: only the members FoxGate and bStats call. */
package com.velocitypowered.api.command;

import java.util.Collection;

/** The names and owner a command is registered under. */
public interface CommandMeta {
    Collection<String> getAliases();

    Object getPlugin();

    interface Builder {
        Builder aliases(String... aliases);

        Builder plugin(Object plugin);

        CommandMeta build();
    }
}
