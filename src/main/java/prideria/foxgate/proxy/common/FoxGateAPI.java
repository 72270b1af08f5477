/*
 * Coordinates the plugin's start-up and shut-down and forwards player-facing calls to the loader
 * that matches the running platform. enable works on a background thread. It creates the files
 * manager, checks libraries, connects the database, and starts the cache, whitelist and ISP filter
 * loads in futures it does not wait for. It then passes the server and plugin objects to the
 * platform loader. Several managers are shared through static fields of SharedFunctions, which the
 * getters read back. The verbose, message and address methods switch on the platform and return
 * false, do nothing or return null when no case matches.
 */
package prideria.foxgate.proxy.common;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import prideria.foxgate.shared.net.kyori.adventure.text.Component;

public enum FoxGateAPI {
  // Only getting INSTANCE shit.
  INSTANCE;

  /**
   * Stays null until enable runs, so getPlugin and getProxy return null before that.
   */
  private Object plugin = null;
  private Object server = null;
  /**
   * Read from SharedFunctions when the enum is first initialized, then replaced by a new
   * FilesManager inside enable.
   */
  private FilesManager files = SharedFunctions.file;

  private boolean enabled = false;
  /**
   * Stays null if the connection attempt in enable throws, and that null is also published to
   * SharedFunctions.database.
   */
  private DatabaseManager dbManager = null;
  private CheckPermissions permissions = null;
  /**
   * foxplayer and isp are null until enable reaches them; unload wraps each shutdown call so a
   * null here is swallowed.
   */
  private FoxPlayer foxplayer;
  private ISPFilter isp;

  /**
   * isFlagMissing returns true when the flag is absent, so both fields are true only when the flag is
   * present. The match is against a whole JVM argument, ignoring case, so a form like
   * "-Dfoxgate.enableLibrariesLog=true" does not count.
   */
  public boolean librariesLog = !isFlagMissing("-Dfoxgate.enableLibrariesLog");
  public boolean hidePopups = !isFlagMissing("-Dfoxgate.hidePopups");

