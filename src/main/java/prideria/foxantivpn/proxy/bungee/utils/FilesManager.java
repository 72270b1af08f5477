/*
 * Keeps one loaded YAML configuration for the plugin and builds chat messages from it. setup, run
 * by the constructor, creates the plugin data folder, copies the bundled config.yml into it when
 * missing and loads it. reload does the same for any named file and writes into the same config
 * field, so getConfig and the message methods read whichever file was loaded last. Message lookups
 * apply color codes, turn newline markers into real line breaks and insert the prefix taken from
 * message.prefix. Copy and prefix failures are logged rather than thrown.
 */
package prideria.foxantivpn.proxy.bungee.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;

import prideria.foxantivpn.proxy.bungee.FoxAntiVPNAPI;
import prideria.foxantivpn.shared.yaml.configuration.FileConfiguration;
import prideria.foxantivpn.shared.yaml.configuration.YamlConfiguration;

public class FilesManager {
    /**
     * Read from the API singleton once, when the instance is created.
     */
    protected Plugin plugin = FoxAntiVPNAPI.INSTANCE.getPlugin();
    /**
     * Null until a load succeeds; while it is null the message methods return "".
     */
    private FileConfiguration config;

    // Setup
    public FilesManager() {
        setup();
    }

    public void setup() {
        // Created first so that the copied file has a folder to land in.
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdir();
        }

        File configFile = new File(plugin.getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            try {
                InputStream in = plugin.getResourceAsStream("config.yml");
                // If the jar has no bundled config.yml, nothing is copied and the load below runs
                // on the file that is still absent.
                if (in != null) {
                    Files.copy(in, configFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    in.close();
                }
            } catch (IOException e) {
                plugin.getProxy().getLogger().warning("[FILES] Failed to get config.yml file");
            }
        }

        try {
            config = YamlConfiguration.loadConfiguration(configFile);
        } catch (Exception e) {
            // Keep the previous config if loading fails
        }
    }

    // Existe archivo
    public boolean exists(String file) {
        // The name is given without its extension: exists("config") checks for config.yml in the
        // data folder.
        File configFile = new File(plugin.getDataFolder(), file + ".yml");
        return configFile.exists();
    }

    // Reload
    protected void reload(String file) {
        try {
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdir();
            }

            File configFile = new File(plugin.getDataFolder(), file + ".yml");
            if (!configFile.exists()) {
                try {
                    // Unlike setup, there is no null check here: a missing bundled resource gives
                    // a null stream, Files.copy throws NullPointerException, the outer catch logs
                    // it, and the load is skipped, so config keeps its previous value.
                    InputStream in = plugin.getResourceAsStream(file + ".yml");
                    Files.copy(in, configFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    in.close();
                } catch (IOException e) {
                    plugin.getProxy().getLogger().warning("[FILES] Failed to get " + file + ".yml file.");
                }
            }
            try {
                config = YamlConfiguration.loadConfiguration(configFile);
            } catch (Exception e) {
                // Keep the previous config if loading fails
            }
        } catch (NullPointerException e) {
            plugin.getProxy().getLogger().warning("[FILES] Failed to get " + file + ".yml file.");
        }
    }

    // Get config
    public FileConfiguration getConfig() {
        return config;
    }

    // Get lang
    public String getLang(String path, String uuid) {
        // The player found, possibly null, is passed on; the two-argument overload never uses the
        // sender, so the text is the same for any player.
        ProxiedPlayer sender = ProxyServer.getInstance().getPlayer(uuid);
        return getLang(path, sender);
    }

    public String getLang(String path, CommandSender sender) {
        if (config == null)
            return "";
        // A missing path yields an empty message rather than null.
        String lang = config.getString(path, "");
        // Color codes are applied first, then the three newline markers, then {prefix}, whose
        // value getPrefix has already colored.
        lang = Color.color(lang)
                .replace("\\n", "\n")
                .replace("%nl%", "\n")
                .replace("\\nl", "\n")
                .replace("{prefix}", getPrefix());

        return lang;
    }

    // Console Lang
    public String getConsoleLang(String path) {
        if (config == null)
            return "";
        // Same steps as getLang, with no sender involved.
        String lang = config.getString(path, "");
        lang = Color.color(lang)
                .replace("\\n", "\n")
                .replace("%nl%", "\n")
                .replace("\\nl", "\n")
                .replace("{prefix}", getPrefix());

        return lang;
    }

    // Get prefix
    public String getPrefix() {
        if (config == null)
            return "";
        try {
            // If reading or coloring the prefix throws, the severe log and "FAILED!" below are
            // used instead, and that text then appears in every message that contains {prefix}.
            return Color.color(config.getString("message.prefix"));
        } catch (Exception e) {
            plugin.getProxy().getLogger()
                    .severe("[FILES] Hey! The config.yml is broken, please, fix it or delete and restart.");
            return "FAILED!";
        }
    }
}
