/* Stand-in for the Velocity API (com.velocitypowered.api), not the real one: only the members FoxGate and bStats call. */
package com.velocitypowered.api.command;

import java.util.List;

/** A command taking its arguments as a string array, with suggestions. */
public interface SimpleCommand extends Command {
    void execute(Invocation invocation);

    default List<String> suggest(Invocation invocation) {
        return List.of();
    }

    default boolean hasPermission(Invocation invocation) {
        return true;
    }

    /** One run: who, under which alias, with which arguments ("fg " gives one empty argument). */
    interface Invocation {
        CommandSource source();

        String[] arguments();

        String alias();
    }
}
