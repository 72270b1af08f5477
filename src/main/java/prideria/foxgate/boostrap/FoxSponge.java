/*
 * Boots the shared FoxGate core on Sponge. The injected constructor marks the platform, installs
 * the logger and fills the static fields of SharedFunctions. The engine starting event then
 * enables FoxGateAPI and the extras, and the stopping event unloads it. The constructor has to run
 * before the starting listener, because header(), enable and the failure messages all log through
 * SharedFunctions.logger.
 */
package prideria.foxgate.boostrap;

import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.logging.Logger;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.spongepowered.api.Game;
import org.spongepowered.api.Platform;
import org.spongepowered.api.Server;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.lifecycle.StartingEngineEvent;
import org.spongepowered.api.event.lifecycle.StoppingEngineEvent;
import org.spongepowered.plugin.PluginContainer;
import org.spongepowered.plugin.builtin.jvm.Plugin;

import prideria.foxgate.proxy.common.CFLog4J;
import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.PlatformType;
import prideria.foxgate.proxy.common.SharedFunctions;
import prideria.foxgate.proxy.sponge.LoggerWrapper;

@Plugin("foxsponge")
public class FoxSponge {
    private final FoxGateAPI api = FoxGateAPI.INSTANCE;
    private Logger logger = null;
    private PluginContainer plugin;
    private Game game;
    public static ClassLoader classLoader;

    @Inject
    public FoxSponge(final Injector injector) {
        PlatformType.setPlatform(PlatformType.T.SPONGE);
        // Wraps the Log4j logger taken from the injector so the rest of the code can log through a
        // java.util.logging Logger.
        this.logger = new LoggerWrapper(injector.getInstance(org.apache.logging.log4j.Logger.class));
        this.game = injector.getInstance(Game.class);
        this.plugin = injector.getInstance(PluginContainer.class);

        SharedFunctions.logger = this.logger;

        ArtifactVersion version = plugin.metadata().version();
        // Rebuilds the version as major.minor.incremental from the plugin metadata, then removes
        // any "-pv" text from the result.
        SharedFunctions.ver = (version.getMajorVersion() + "." + version.getMinorVersion() + "." + version.getIncrementalVersion()).replace("-pv", "");
        SharedFunctions.platformVersion = game.platform().container(Platform.Component.IMPLEMENTATION).metadata().version().toString();
        // The data folder is an absolute path to a FoxGate folder inside the game directory, not
        // the plugin's own config folder.
        SharedFunctions.path = game.gameDirectory().toAbsolutePath().resolve("FoxGate");
        
        this.classLoader = this.getClass().getClassLoader();
    }

    @Listener
    public void onServerStarting(final StartingEngineEvent<Server> event) {
        SharedFunctions.header();

        try {
            // join() holds this event until enabling finishes; if it throws, the method returns,
            // so the console filter and update check never run.
            this.api.enable(this.plugin, this.game).join();
        } catch (Exception ignored) {
            SharedFunctions.logger.severe("Plugin disabled for cause of an unexcepted error.");
            return;
        }

        try {
            // Catches Throwable, so an error such as a class missing on this server only logs a
            // notice instead of ending startup.
            new CFLog4J();
        } catch (Throwable ignored) {
            SharedFunctions.logger.info("Your server doesn't support Console Filter.");
        }

        SharedFunctions.checkForUpdates();
    }

    @Listener
    public void onServerStopping(final StoppingEngineEvent<Server> event) {
        this.api.unload();
    }
}
