/*
 * Keeps the plugin's config.yml in the data folder and serves messages from it. setup, run by the
 * constructor, creates the folder, copies the bundled /config.yml resource there when no file
 * exists, and loads it; reload repeats those steps but only logs a warning if anything throws,
 * keeping the config loaded before. The getLang variants and getConsoleLang all process a message
 * the same way: read the key (empty if missing), strip & color codes, turn line-break markers into
 * newlines and substitute {prefix} from getPrefix. Until a config is loaded they return an empty
 * string.
 */
package prideria.foxantivpn.proxy.velocity.utils;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.Player;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;

import prideria.foxantivpn.proxy.velocity.FoxAntiVPN;
import prideria.foxantivpn.proxy.velocity.FoxAntiVPNAPI;
import prideria.foxantivpn.shared.yaml.configuration.FileConfiguration;
import prideria.foxantivpn.shared.yaml.configuration.YamlConfiguration;

/**
 * Class that manage the Velocity files and folders
 */
public class FilesManager {
  /**
   * Field initializers run before the constructor body calls setup, so the API singleton must
   * already supply the plugin, logger and data path.
   */
  private FoxAntiVPNAPI api = FoxAntiVPNAPI.INSTANCE;

  private FoxAntiVPN plugin = api.getPlugin();

  private Logger logger = api.getLogger();

  /**
   * Null until a config file is loaded; every message getter checks for that and returns an empty
   * string.
   */
  private FileConfiguration config;
  
  private Path path = api.getPath();

  public FilesManager() {
    setup();
  }

  public void setup() {
    if (!path.toFile().exists()) {
      // mkdirs also creates any missing parent folders of the data path.
      path.toFile().mkdirs();
    }

    Path configFilePath = path.resolve("config.yml");

    if (!configFilePath.toFile().exists()) {
      // The bundled default is copied only when no config.yml exists, so user edits survive
      // restarts; a missing resource skips the copy without a warning.
      try (InputStream inputStream =
        plugin.getClass().getResourceAsStream("/config.yml")) {
          if (inputStream != null) {
            Files.copy(inputStream, configFilePath,
            StandardCopyOption.REPLACE_EXISTING);
          }
        } catch (IOException e) {
          logger.warn("[FILES] Failed to get config.yml file");
        }
    }

    // Loads whatever file is on disk now, either the user's own or the freshly copied default.
    this.config = YamlConfiguration.loadConfiguration(configFilePath.toFile());
  }

  /*
   * @param fileName    The File as String
   */
  public boolean exists(String fileName) {
    // The name is given without extension; e.g. exists("config") checks for config.yml in the data
    // folder.
    Path filePath = path.resolve(fileName + ".yml");
    return Files.exists(filePath);
  }

  protected void reload() {
    // Unlike setup, any exception here is caught and logged, and the previously loaded config
    // stays in place.
    try {
      if (!path.toFile().exists()) {
        path.toFile().mkdirs();
      }

      Path configFilePath = path.resolve("config.yml");

      if (!configFilePath.toFile().exists()) {
        try (InputStream inputStream =
          plugin.getClass().getResourceAsStream("/config.yml")) {
            if (inputStream != null) {
              Files.copy(inputStream, configFilePath,
              StandardCopyOption.REPLACE_EXISTING);
            }
          } catch (IOException e) {
            logger.warn("[FILES] Failed to get config.yml file.");
          }
      }

      this.config = YamlConfiguration.loadConfiguration(configFilePath.toFile());
    } catch (Exception e) {
      logger.warn("[FILES] Failed to reload config.yml file.", e);
    }
  }

  public FileConfiguration getConfig() {
    return this.config;
  }

  /*
   * @param   path    The path to the lang
   */
  public String getLang(String path, String id) {
    // A null id or a player who is not online resolves to null, which the overload accepts since it
    // never reads the player.
    final Player player = id == null ? null : api.getProxy().getPlayer(id).orElse(null);

    return getLang(path, player);
  }

  /*
   * @param   path    The path to the lang
   */
  public String getLang(String path, Player player) {
    if (this.config == null) {
      return "";
    }
    String message = this.config.getString(path, "");
    // Color codes written with & are removed first, e.g. "&c{prefix} Reloaded" becomes "{prefix}
    // Reloaded" before the prefix is filled in.
    message = Color.stripColor(message);
    // Backslash-n sequences kept literally in the YAML text and the %nl% marker both become real
    // line breaks.
    message = message.replace("\\n", "\n");
    message = message.replace("%nl%", "\n");
    message = message.replace("\\nl", "\n");
    // The prefix is read from the config on every call, so a reload changes it for later messages.
    message = message.replace("{prefix}", getPrefix());
    return message;
  }

  /*
   * @param   path    The path to the lang
   */
  public String getLang(String path, CommandSource sender) {
    // Same processing as the Player overload; the sender is never read.
    if (this.config == null) {
        return "";
    }
    String message = this.config.getString(path, "");
    message = Color.stripColor(message);
    message = message.replace("\\n", "\n");
    message = message.replace("%nl%", "\n");
    message = message.replace("\\nl", "\n");
    message = message.replace("{prefix}", getPrefix());
    return message;
  }

  /*
   * @param   path    The path to the lang
   */
  public String getConsoleLang(String path) {
    // Same output as getLang, with no player or sender involved.
    if (this.config == null) {
        return "";
    }
    String message = this.config.getString(path, "");
    message = Color.stripColor(message);
    message = message.replace("\\n", "\n");
    message = message.replace("%nl%", "\n");
    message = message.replace("\\nl", "\n");
    message = message.replace("{prefix}", getPrefix());
    return message;
  }

  public String getPrefix() {
    if (this.config == null) {
        return "";
    }
    try {
      // The prefix is color-stripped as well, so it brings no & codes into messages.
      return Color.stripColor(this.config.getString("message.prefix"));
    } catch (Exception e) {
      this.logger.error("[FILES] Hey! The config.yml is broken, please, fix it or delete and restart.");
      // Any failure while reading or stripping the prefix is logged and replaced by the literal
      // FAILED!, which then appears wherever {prefix} was used.
      return "FAILED!";
    }
  }
}
