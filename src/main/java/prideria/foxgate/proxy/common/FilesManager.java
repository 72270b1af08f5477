/*
 * Creates a FoxGate folder under the inherited base path, copies the bundled config.yml and
 * whitelist.yml into it when they are missing, and loads each into a YAML configuration. The
 * constructor loads config.yml before calling reloadDebug, which reads the debug flags from it.
 * getLang and getComponent look up message text in config, turn newline escapes into line breaks
 * and replace {prefix} with the configured prefix. getLang also applies PlaceholderAPI when the
 * platform is BACKEND.
 */
package prideria.foxgate.proxy.common;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.logging.Logger;

import prideria.foxgate.proxy.bukkit.PlaceholderAPI;
import prideria.foxgate.shared.net.kyori.adventure.text.Component;
import prideria.foxgate.shared.yaml.configuration.FileConfiguration;
import prideria.foxgate.shared.yaml.configuration.YamlConfiguration;

public class FilesManager extends SharedFunctions {
    protected FileConfiguration config;
    protected Path configPath = null;

    protected FileConfiguration whitelist;
    protected Path whitelistPath = null;

    /**
     * The folder that CacheManager reads as files.path to place its cache directory.
     */
    protected final Path path = SharedFunctions.path.resolve("FoxGate");
    private final Logger log = logger;

    protected FilesManager() {
        // config.yml must be loaded first because reloadDebug reads config.
        setup("config.yml");
        setup("whitelist.yml");

        reloadDebug();
    }

    public void setup(String fileName) {
        Path filePath;
        try {
            if (Files.notExists(path)) {
                Files.createDirectories(path);
            }

            filePath = path.resolve(fileName);
            if (Files.notExists(filePath)) {
                // The bundled file is looked up by the same name at the classpath root; if there
                // is none, nothing is written.
                try (InputStream input = getClass().getClassLoader().getResourceAsStream(fileName)) {
                    if (input != null) {
                        String content = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                                .lines()
                                .reduce("", (acc, line) -> acc + line + System.lineSeparator());
                        Files.writeString(filePath, content, StandardCharsets.UTF_8, StandardOpenOption.CREATE);
                    }
                } catch (Exception e) {
                    log.warning("[FILES] Failed to get the configuration file: " + fileName + ".");
                }
            }

            // Only these two names are loaded; any other name is copied if needed but not kept in
            // a field.
            if (fileName.equalsIgnoreCase("config.yml")) {
                config = YamlConfiguration.loadConfiguration(filePath.toFile());
                configPath = filePath;
            } else if (fileName.equalsIgnoreCase("whitelist.yml")) {
                whitelist = YamlConfiguration.loadConfiguration(filePath.toFile());
                whitelistPath = filePath;
            }
        } catch (Exception e) {
            // A failure leaves the matching field with its earlier value, because fields are
            // assigned only after a successful load.
            log.warning("[FILES] Failed to get the configuration file: " + fileName + ".");
        }
    }

    /**
     * Re-copies the file only if it is missing, then reloads it; the debug flags change only when
     * reloadDebug is called again.
     */
    public void reload(String fileName) {
        setup(fileName);
    }

    public void save(Path path, FileConfiguration file) throws Exception {
        file.save(path.toFile());
    }

    public void reloadDebug() {
        // Each flag defaults to true when its key is absent.
        DEBUG_EVENTS = config.getBoolean("configuration.debug.events", true);
        DEBUG_SERVICES = config.getBoolean("configuration.debug.services", true);
        DEBUG_ACTIONS = config.getBoolean("configuration.debug.actions", true);
    }

    public FileConfiguration getConfig() {
        return config;
    }

    public FileConfiguration getWhitelist() {
        return whitelist;
    }

    public String getLang(String lang, Object player) {
        return getLang(lang, player, "");
    }

    public String getLang(String lang, Object player, String def) {
        if (config == null) {
            return def;
        }

        String msg = config.getString(lang, def);

        // Placeholders are applied before the escape replacements below.
        if (PlatformType.getPlatform() == PlatformType.T.BACKEND) {
            msg = PlaceholderAPI.apply(player, msg);
        }

        // "\\nl" is replaced before "\\n"; otherwise the text a\nlb (with a literal backslash)
        // would become a line break followed by "lb" instead of "a", a line break, "b".
        msg = msg.replace("\\nl", "\n")
                .replace("\\n", "\n")
                .replace("%nl%", "\n")
                .replace("{prefix}", getPrefix());

        return msg;
    }

    public Component getComponent(String lang, Object player) {
        return getComponent(lang, player, "");
    }

    public Component getComponent(String lang, Object player, String def) {
        if (config == null) {
            // Unlike getLang, this returns null rather than the default when config is missing.
            return null;
        }

        String msg = config.getString(lang, def);

        msg = msg.replace("\\nl", "\n")
                .replace("\\n", "\n")
                .replace("%nl%", "\n")
                .replace("{prefix}", getPrefix());

        return ColorAPI.component(msg);
    }

    public String getPrefix() {
        if (config == null) {
            return "";
        }

        try {
            // The same markup string is the default for a missing key and the fallback when
            // reading fails.
            return config.getString("message.prefix", "<yellow><bold>FGT</bold></yellow><dark_gray> ►<reset>");
        } catch (Exception e) {
            log.severe("[FILES] Hey! The config.yml is broken, please, fix it or delete and restart.");
            return "<yellow><bold>FGT</bold></yellow><dark_gray> ►<reset>";
        }
    }
}
