package prideria.foxgate.proxy.velocity;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import prideria.foxgate.shared.color.ColorAPI;
import prideria.foxgate.shared.yaml.configuration.FileConfiguration;
import prideria.foxgate.shared.yaml.configuration.YamlConfiguration;

/**
 * This class {@code FilesManager} manages the plugin's configuration files,
 * including creating them if they don't exist, reloading their content,
 * and providing access to configuration settings.
 * It also handles the retrieval of localized messages from the configuration.
 */
public class FilesManager {

    /**
     * These fields are read from the singleton when the manager is constructed. FoxGateAPI.load
     * must therefore set the logger, path and proxy before creating it; a manager built earlier
     * keeps null values.
     */
    FoxGateAPI api = FoxGateAPI.INSTANCE;
    
    protected Logger log = api.getLogger();
    protected FileConfiguration config;
    protected File folder = api.getPath();
    protected ProxyServer proxy = api.getProxy();
    protected String fileName = "config.yml";

    /**
     * Default constructor for the {@code FilesManager} class.
     * It initializes the file setup by calling {@link #setup()}.
     */
    public FilesManager() {
        // Loading in the constructor means getConfig returns a loaded configuration as soon as
        // construction returns.
        setup();
    }

    /**
     * Creates and configures the default file if it doesn't exist.
     * Also ensures the existence of the plugin's folder.
     */
    public void setup() {
        if (!folder.exists())
            folder.mkdirs();
        File file = new File(folder, fileName);
        // An existing file is never overwritten, so user edits survive. The bundled copy is
        // written only when the file is missing.
        if (!file.exists()) {
            try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream(fileName)) {
                // A missing bundled resource skips the copy without a warning, and loading below
                // still runs on the absent file.
                if (inputStream != null) {
                    Files.copy(inputStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (Exception e) {
                 log.warning("[FILES] Failed to get the file: " + fileName + ".");
            }
        }
        config = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Verifies if a file exists
     *
     * @return true or false
     */
    public boolean exists(String file) {
        // The extension is appended, so pass the bare name: exists("config") checks config.yml in
        // the plugin folder.
        File temp = new File(this.folder, file+".yml");
        if (temp.exists())
            return true;
        return false;
    }

    /**
     * Reloads the configuration files. If the default file is missing,
     * it is created and then reloaded.
     */
    public void reload() {
        try {
            if (!folder.exists())
                folder.mkdirs();
            File file = new File(folder, fileName);
            if (!file.exists()) {
                try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream(fileName)) {
                    // Without a bundled resource the stream is null and Files.copy throws. That is
                    // logged here, and loading still continues.
                    Files.copy(inputStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    log.warning("[FILES] Failed to reload the file " + fileName + ".");
                }
            }
            // If loading throws, the outer catch leaves the previously loaded configuration in
            // place.
            config = YamlConfiguration.loadConfiguration(file);
        } catch (Exception ignored) {
            log.warning("[FILES] Failed to reload the file " + fileName + ": ");
        }
    }

    /**
     * Returns the configuration file object.
     * 
     * @return The configuration file.
     */
    public FileConfiguration getConfig() {
        return config;
    }

    /**
     * Retrieves a localized message from the configuration for a UUID.
     * 
     * @param key
     * @param uuid
     * @return
     */
    public String getLang(String key, UUID uuid) {
        Player player = proxy.getPlayer(uuid).orElse(null);
        return getLang(key, player, "");
    }
    /**
     * Retrieves a localized message from the configuration for a UUID.
     * 
     * @param key
     * @param uuid
     * @param alt
     * @return
     */
    public String getLang(String key, UUID uuid, String alt) {
        Player player = proxy.getPlayer(uuid).orElse(null);
        return getLang(key, player, alt);
    }

    /**
     * Retrieves a localized message from the configuration for a player.
     * 
     * @param key
     * @param player
     * @return
     */
    public String getLang(String key, Player player) {
        return getLang(key, player, "");
    }
    /**
     * Retrieves a localized message from the configuration for a player.
     * 
     * @param key
     * @param player
     * @param alt
     * @return
     */
    public String getLang(String key, Player player, String alt) {
        // Before a configuration is loaded, the fallback is returned as is, without newline or
        // prefix substitution.
        if ( config == null )
            return alt;

        String message = config.getString(key, alt);
        // The prefix is inserted after the newline replacements, so escape sequences inside the
        // prefix itself stay literal.
        message = message.replace("\\n", "\n")
                .replace("%nl%", "\n")
                .replace("\\nl", "\n")
                .replace("{prefix}", getPrefix());
        return message;
    }

    /**
     * Retrieves a localized message translated as Component for a UUID.
     * 
     * @param key
     * @param uuid
     * @return
     */
    public Component getComponent(String key, UUID uuid) {
        Player player = proxy.getPlayer(uuid).orElse(null);
        return getComponent(key, player, "");
    }
    /**
     * Retrieves a localized message translated as Component for a player.
     * 
     * @param key
     * @param player
     * @return
     */
    public Component getComponent(String key, Player player) {
        return getComponent(key, player, "");
    }
    /**
     * Retrieves a localized message translated as Component for a player.
     * 
     * @param key
     * @param player
     * @param alt
     * @return
     */
    public Component getComponent(String key, Player player, String alt) {
        // Callers must handle null here, unlike getLang, which falls back to the text.
        if ( config == null )
            return null;

        String message = config.getString(key, alt);
        message = message.replace("\\n", "\n")
                .replace("%nl%", "\n")
                .replace("\\nl", "\n")
                .replace("{prefix}", getPrefix());
        return ColorAPI.component(message);
    }
    
    
    /**
     * Retrieves the configured plugin prefix from the configuration.
     * If the prefix is not found, a default value is returned.
     * 
     * @return The plugin prefix, or a default value if not found.
     */
    public String getPrefix() {
         if ( config == null )
             return "";

         try {
             return config.getString("message.prefix",
                             "<yellow><bold>FGT</bold></yellow><dark_gray> ►<reset>");
         } catch (Exception ignored) {
             log.severe("[FILES] The config.yml is broken, please fix it or delete and restart.");
             // This marker is inserted wherever {prefix} appears, so a broken configuration shows
             // it in every message.
             return "FAILED!";
         }
     }
 }
