/*
 * Holds the state shared across the Velocity side as a single enum instance. load stores the
 * plugin, proxy, logger, data folder and version, and creates the files manager, the FoxPlayer and
 * the database manager. enable registers the event listener, and other code reaches these objects
 * through the getters, which return null until load has run. It also keeps the command sources
 * that turned verbose on and relays lookup messages to them.
 */
package prideria.foxantivpn.proxy.velocity;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;

import prideria.foxantivpn.listeners.VelocityListener;
import prideria.foxantivpn.proxy.velocity.utils.DatabaseManager;
import prideria.foxantivpn.proxy.velocity.utils.FilesManager;
import prideria.foxantivpn.proxy.velocity.utils.FoxPlayer;

public enum FoxAntiVPNAPI {
    INSTANCE;

    private FoxAntiVPN plugin;
    private String version;
    private FilesManager files;
    /**
     * A sender appears here at most once, since toggleVerbose is the only method that adds and it
     * adds only when the sender is absent.
     */
    private List<CommandSource> verboseSenders = new ArrayList<>();
    private FoxPlayer foxPlayer;
    protected DatabaseManager dbManager;
    private ProxyServer proxy;
    private Logger logger;
    private Path path;

    /**
     * A database connection is attempted straight away. A failure is logged rather than thrown, so
     * loading finishes and dbManager stays non-null even without a working connection.
     */
    @Inject
    public void load(
    FoxAntiVPN plugin,
    ProxyServer proxy,
    Logger logger,
    Path directory,
    String version) {
        this.plugin = plugin;
        this.proxy = proxy;
        this.logger = logger;
        this.path = directory;
        this.files = new FilesManager();
        this.foxPlayer = new FoxPlayer();
        this.version = version;
        this.dbManager = new DatabaseManager(logger);
        try {
            dbManager.getConnection();
        } catch (Exception ignored) {
            logger.error("You need to use MySQL to work with Velocity.");
            logger.error("Contact our support server for assistance.");
            logger.error("PLEASE, ADD MYSQL TO AVOID FUTURE ERRORS!");
            ignored.printStackTrace();
            logger.error("------------------ [FoxGate] ------------------");
        }
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        enable();
    }

    /**
     * Needs load to have run first, since the proxy and the owning plugin both come from it. Only
     * VelocityListener instances in the array are registered.
     */
    public void enable() {
		final Object[] checks = {
		    new VelocityListener(),
		};

		EventManager eventManager = proxy.getEventManager();
		for (Object obj : checks) {
            if (obj instanceof VelocityListener) {
    			eventManager.register(plugin, obj);
            }
		}
    }

    public boolean getVerbose(CommandSource sender) {
        return verboseSenders.contains(sender);
    }

    public void toggleVerbose(CommandSource sender) {
        if (getVerbose(sender)) {
            verboseSenders.remove(sender);
        } else {
            verboseSenders.add(sender);
        }
    }

    /**
     * Each message is sent as literal text through Component.text, once to each sender in the
     * verbose list.
     */
    public void verboseNotify(String message) {
        for (CommandSource sender : verboseSenders) {
            sender.sendMessage(Component.text(message));
        }
    }

    /**
     * Delegates to the FoxPlayer created in load, with the arguments passed through unchanged.
     */
    public boolean isVPN(String player, String address, String uuid, String ip) {
        return foxPlayer.verifyVPN(player, address, uuid, ip);
    }

    public FoxAntiVPN getPlugin() {
        return plugin;
    }

    public FilesManager getFiles() {
        return files;
    }

    public String getVersion() {
        return version;
    }

    public DatabaseManager getDatabase() {
        return dbManager;
    }
    
    public FoxPlayer getFoxPlayer() {
        return foxPlayer;
    }
    
    public ProxyServer getProxy() {
        return proxy;
    }

    public Logger getLogger() {
        return logger;
    }

    public Path getPath() {
        return path;
    }
}
