/*
 * Starts the plugin on the Velocity proxy, which injects the server, logger and data folder.
 * Initialization passes these to the FoxAntiVPNAPI singleton through load, then enable registers
 * listeners. After that it optionally starts metrics, registers the "foxgate" command with alias
 * "foxav", and checks for a newer release. On proxy shutdown it closes the database connection if
 * one is open, then calls shutdown on the FoxPlayer.
 */
package prideria.foxantivpn.proxy.velocity;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.sql.SQLException;

import org.slf4j.Logger;

import prideria.foxantivpn.proxy.velocity.utils.CommandManager;
import prideria.foxantivpn.proxy.velocity.utils.Metrics;

/**
 * Velocity reads this metadata to identify the plugin. The version here is repeated in the version
 * field below, which is what the update check compares.
 */
@Plugin(
id = "FoxGate",
name = "FoxGate",
version = "1.0.5-pre1",
description = "An antivpn customizable for your server 1.7.x to latest minecraft version.",
url = "https://www.plugin-team.example/discord",
authors = {"ExampleDev"})
public final class FoxAntiVPN {
    private final ProxyServer server;
    private final Logger logger;
    private final Path directory;
    private final FoxAntiVPNAPI api = FoxAntiVPNAPI.INSTANCE;
    final String version = "1.0.5-pre1";

    // Called by Velocity's injector. It only stores its arguments, because the API is not loaded
    // until the proxy fires its initialize event.
    @Inject
    public FoxAntiVPN(
    ProxyServer server,
    Injector injector,
    Logger logger,
    @DataDirectory Path path) {
        this.server = server;
        this.logger = logger;
        this.directory = path;
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // The lookup pool is shut down whether or not a database connection exists or closes
        // cleanly.
        if (api.getDatabase().connection() != null) {
            try {
                // The connection is closed only if it is still open, so an already closed
                // connection is left alone.
                if (!api.getDatabase().connection().isClosed()) {
                    api.getDatabase().connection().close();
                }
            } catch (SQLException e) {
                logger.error("Error while shutting down the database connection", e);
            }
        }

        api.getFoxPlayer().shutdown();
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        // load must run first, because enable uses the proxy and plugin that load stores, and the
        // config read below comes from the files manager that load creates.
        api.load(this, server, logger, directory, version);
        header();
        api.enable();

        // Metrics stay on unless "metrics.enabled" is explicitly false.
        if (api.getFiles().getConfig().getBoolean("metrics.enabled", true)) {
            int pluginId = 22969;
            new Metrics(this, server, logger, directory, pluginId);
        } else {
            logger.info("Metrics disabled in config, ignoring it...");
        }

        server.getCommandManager().register("foxgate", new CommandManager(), "foxav");

        // Runs on the initialize thread, so a slow reply can delay startup by up to the 3-second
        // connect and read timeouts.
        checkForUpdates();
    }

    private void header() {
        logCentered("");
        logCentered("______           _____         _        ");
        logCentered("|  ___|         |  __ \\       | |       ");
        logCentered("| |_  ___ __  __| |  \\/  __ _ | |_  ___ ");
        logCentered("|  _|/ _ \\\\ \\/ /| | __  / _` || __|/ _ \\");
        logCentered("| | | (_) |>  < | |_\\ \\| (_| || |_|  __/");
        logCentered("\\_|  \\___//_/\\_\\ \\____/ \\__,_| \\__|\\___|");
        logCentered("Powered by https://www.plugin-team.example/");
        logCentered("Review this plugin on SpigotMC!");
        logCentered("https://www.spigotmc.org/resources/116596/");
        logCentered("");
        logCentered("    Created by ExampleDev");
        logCentered("    Running on: " + server.getVersion().getName());
        logCentered("");
    }
    
    // Left-pads to center within 53 characters using integer division. A 40-character message gets
    // (53 - 40) / 2 = 6 spaces, and a message of 53 characters or more gets none, because the loop
    // does not run for zero or negative padding.
    private void logCentered(String message) {
        int lineWidth = 53;
        int messageWidth = message.length();
        int padding = (lineWidth - messageWidth) / 2;
    
        StringBuilder paddedMessage = new StringBuilder();
        for (int i = 0; i < padding; i++) {
            paddedMessage.append(" ");
        }
        paddedMessage.append(message);
    
        logger.info(paddedMessage.toString());
    }

    private void checkForUpdates() {
        try {
            // Skipped only when "notifies.update" is explicitly false.
            if (api.getFiles().getConfig().getBoolean("notifies.update", true) == false) return;

            URL url = new URL("https://api.spigotmc.org/legacy/update.php?resource=116596");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setUseCaches(false);

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream()));
                // Only the first line of the body is taken as the latest version.
                String latestVersion = reader.readLine();

                // This is a plain string comparison, not an ordering, so any difference from the
                // local version produces the warning, even when the local build is newer.
                if (!latestVersion.equals(version)) {
                    logger.warn("[UPDATER] A new version of this plugin has been found.");
                    logger.warn("[UPDATER] Your version is: " + version);
                    logger.warn("[UPDATER] Latest version is: " + latestVersion);
                    logger.warn("[UPDATER] Download it at: https://www.spigotmc.org/resources/111260/");
                } else {
                    logger.info("[UPDATER] You are currently using the latest version.");
                }

                reader.close();
                connection.disconnect();
            } else {
                logger.warn("[UPDATER] Failed to check for new updates!");
            }
        } catch (IOException e) {
            logger.warn("[UPDATER] Failed to check for new updates!");
        }
    }
}
