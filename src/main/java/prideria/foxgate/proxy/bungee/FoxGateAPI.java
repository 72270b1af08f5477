package prideria.foxgate.proxy.bungee;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.bungeecord.BungeeComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

import prideria.foxgate.shared.color.ColorAPI;

/**
 * Enum singleton holding the plugin-wide state. load must run before enable, because enable reads
 * the config through files and builds FoxPlayer, whose fields read this instance's FilesManager
 * when it is constructed.
 */
public enum FoxGateAPI {

  INSTANCE;

  //Instance of the plugin
  private Plugin plugin;

  //Files manager instance
  private FilesManager files;

  /**
   * Senders that turned verbose mode on. Membership follows equals, and toggleVerbose keeps each
   * sender in the list at most once.
   */
  private List<CommandSender> verboseL = new ArrayList<>();

  //Status of the plugin in initializing
  private boolean initial = false;

  //Status of the plugin in enable
  private boolean enabled = false;

  //Instance of the database
  private DatabaseManager dbManager;

  //Permissions checker of the plugin
  private CheckPermissions permissions;

  //Instance of the proxy server
  private ProxyServer instance;

  //Player fox instance
  private FoxPlayer foxplayer;

  /**
   * Evaluated once, when the enum constant is created. It is true while the flag is absent from
   * the JVM arguments, so the library tips are printed by default.
   */
  public boolean log_flag = iFP("-Dfoxgate.disableLibrariesLog");

  public void load(Plugin plugin, ProxyServer proxyServer) {
    // Repeated calls do nothing until unload clears the flag.
    if (initial) {
      return;
    }

    this.plugin = plugin;
    this.instance = proxyServer;

    files = new FilesManager();
    dbManager = new DatabaseManager();
    permissions = new CheckPermissions();

    initial = true;
  }

  public void enable() {
    if (enabled) {
      return;
    }

    try {
      // Any failure while reading the setting or starting metrics is swallowed, so it cannot stop
      // enabling.
      if (getFiles().getConfig().getBoolean("configuration.metrics", true)) {
        new Metrics(plugin, 22460);
      } else {
        plugin.getLogger().info("Metrics disabled in config, ignoring it...");
      }
    } catch (Exception ignored) {}

    if (log_flag) {
      plugin.getLogger().warning("");
      plugin.getLogger().warning("[TIP] If you want to suppress this messages of libraries logs, you can");
      plugin.getLogger().warning("[TIP] add the startup java argument '-Dfoxgate.disableLibrariesLog' and restart");
      plugin.getLogger().warning("[TIP] your server. You can't suppress in configuration file because this");
      plugin.getLogger().warning("[TIP] load after download and verify the libraries.");
      plugin.getLogger().warning("");
    }

    plugin.getLogger().info("Checking libraries...");

    // Must finish before the database connection below is attempted.
    DownloadLibraries downloader = new DownloadLibraries();
    downloader.downloadDatabases(plugin);
    
    plugin.getLogger().info("All libraries checked and loaded!");
    plugin.getLogger().info("Trying to connect to the database...");

    // Created before the connection attempt, so listeners and getPlayer are set up even when the
    // database is unreachable.
    foxplayer = new FoxPlayer();

    // A failed connection is only logged; enabling continues and the plugin ends up enabled
    // without a database.
    try {
      dbManager.getConnection();
      plugin.getLogger().info("Connected to the database, working with it now.");
    } catch (Exception ig) {
      plugin.getLogger().severe("Database cannot be connected! Check the error or contact to support.");
      plugin.getLogger().severe("Error: " + ig.getMessage());
      ig.printStackTrace();
    }

    Object[] checks = new Object[] { 
      new BungeeListener(),
      foxplayer
    };

    for (Object obj : checks) {
      // Only entries implementing Listener are registered; any other entry in the array is skipped
      // without notice.
      if (obj instanceof Listener) {
        instance.getPluginManager().registerListener(plugin, (Listener) obj);
      }
    }

    instance.getPluginManager().registerCommand(plugin, new CommandManager());

    // Set only after registration succeeds, so a throw above leaves enable callable again.
    enabled = true;
    ColorAPI.force = true;
  }

  public void unload() {
    plugin.getLogger().info("Disconnecting from the database now...");

    try {
      dbManager.closeConnection();
    } catch (Exception ignored) {}

    // Clearing both flags lets load and enable run again, which builds new files, database,
    // permissions and FoxPlayer instances.
    enabled = false;
    initial = false;
  }

  public boolean getVerbose(CommandSender sender) {
    return verboseL.contains(sender);
  }

  public void toggleVerbose(CommandSender sender) {
    if (getVerbose(sender)) {
      verboseL.remove(sender);
    } else {
      verboseL.add(sender);
    }
  }

  public void verboseNotify(String message) {
    for (CommandSender sender : verboseL) {
      sendMessage(sender, ColorAPI.component(message));
    }
  }

  //Method to get the instance of the plugin
  public Plugin getPlugin() {
    return plugin;
  }

  //Method to get the proxy server instance
  public ProxyServer getProxy() {
    return instance;
  }

  //Method to get the configuration files
  public FilesManager getFiles() {
    return files;
  }

  //Method to get the plugin version
  public String getVersion() {
    return plugin.getDescription().getVersion();
  }

  //Method to get the database instance
  public DatabaseManager getDatabase() {
    return dbManager;
  }

  //Method to get the permission checker
  public CheckPermissions getPermissions() {
    return permissions;
  }

  public FoxPlayer getPlayer() {
    return foxplayer;
  }

  public void sendMessage(CommandSender s, Component component) {
    if (!(s instanceof ProxiedPlayer)) {
      String legacy = LegacyComponentSerializer.legacySection().serialize(component);
      // Non-player senders receive legacy section-coded text, and an empty result is sent as a
      // single space.
      s.sendMessage(legacy.isEmpty()? " ": legacy);
      return;
    }

    ProxiedPlayer e = (ProxiedPlayer) s;

    e.sendMessage(BungeeComponentSerializer.get().serialize(component));
  }

  public void sendMessage(ProxiedPlayer e, Component component) {
    if (!(e instanceof ProxiedPlayer)) {
      String legacy = LegacyComponentSerializer.legacySection().serialize(component);
      e.sendMessage(legacy.isEmpty()? " ": legacy);
      return;
    }

    e.sendMessage(BungeeComponentSerializer.get().serialize(component));
  }

  //Returns true when the given flag is not among the JVM startup arguments
  public boolean iFP(String flag) {
    // The match is on the whole argument and ignores case, so "-Dfoxgate.disableLibrariesLog=true"
    // does not count as the flag.
    List<String> inputArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();

    for (String argument : inputArguments) {
        if (argument.equalsIgnoreCase(flag)) {
            return false;
        }
    }

    return true;
  }
}
