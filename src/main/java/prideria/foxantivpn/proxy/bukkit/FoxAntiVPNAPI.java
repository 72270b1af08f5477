package prideria.foxantivpn.proxy.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

import prideria.foxantivpn.listeners.BukkitListener;
import prideria.foxantivpn.proxy.bukkit.utils.DatabaseManager;
import prideria.foxantivpn.proxy.bukkit.utils.FilesManager;
import prideria.foxantivpn.proxy.bukkit.utils.FoxPlayer;

/**
 * Provides an API for interacting with the FoxAntiVPN service on Bukkit servers.
 */
public enum FoxAntiVPNAPI {
  /**
   * The single shared instance; its fields stay null until load runs, so getters called earlier
   * return null.
   */
  INSTANCE;

  /**
   * Set by load; getPlugin returns this, and CommandManager reads it when it is constructed.
   */
  private JavaPlugin plugin;
  private String version;
  private FilesManager files;
  private List<CommandSender> verboseSenders = new ArrayList<>();
  private FoxPlayer foxplayer;
  protected DatabaseManager dbManager;

  /**
   * Sets the plugin, version, files and databse for the API to operate upon.
   *
   * @param plugin The Bukkit plugin associated with this API instance.
   */
  void load(JavaPlugin plugin) {
    // Assigned first so the catch block below can log through this plugin.
    this.plugin = plugin;
    this.files = new FilesManager();
    this.foxplayer = new FoxPlayer();
    this.version = plugin.getDescription().getVersion();
    this.dbManager = new DatabaseManager();

    // A failed connection is logged but not rethrown, so load still finishes and dbManager stays
    // set.
    try {
      dbManager.getConnection();
    } catch (Exception ex) {
      plugin.getLogger().severe("Database cannot be connected! Check the error or contact to support.");
      plugin.getLogger().severe("Error: " + ex.getMessage());
      ex.printStackTrace();
    }
  }

  /**
   * Registers event listeners and perform any other setup tasks to enable the plugin.
   *
   * @param plugin The Bukkit plugin to setup.
   */
  void enable(JavaPlugin plugin) {
    // Only entries that implement Listener are registered; any other object in this array is
    // skipped.
    Object[] checks = {
      new BukkitListener(),
    };

    for (Object o : checks) {
      if (o instanceof Listener) {
        Bukkit.getServer().getPluginManager().registerEvents((Listener) o, plugin);
      }
    }
  }

  /**
   * Checks if verbose mode is enabled for the specified CommandSender.
   *
   * @param sender The CommandSender (player or console) to check.
   * @return True if verbose mode is enabled, false otherwise.
   */
  public boolean getVerbose(CommandSender sender) {
    // Lookup uses CommandSender equality and scans the whole list.
    return verboseSenders.contains(sender);
  }

  /**
   * Toggles verbose mode for the specified CommandSender.
   *
   * @param sender The CommandSender to toggle verbose mode for.
   */
  public void toggleVerbose(CommandSender sender) {
    // Adds only when the sender is absent, so this method never puts the same sender in twice.
    if (getVerbose(sender)) {
      verboseSenders.remove(sender);
    } else {
      verboseSenders.add(sender);
    }
  }

  /**
   * Sends a verbose message to all players with verbose mode enabled.
   *
   * @param message The message to send.
   */
  public void verboseNotify(String message) {
    for (CommandSender sender : verboseSenders) {
      sender.sendMessage(message);
    }
  }

  /**
   * Checks if the provided IP address is associated with a VPN using the associated FoxPlayer
   * object.
   *
   * @param username The username of the player.
   * @param ip       The IP address of the player, used in the service URL and messages.
   * @param id       The UUID of the player.
   * @param address  The IP address to check.
   * @return True if the IP address is associated with a VPN, false otherwise.
   */
  public boolean isVPN(String username, String ip, UUID id, String address) {
    // Delegates to the FoxPlayer made in load, so this throws NullPointerException if load has not
    // run.
    return foxplayer.verifyVPN(username, ip, id, address);
  }

  /**
   * Gets the Bukkit plugin instance associated with this API.
   *
   * @return The JavaPlugin instance associated with this API.
   */
  public JavaPlugin getPlugin() {
    return plugin;
  }

  /**
   * Gets the FilesManager instance associated with this API.
   *
   * @return The FilesManager instance associated with this API.
   */
  public FilesManager getFiles() {
    return files;
  }

  /**
   * Gets the version of the plugin.
   *
   * @return The version of the plugin as a String.
   */
  public String getVersion() {
    return version;
  }

  /**
   * Gets the database manager instance associated with this API.
   *
   * @return The DatabaseManager instance associated with this API.
   */
  public DatabaseManager getDabatase() {
    return this.dbManager;
  }

  /**
   * Gets the FoxPlayer instance associated with this API.
   *
   * @return The FoxPlayer instance associated with this API.
   */
  public FoxPlayer getFoxPlayer() {
    return foxplayer;
  }
}
