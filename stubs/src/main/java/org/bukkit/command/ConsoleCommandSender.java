package org.bukkit.command;

/** Stand-in for the Bukkit API's ConsoleCommandSender, not the real one. */
public interface ConsoleCommandSender extends CommandSender {
}
