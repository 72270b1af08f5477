// Stand-in for ViaProxy's ConsoleCommandEvent, not the real one: a line typed on the console, or
// fired by a plugin; a handler that takes the command cancels it.
package net.raphimc.viaproxy.plugins.events;

import net.raphimc.viaproxy.plugins.events.types.EventCancellable;

public class ConsoleCommandEvent extends EventCancellable {
    private final String command;
    private final String[] args;

    public ConsoleCommandEvent(String command, String[] args) {
        this.command = command;
        this.args = args;
    }

    public String getCommand() {
        return command;
    }

    public String[] getArgs() {
        return args;
    }
}