  // Plugin enable function.
  public CompletableFuture<Void> enable(Object plugin, Object server) throws Exception {
    // The task runs on the common pool, and an exception thrown inside it completes the returned
    // future exceptionally instead of propagating to the caller.
    return CompletableFuture.runAsync(() -> {
      this.plugin = plugin;
      this.server = server;

      // plugin and server are already overwritten before this check, so a repeated call still
      // replaces them but skips the rest of start-up.
      if (enabled) {
        return;
      }

      /**
       * Set files manager before any other checking/loading.
       */
      files = new FilesManager();
      // ISPFilter's field initializer reads the inherited file field, so this assignment must come
      // before the filter is constructed further down.
      SharedFunctions.file = files;

      // The tip block appears only when neither JVM flag was given.
      if (!librariesLog && !hidePopups) {
        SharedFunctions.logger.warning("");
        SharedFunctions.logger.warning("[TIP] If you want to show the messages of libraries logs, you can");
        SharedFunctions.logger.warning("[TIP] add the startup java argument '-Dfoxgate.enableLibrariesLog' and restart");
        SharedFunctions.logger.warning("[TIP] your server. You can't show in configuration file because this");
        SharedFunctions.logger.warning("[TIP] load after download and verify the libraries.");
        SharedFunctions.logger.warning("[TIP] Hide this with '-Dfoxgate.hidePopups' startup java argument.");
        SharedFunctions.logger.warning("");
      }

      /**
       *  Download/verify libraries and load them to the
       *  classpath.
       */
      SharedFunctions.logger.info("Checking libraries...");
      DownloadLibraries downloader = new DownloadLibraries();
      // Receives the librariesLog value, which was fixed when the enum was initialized, not
      // re-read from the JVM.
      downloader.downloadDatabases(librariesLog);

      if (downloader.failed) {
        SharedFunctions.logger.severe("Could not be loaded/downloaded a dependency.");
        SharedFunctions.logger.severe("The plugin will shutdown. Probably an issue related to");
        SharedFunctions.logger.severe("your hosting was happened or bad connection.");
        // At this point foxplayer, isp, the cache and dbManager are not created yet; unload's
        // per-step try blocks absorb the resulting exceptions.
        unload();
        // Fails the returned future, so the bootstrap stops the start there.
        throw new IllegalStateException("Problems with downloading/loading libraries.");
      }

      SharedFunctions.logger.info("All libraries checked and loaded!");

      /**
       * Start the connection with the database.
       */
      SharedFunctions.logger.info("Trying to connect to the database...");
      // Created before the database attempt, so it exists even when the connection fails.
      foxplayer = new FoxPlayer();

      // A connection failure is only logged; start-up continues with dbManager left null.
      try {
        dbManager = new DatabaseManager();
        SharedFunctions.logger.info("Connected to the database, working with it now.");
      } catch (Exception e) {
        SharedFunctions.logger.severe("Database cannot be connected! Check the error or contact to support.");
        SharedFunctions.logger.severe("Error: " + e.getMessage());
        e.printStackTrace();
      }

      SharedFunctions.database = dbManager;
      permissions = new CheckPermissions();

      /**
       * Start cache manager.
       */
      SharedFunctions.logger.info("Loading the cache, wait a moment...");
      // Not joined, so enable's future can complete before the cache exists; getCache returns
      // whatever the static field holds until then.
      CompletableFuture.runAsync(() -> {
        SharedFunctions.cache = new CacheManager();
      }).thenRun(() -> {
        SharedFunctions.logger.info("Loaded the cache, working with it now.");
      }).exceptionally(ex -> {
        SharedFunctions.logger.severe("Failed to load your cache! Check the error or contact to support.");
        SharedFunctions.logger.severe("Error: " + ex.getMessage());
        ex.printStackTrace();
        return null;
      });

      /**
       * Start whitelist manager.
       */
      SharedFunctions.logger.info("Loading the whitelist, wait a moment...");
      // Also not awaited; getWhitelist can return the previous static value until this finishes.
      CompletableFuture.runAsync(() -> {
        SharedFunctions.whitelist = new WhitelistManager();
      }).thenRun(() -> {
        SharedFunctions.logger.info("Loaded the whitelist, working with it now.");
      }).exceptionally(ex -> {
        SharedFunctions.logger.severe("Failed to load your whitelist! Check the error or contact to support.");
        SharedFunctions.logger.severe("Error: " + ex.getMessage());
        ex.printStackTrace();
        return null;
      });

      /**
       * Load the MMDB ISP Database
       */
      CompletableFuture.runAsync(() -> {
        // The ISPFilter constructor schedules its first check at once, but isp itself is assigned
        // asynchronously, so getISP may return null shortly after enable completes.
        isp = new ISPFilter();
      }).exceptionally(ex -> {
        SharedFunctions.logger.severe("Failed to load the ISP Filter! Check the error or contact to support.");
        SharedFunctions.logger.severe("Error: " + ex.getMessage());
        ex.printStackTrace();
        return null;
      });

      /**
       * Start the loader for the platform type (server software).
       */
      switch (PlatformType.getPlatform()) {
        case BACKEND:
          prideria.foxgate.proxy.bukkit.Loader.INSTANCE.loader(this.server, this.plugin);
          break;
        case BUNGEECORD:
          prideria.foxgate.proxy.bungee.Loader.INSTANCE.loader(this.server, this.plugin);
          break;
        case VELOCITY:
          prideria.foxgate.proxy.velocity.Loader.INSTANCE.loader(this.server, this.plugin);
          break;
        case VIAPROXY:
          prideria.foxgate.proxy.viaproxy.Loader.INSTANCE.loader(this.plugin);
          break;
        default:
          break;
      }

      /* Finish the enabling process. Enabled! */
      this.enabled = true;
    });
  }

  /**
   * Plugin disable function.
   */
  public void unload() {
    // Each shutdown step has its own try block, so a failure or null in one step does not skip the
    // later ones.
    SharedFunctions.logger.info("Closing threads of the plugin...");
    try {
      foxplayer.shutdown();
    } catch (Exception ignored) {}
    try {
      isp.shutdown();
    } catch (Exception ignored) {}
    try {
      // Goes through getCache, so it shuts down the instance currently held in
      // SharedFunctions.cache.
      getCache().shutdown();
    } catch (Exception ignored) {}

    SharedFunctions.logger.info("Disconnecting from the database now...");
    try {
      dbManager.closeConnection();
    } catch (Exception ignored) {}

    SharedFunctions.logger.info("Disabled!");
    // Resetting the flag lets a later enable call run the full start-up again.
    enabled = false;
  }

  /**
   * Check if specific sender (player) has verbose enabled.
   *
   * @param sender
   * @return true/false
   */
  public boolean getVerbose(Object sender) {
    // Returns false when the platform matches none of the four cases.
    switch (PlatformType.getPlatform()) {
      case BACKEND:
        return prideria.foxgate.proxy.bukkit.Loader.INSTANCE.getVerbose(sender);
      case BUNGEECORD:
        return prideria.foxgate.proxy.bungee.Loader.INSTANCE.getVerbose(sender);
      case VELOCITY:
        return prideria.foxgate.proxy.velocity.Loader.INSTANCE.getVerbose(sender);
      case VIAPROXY:
        return prideria.foxgate.proxy.viaproxy.Loader.INSTANCE.getVerbose(sender);
      default:
        return false;
    }
  }

