/*
 * Boots the shared FoxGate core on a Velocity proxy. The injected constructor marks the platform
 * and fills SharedFunctions with the logger, version, proxy version and data path. The initialize
 * event then, on an async task, enables FoxGateAPI, tries the console filter, starts metrics when
 * allowed and checks for updates; the shutdown event unloads the API. Setting
 * SharedFunctions.logger in the constructor is what lets the later async handlers log.
 */
package prideria.foxgate.boostrap;

import com.google.inject.Inject;
import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Dependency;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.File;
import java.nio.file.Path;
import java.util.logging.Logger;

import prideria.foxgate.proxy.common.CFLog4J;
import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.PlatformType;
import prideria.foxgate.proxy.common.SharedFunctions;
import prideria.foxgate.proxy.velocity.LoggerWrapper;
import prideria.foxgate.proxy.velocity.Metrics;

@Plugin(id = "foxgate", name = "FoxGate", version = "1.1.2", description = "An antivpn customizable for your server 1.3.x to latest minecraft version. (Free Edition)",
        url = "https://plugin-site.example/", authors = {"ExampleDev"}, dependencies = {@Dependency(id = "luckperms", optional = true), @Dependency(id = "tcpshield", optional = true)})
public final class FoxVelocity {
    FoxGateAPI api = FoxGateAPI.INSTANCE;
    private final ProxyServer server;
    private final Logger logger;
    private final File dataFolder;
    private Plugin plugin;
    private org.slf4j.Logger slf4jLogger;
    private String version = "N/A";

    @Inject
    public FoxVelocity(final ProxyServer server, final org.slf4j.Logger logger, final @DataDirectory Path dataDirectory) {
        // Set first, so any shared code that asks PlatformType already sees Velocity.
        PlatformType.setPlatform(PlatformType.T.VELOCITY);
        this.server = server;
        this.slf4jLogger = logger;
        this.logger = new LoggerWrapper(logger);
        // A FoxGate folder that sits beside the injected data directory; it is used only as the
        // metrics data path.
        this.dataFolder = new File(dataDirectory.toFile().getParentFile(), "FoxGate");
        // Reads this class's own @Plugin annotation, so the version reported is the one declared
        // on the class.
        this.plugin = getClass().getDeclaredAnnotation(Plugin.class);
        this.version = plugin.version();
        SharedFunctions.logger = this.logger;
        SharedFunctions.ver = this.version;
        SharedFunctions.platformVersion = server.getVersion().getVersion();
        // Here dataDirectory is the injected data directory, not the dataFolder field, so the shared
        // path is its parent folder.
        SharedFunctions.path = dataDirectory.getParent();
    }

    @Subscribe(async = true)
    public EventTask onProxyInitialization(ProxyInitializeEvent event) {
        // The whole startup runs inside EventTask.async, so the blocking join() below does not
        // hold the event thread.
        return EventTask.async(() -> {
            SharedFunctions.header();

            try{
                // A failed enable ends the task here, and the console filter, metrics and update
                // check are skipped.
                api.enable(this, server).join();
            } catch (Exception ignored) {
                SharedFunctions.logger.severe("Plugin disabled for cause of an unexcepted error.");
                return;
            }

            try {
                // Catches Throwable, so a missing class or any other error only logs a notice.
                new CFLog4J();
            } catch (Throwable ignored) {
                SharedFunctions.logger.info("Your server doesn't support Console Filter.");
            }

            try {
                // Metrics start when the config key is true or absent, since true is the default;
                // any exception while reading the config or starting metrics is swallowed.
                if (api.getFiles().getConfig().getBoolean("configuration.metrics", true)) {
                    new Metrics(this, server, slf4jLogger, this.dataFolder.toPath(), 22969);
                } else {
                    SharedFunctions.logger.info("Metrics disabled in config, ignoring it...");
                }
            } catch (Exception ignored) {}

            SharedFunctions.checkForUpdates();
        });
    }

    @Subscribe(async = true)
    public EventTask onProxyShutdown(ProxyShutdownEvent event) {
        return EventTask.async(() -> {
            // Unloading also runs on the async event task rather than the calling thread.
            api.unload();
        });
    }

}
