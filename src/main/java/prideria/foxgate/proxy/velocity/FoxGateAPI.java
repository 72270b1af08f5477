package prideria.foxgate.proxy.velocity;

import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import prideria.foxgate.boostrap.FoxVelocity;
import prideria.foxgate.shared.color.ColorAPI;

/**
 * The {@code FoxGateAPI} class serves as the core interface for the FoxGate 
 * plugin. It provides access to essential services such as event registration, 
 * database operations, file management, and various utility methods. This enum 
 * follows the singleton design pattern, ensuring only one instance of the API 
 * exists throughout the application's lifecycle.
 *
 * <p>Use this class to interact with key components of the FoxGate plugin, 
 * including managing files and databases, handling verbose logging, and 
 * registering event listeners.</p>
 *
 * <p>Example usage:</p>
 * <pre>
 *     FoxGateAPI api = FoxGateAPI.INSTANCE;
 *     FilesManager files = api.getFiles();
 *     DatabaseManager database = api.getDatabase();
 *     // Use the API to manage plugin functions
 * </pre>
 *
 * <p>This class is designed to be a central hub for the plugin, promoting 
 * a unified approach to managing core functionalities.</p>
 *
 * @see DatabaseManager
 * @see CheckPermissions
 */
public enum FoxGateAPI {
    /** 
     * The singular instance of the FoxGateAPI, following the singleton pattern.
     */
    INSTANCE;
    
    private ProxyServer proxy;
    private File path;
    private FilesManager files;
    private List<CommandSource> verboseL = new ArrayList<>();
    private boolean initial = false;
    private DatabaseManager dbManager;
    private CheckPermissions permissions;
    /**
     * Evaluated once when the enum is initialised. iFP returns false when the argument is present,
     * so true here means the flag was not given and the library tips below are shown.
     */
    public boolean log_flag = iFP("-Dfoxgate.disableLibrariesLog");
    
    private String version = null;
    private FoxVelocity foxVelocity = null;
    private Plugin plugin = null;
    private Logger log = null;

    /**
     * Loads the necessary components to manage the plugin.
     *
     * @param foxVelocity The main FoxVelocity instance of the plugin.
     * @param proxy The proxy server object.
     * @param path The plugin's data directory.
     * @param version The current version of the plugin.
     * @param plugin The plugin instance.
     * @param rlog The SLF4J logger passed to the metrics.
     */
    public void load(FoxVelocity foxVelocity, ProxyServer proxy, File path, String version, Plugin plugin, org.slf4j.Logger rlog) {
        // Repeated calls are ignored until unload resets the flag, so a second load cannot
        // register listeners or commands twice.
        if (initial) {
            return;
        }
        this.proxy = proxy;
        this.path = path;
        this.version = version;
        this.foxVelocity = foxVelocity;
        this.plugin = plugin;
        // Must be set before the FilesManager is built, because that manager copies the logger,
        // path and proxy from this instance in its constructor.
        this.log = foxVelocity.getLogger();

        /** Generates the configurations and files for the management of the messages, etc. */
        files = new FilesManager();
        
        // Created after files is assigned, so any call to getFiles from these constructors sees
        // the loaded manager.
        dbManager = new DatabaseManager();
        permissions = new CheckPermissions();
        // The flag is set before metrics, libraries, the database and registration run. A failure
        // in any of those still leaves the API counted as loaded.
        initial = true;
        
        try {
            // Metrics stay on when the key is absent. Any exception, including one from a missing
            // configuration, is swallowed so the rest of loading proceeds.
            if ( files.getConfig().getBoolean("configuration.metrics", true) ) {
                new Metrics(foxVelocity, proxy, rlog, path.getAbsoluteFile().toPath(), 22969);
            } else {
                log.info("Metrics disabled in config, ignoring it...");
            }
        } catch (Exception ignored) { }

        if (log_flag) {
            log.warning("");
            log.warning("[TIP] If you want to suppress these library logs, you can");
            log.warning("[TIP] add the startup java argument '-Dfoxgate.disableLibrariesLog' and restart");
            log.warning("[TIP] your server. You can't suppress in the configuration file because this");
            log.warning("[TIP] load after download and verify the libraries.");
            log.warning("");
        }

        log.info("Checking libraries...");
        // Libraries are checked before the database connection below is attempted.
        DownloadLibraries dL = new DownloadLibraries();
        dL.downloadDatabases();
        log.info("All libraries checked and loaded!");

        log.info("Trying to connect to the database...");
        // A failed connection is only logged; listeners and commands are still registered
        // afterwards.
        try {
            dbManager.getConnection();
            log.info("Connected to the database, working with it now.");
        } catch (Exception exception) {
            foxVelocity.getLogger().severe("Database cannot be connected! Check the error or contact support.");
            foxVelocity.getLogger().severe("Error: " + exception.getMessage());
            exception.printStackTrace();
        }

        /** Load and register event listeners. */
        Object[] checks = new Object[]{
            new FoxPlayer(),
            new VelocityListener()
        };
        
        // FoxPlayer copies getFiles in its constructor, which is why it is created only after
        // files is assigned above.
        for (Object obj : checks) {
            proxy.getEventManager().register(foxVelocity, obj);
        }

        /** Create and register the commands. */

        com.velocitypowered.api.command.CommandManager commandManager = proxy.getCommandManager();
        CommandMeta commandMeta = commandManager.metaBuilder("foxgate")
            .aliases("fg")
            .plugin(foxVelocity)
            .build();
        // This is the plugin's own CommandManager, not Velocity's, which is why Velocity's type is
        // written fully qualified just above.
        CommandManager cmd = new CommandManager();

        commandManager.register(commandMeta, cmd);

        ColorAPI.force = true;
    }

