package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.logging.log4j.LogManager;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Stand-in for the Bukkit API's JavaPlugin, not the real one. The host creates the plugin's main
 * class with its no-argument constructor, then calls {@link #init} (the real server does this in
 * its plugin class loader) and {@link #setEnabled}. The plugin's logger hands its records on to
 * log4j, as the servers do, with the "[name] " prefix of Bukkit's plugin logger.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;

    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        String name = description.getName();
        org.apache.logging.log4j.Logger log4j = LogManager.getLogger(name);
        // Each plugin instance its own logger, not registered with the JDK's LogManager.
        this.logger = new Logger(name, null) {};
        this.logger.setUseParentHandlers(false);
        this.logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                int level = record.getLevel().intValue();
                log4j.log(level >= Level.SEVERE.intValue() ? org.apache.logging.log4j.Level.ERROR
                        : level >= Level.WARNING.intValue() ? org.apache.logging.log4j.Level.WARN
                        : level >= Level.INFO.intValue() ? org.apache.logging.log4j.Level.INFO
                        : org.apache.logging.log4j.Level.DEBUG, "[" + name + "] " + record.getMessage(), record.getThrown());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
    }

    public void onEnable() {}

    public void onDisable() {}

    /** Enables or disables the plugin, calling onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** The command of that name from this plugin's plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public final Server getServer() {
        return server;
    }
}
