/* Stand-in for the Velocity API (com.velocitypowered.api), not the real one: only the members FoxGate and bStats call. */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

/** The proxy's console. */
public interface ConsoleCommandSource extends CommandSource {
}
