package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

/** Stand-in for the Bukkit API's Plugin, not the real one: the members the plugin and bStats call. */
public interface Plugin {
    File getDataFolder();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    boolean isEnabled();
}
