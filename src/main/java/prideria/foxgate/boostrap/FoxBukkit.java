/*
 * Starts FoxGate on a Bukkit-family server. It marks the platform as backend, fills
 * SharedFunctions' static logger, plugin version, server version and plugins path, and prints the
 * header before enabling FoxGateAPI. If enabling fails, onEnable logs and returns before the
 * console filter and the update check. onDisable unloads the API.
 */
package prideria.foxgate.boostrap;

import org.bukkit.plugin.java.JavaPlugin;

import prideria.foxgate.proxy.common.CFLog4J;
import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.PlatformType;
import prideria.foxgate.proxy.common.SharedFunctions;

/**
 * The Bukkit (Spigot, Paper, Folia) start class named in plugin.yml.
 */
public final class FoxBukkit extends JavaPlugin {

    @Override
    public void onEnable() {
        PlatformType.setPlatform(PlatformType.T.BACKEND);

        SharedFunctions.logger = getLogger();
        SharedFunctions.ver = getDescription().getVersion();
        SharedFunctions.platformVersion = getServer().getVersion();
        // The parent of the data folder is the plugins directory, not FoxGate's own folder.
        SharedFunctions.path = getDataFolder().getParentFile().toPath();

        SharedFunctions.header();

        try {
            // join blocks onEnable until enabling finishes; a failed future surfaces here as an
            // exception.
            FoxGateAPI.INSTANCE.enable(this, getServer()).join();
        } catch (Exception ignored) {
            SharedFunctions.logger.severe("Plugin disabled for cause of an unexcepted error.");
            return;
        }

        try {
            // Throwable is caught because a host without log4j-core fails with a linkage error,
            // which is not an Exception.
            new CFLog4J();
        } catch (Throwable ignored) {
            SharedFunctions.logger.info("Your server doesn't support Console Filter.");
        }

        SharedFunctions.checkForUpdates();
    }

    @Override
    public void onDisable() {
        // Runs even when enable failed and onEnable returned early.
        FoxGateAPI.INSTANCE.unload();
    }
}