    /**
     * Closes the database connection and marks the API as unloaded.
     */
    public void unload() {
        // Assumes load ran, since foxVelocity and dbManager are null before that. Close errors are
        // ignored, and the reset flag allows load to run again.
        foxVelocity.getLogger().info("Disconnecting from the database now...");
        try {
            dbManager.closeConnection();
        } catch (Exception ignored) {}
        initial = false;
    }

    /**
     * Checks the status of the verbose mode for a player.
     *
     * @param sender The player from whom to check the verbose status.
     * @return {@code true} if verbose mode is enabled; {@code false} otherwise.
     */
    public boolean getVerbose(CommandSource sender) {
        // Lookup uses equals on the list. toggleVerbose keeps each sender either present once or
        // absent.
        return verboseL.contains(sender);
    }

    /**
     * Toggles the verbose mode for a player.
     *
     * @param sender The player for whom to toggle the verbose mode.
     */
    public void toggleVerbose(CommandSource sender) {
        if (getVerbose(sender)) {
            verboseL.remove(sender);
        } else {
            verboseL.add(sender);
        }
    }

    /**
     * Notify this message to others on verbose case
     * 
     * @param message The message sent to every sender with verbose mode enabled.
     */
    public void verboseNotify(String message) {
        for ( CommandSource sender : verboseL ) {
            sendMessage(sender, ColorAPI.component(message));
        }
    }

    /**
     * Returns the proxy of velocity
     * 
     * @return ProxyServer
     */
    public ProxyServer getProxy() {
        return proxy;
    }

    /**
     * Returns the root route of the plugin.
     */
    public File getPath() {
        return path;
    }

    /**
     * Returns the actual version of the plugin.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Returns the FilesManager class.
     * @return FilesManager
     */
    public FilesManager getFiles() {
        return files;
    }

    /**
     * Returns the actual plugin base class.
     * 
     * @return Plugin
     */
    public Plugin getPlugin() {
        return plugin;
    }

    /**
     * Returns the FoxGate Logger
     * 
     * @return Logger
     */
    public Logger getLogger() {
        return log;
    }

    /**
     * Returns the DatabaseManager class.
     * @return DatabaseManager
     */
    public DatabaseManager getDatabase() {
        return dbManager;
    }

    /**
     * Returns the CheckPermissions class.
     * @return CheckPermissions
     */
    public CheckPermissions getPermissions() {
        return permissions;
    }

    /**
     * Send the message to the user of the command.
     */
    public void sendMessage(CommandSource e, Component component) {
        e.sendMessage(component);
    }

    /**
     * Search & compare if the input argument is in the startup arguments provided.
     * 
     * @param argument The argument you want to search.
     * @return false if the argument is present, true otherwise.
     */
    public boolean iFP(String argument) {
        // Each JVM argument is compared whole and case-insensitively.
        // "-Dfoxgate.disableLibrariesLog" matches, but "-Dfoxgate.disableLibrariesLog=true" does
        // not. The result is inverted: false means found.
        List<String> arguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
        for ( String entry : arguments ) {
            if ( entry.equalsIgnoreCase(argument) ) {
                return false;
            }
        }
        return true;
    }

}