  /**
   * Toggle the verbose mode for the specific sender (player).
   *
   * @param sender
   */
  public void toggleVerbose(Object sender) {
    switch (PlatformType.getPlatform()) {
      case BACKEND:
        prideria.foxgate.proxy.bukkit.Loader.INSTANCE.toggleVerbose(sender);
        break;
      case BUNGEECORD:
        prideria.foxgate.proxy.bungee.Loader.INSTANCE.toggleVerbose(sender);
        break;
      case VELOCITY:
        prideria.foxgate.proxy.velocity.Loader.INSTANCE.toggleVerbose(sender);
        break;
      case VIAPROXY:
        prideria.foxgate.proxy.viaproxy.Loader.INSTANCE.toggleVerbose(sender);
        break;
      default:
        break;
    }
  }

  /**
   * Notify to users with verbose enabled the specific message.
   *
   *  @param message
   */
  public void verboseNotify(String message) {
    switch (PlatformType.getPlatform()) {
      case BACKEND:
        prideria.foxgate.proxy.bukkit.Loader.INSTANCE.verboseNotify(message);
        break;
      case BUNGEECORD:
        prideria.foxgate.proxy.bungee.Loader.INSTANCE.verboseNotify(message);
        break;
      case VELOCITY:
        prideria.foxgate.proxy.velocity.Loader.INSTANCE.verboseNotify(message);
        break;
      case VIAPROXY:
        prideria.foxgate.proxy.viaproxy.Loader.INSTANCE.verboseNotify(message);
        break;
      default:
        break;
    }
  }

  /* Getters */
  public Object getPlugin() {
    return this.plugin;
  }
  /**
   * Returns the server object given to enable.
   */
  public Object getProxy() {
    return this.server;
  }
  public FilesManager getFiles() {
    return this.files;
  }
  public String getVersion() {
    return SharedFunctions.ver;
  }
  public DatabaseManager getDatabase() {
    return this.dbManager;
  }
  public FoxPlayer getPlayer() {
    return this.foxplayer;
  }
  public CheckPermissions getPermissions() {
    return this.permissions;
  }
  /**
   * The cache and whitelist live in static SharedFunctions fields rather than enum fields, so
   * these getters reflect whatever was last assigned there.
   */
  public CacheManager getCache() {
    return SharedFunctions.cache;
  }
  public WhitelistManager getWhitelist() {
    return SharedFunctions.whitelist;
  }
  public ISPFilter getISP() {
    return this.isp;
  }

  /**
   * Check if the java flag is missing (true) or enabled (false)
   *
   * @param flag
   * @return
   */
  public boolean isFlagMissing(String flag) {
    // getInputArguments lists JVM options only, not program arguments. For example,
    // "-dfoxgate.hidepopups" matches "-Dfoxgate.hidePopups" because the comparison ignores case.
    List<String> arguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
    for (String argument : arguments) {
      if (argument.equalsIgnoreCase(flag)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Send the message on the platform sided.
   *
   * @param sender
   * @param message
   */
  public void sendMessage(Object sender, Component message) {
    // Messages are silently dropped when the platform matches no case.
    switch (PlatformType.getPlatform()) {
      case BACKEND:
        prideria.foxgate.proxy.bukkit.Loader.INSTANCE.sendMessage(sender, message);
        break;
      case BUNGEECORD:
        prideria.foxgate.proxy.bungee.Loader.INSTANCE.sendMessage(sender, message);
        break;
      case VELOCITY:
        prideria.foxgate.proxy.velocity.Loader.INSTANCE.sendMessage(sender, message);
        break;
      case VIAPROXY:
        prideria.foxgate.proxy.viaproxy.Loader.INSTANCE.sendMessage(sender, message);
        break;
      default:
        break;
    }
  }

  /**
   * Get the address from a server name.
   *
   * @param serverName
   * @return
   */
  public String getAddress(String serverName) {
    // Uses the server object stored by enable, which is null if enable has not run yet.
    switch (PlatformType.getPlatform()) {
      case BACKEND:
        return prideria.foxgate.proxy.bukkit.Loader.INSTANCE.getAddress(serverName, server);
      case BUNGEECORD:
        return prideria.foxgate.proxy.bungee.Loader.INSTANCE.getAddress(serverName, server);
      case VELOCITY:
        return prideria.foxgate.proxy.velocity.Loader.INSTANCE.getAddress(serverName, server);
      case VIAPROXY:
        return prideria.foxgate.proxy.viaproxy.Loader.INSTANCE.getAddress(serverName, server);
      default:
        break;
    }
    // Reached only by the default branch, so callers get null for an unmatched platform.
    return null;
  }
}
