/* Stand-in for the Bukkit API (org.bukkit), not the real one: only the members FoxGate, bStats and the host example call. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A named command with aliases. */
public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();

    protected Command(String name) {
        this.name = name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }
}
