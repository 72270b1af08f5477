/*
 * Boots the shared FoxGate core as a ViaProxy plugin. onEnable marks the platform, fills the
 * static fields of SharedFunctions and registers this object on the event bus, which is what makes
 * the start and stop handlers run at all. The start event enables FoxGateAPI on the common pool,
 * and the stop event waits for the unload to finish.
 */
package prideria.foxgate.boostrap;

import java.util.concurrent.CompletableFuture;

import net.lenni0451.lambdaevents.EventHandler;
import net.raphimc.viaproxy.ViaProxy;
import net.raphimc.viaproxy.plugins.ViaProxyPlugin;
import net.raphimc.viaproxy.plugins.events.ProxyStartEvent;
import net.raphimc.viaproxy.plugins.events.ProxyStopEvent;

import org.apache.logging.log4j.LogManager;

import prideria.foxgate.proxy.common.CFLog4J;
import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.PlatformType;
import prideria.foxgate.proxy.common.SharedFunctions;
import prideria.foxgate.proxy.viaproxy.LoggerWrapper;

public final class FoxViaProxy extends ViaProxyPlugin {
    private final FoxGateAPI api = FoxGateAPI.INSTANCE;
    /**
     * A fixed value reported as the platform version; it is not read from the running proxy.
     */
    private final String platformVersion = "3.4.0";

    @Override
    public void onEnable() {
        PlatformType.setPlatform(PlatformType.T.VIAPROXY);
        
        SharedFunctions.logger = new LoggerWrapper(LogManager.getLogger("Geyser"));

        SharedFunctions.platformVersion = this.platformVersion;
        // The shared path is the parent of this plugin's data folder.
        SharedFunctions.path = this.getDataFolder().getParentFile().toPath();
        SharedFunctions.ver = this.getVersion();
        // Without this registration, neither @EventHandler method below is ever called.
        ViaProxy.EVENT_MANAGER.register(this);
    }

    @EventHandler
    public void onProxyStart(final ProxyStartEvent event) {
        // Runs on the common pool, so the start event returns at once; a failed enable stops the
        // task before the console filter and update check.
        CompletableFuture.runAsync(() -> {
            SharedFunctions.header();
            
            try {
                api.enable(this, ViaProxy.getCurrentProxyServer()).join();
            } catch (Exception ignored) {
                SharedFunctions.logger.severe("Plugin disabled for cause of an unexcepted error.");
                return;
            }

            try {
                new CFLog4J();
            } catch (Throwable ignored) {
                SharedFunctions.logger.info("Your server doesn't support Console Filter.");
            }

            SharedFunctions.checkForUpdates();
        });
    }

    @EventHandler
    public void onProxyStop(final ProxyStopEvent event) {
        // Unload runs on the common pool, and this handler waits for it before the proxy exits.
        CompletableFuture.runAsync(() -> {
            api.unload();
        }).join();
    }
}
