/*
 * Singleton that connects the plugin to a Bukkit server. loader registers the Checker listener and
 * the foxgate command handler, records the running Minecraft version that sendMessage consults,
 * and starts metrics when the config allows. The other methods take Object arguments and cast them
 * to Bukkit types, so anything else fails with ClassCastException. The only state kept across
 * calls is the list of senders who turned verbose on.
 */
package prideria.foxgate.proxy.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import prideria.foxgate.proxy.common.ColorAPI;
import prideria.foxgate.proxy.common.FilesManager;
import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.MinecraftVersion;
import prideria.foxgate.proxy.common.SharedFunctions;
import prideria.foxgate.shared.net.kyori.adventure.text.Component;
import prideria.foxgate.shared.net.kyori.adventure.text.serializer.bungeecord.BungeeComponentSerializer;
import prideria.foxgate.shared.net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import prideria.foxgate.shared.yaml.configuration.ConfigurationSection;

public enum Loader {
    INSTANCE;

    /*
     ***************************************************
     * Here is all variables to get data and classes.
     ***************************************************
     */
	private final FoxGateAPI api = FoxGateAPI.INSTANCE;

	/**
	 * Holds senders in the order they turned verbose on; lookups and removal use each sender's
	 * equals, and a sender stays listed until it toggles again.
	 */
	private List<CommandSender> verboseSenders = new ArrayList<>();
	/**
	 * Read once from SharedFunctions.file when the enum is first initialized, so a later
	 * reassignment of that field is not seen here.
	 */
	private FilesManager file = SharedFunctions.file;

    /*
     ***************************************************
     * Here is Bukkit data Loader and local methods.
     ***************************************************
     */
    @SuppressWarnings("deprecation")
    public void loader(Object server, Object plugin) {

		// Making a Bukkit Event Listener if is Bukkit Server.
        Server bukkitServer = (Server) server;
        JavaPlugin javaPlugin = (JavaPlugin) plugin;

        PluginManager pluginManager = bukkitServer.getPluginManager();
        pluginManager.registerEvents(new Checker(), javaPlugin);

        // Make the executor class if is Bukkit Server.
        PluginCommand cmd = javaPlugin.getCommand("foxgate");
        CommandManager commandManager = new CommandManager();

        // getCommand returns null when the plugin does not declare the command; in that case no
        // executor or tab completer is set.
        if (cmd != null) {
            cmd.setExecutor(commandManager);
            cmd.setTabCompleter(commandManager);
        }

        // Getting server version
        String bukkitVersion = bukkitServer.getBukkitVersion();
		// For a version string such as 1.20.4-R0.1-SNAPSHOT, the part before the first dash is
		// 1.20.4, which splits into 1, 20 and 4. A two-part string such as 1.21 gives patch 0. A
		// string without a numeric second part throws here uncaught.
		String versionNumber = bukkitVersion.split("\\-")[0];
		String[] ver = versionNumber.split("\\.");

		int minor = Integer.parseInt(ver[1]);

		// Minor versions up to 3 share one bucket; from 4 on, the minor number is handed to
		// MinecraftVersion.V.parse.
		MinecraftVersion.V version = (minor <= 3) ? MinecraftVersion.V.v1_3_AND_BELOW
            : MinecraftVersion.V.parse(minor);
		int patch = (ver.length == 3) ? Integer.parseInt(ver[2]) : 0;

		MinecraftVersion.setVersion(version, patch);

        // Metrics.
        try {
            // Metrics start unless configuration.metrics is false; a missing key counts as true.
            if (this.api.getFiles().getConfig().getBoolean("configuration.metrics", true)) {
                new Metrics(javaPlugin, 22142);
            } else {
                SharedFunctions.logger.info("Metrics disabled in config, ignoring it...");
            }
        } catch (Exception ex) {
        }

        ColorAPI.force = false;
    }

	public boolean getVerbose(Object sender) {
		return verboseSenders.contains(sender);
	}

	/**
	 * Adds the sender when absent and removes it when present; adding casts to CommandSender, so
	 * only command senders can be turned on.
	 */
	public void toggleVerbose(Object sender) {
		if (getVerbose(sender)) {
			verboseSenders.remove(sender);
		} else {
			verboseSenders.add((CommandSender) sender);
		}
	}

	public void verboseNotify(String message) {
		for (CommandSender sender : this.verboseSenders) {
			this.sendMessage(sender, ColorAPI.component(message));
		}
	}

    /**
     * Non-players receive legacy section-coded text, with an empty result sent as a single space.
     * Players get BaseComponents through the spigot API: the full serializer from 1.16 on, the
     * legacy serializer before that.
     */
    public void sendMessage(Object sender, Component component) {
		if (!(sender instanceof Player)) {
			String legacy = LegacyComponentSerializer.legacySection().serialize(component);
			((CommandSender) sender).sendMessage(legacy.isEmpty() ? " " : legacy);
			return;
		}

		((Player) sender).spigot()
                .sendMessage(MinecraftVersion.atLeast(MinecraftVersion.V.v1_16)
                                ? BungeeComponentSerializer.get().serialize(component)
                                : BungeeComponentSerializer.legacy().serialize(component));
    }

    /**
     * Resolves an address in three steps: the FoxGate cache by name, with lookup errors ignored;
     * then the online player with exactly that name; then the first online player whose name
     * starts with it, ignoring case. For example, with nothing cached and only Foxy online, Fox
     * resolves to Foxy's address. Returns null when all three miss.
     */
    public String getAddress(String name, Object server) {
        Player target = ((Server) server).getPlayerExact(name);

        try {
            String cachedIp = this.api.getCache().getIP(name);
            if (cachedIp != null) {
                // Return cached IP.
                return cachedIp;
            }
        } catch (Exception e) {
            // If the cache lookup fails, continue with the online players.
        }

        if (target != null) {
            return target.getAddress().getAddress().getHostAddress().replace("/", "");
        }

        Optional<? extends Player> findPlayer = ((Server) server).getOnlinePlayers().stream()
                .filter(p -> p.getName().toLowerCase(Locale.ENGLISH)
                        .startsWith(name.toLowerCase(Locale.ENGLISH)))
                .findFirst();

        if (findPlayer.isPresent()) {
            return findPlayer.get().getAddress().getAddress()
                    .getHostAddress().replace("/", "");
        }

        return null;
    }

    public void sendAllOnline(String msg, String perm) {
        for (Player player : ((Server) this.api.getProxy()).getOnlinePlayers()) {
            if (player.hasPermission(perm)) {
                this.api.sendMessage(player, ColorAPI.component(msg));
            }
        }
    }

    /**
     * Runs each entry of the section's actions list. An entry equal to kick, in any case, refuses
     * the login with KICK_OTHER and the language text for langKey or its default, with all six
     * placeholders filled. Any other entry is scheduled through FoliaAPI.runTask as a console
     * command, so it runs after this call returns.
     */
    public void makeActions(String playerName, String ip, String uuid, String isp,
            String country, String asn,
            ConfigurationSection section, String langKey, Object event) {

        AsyncPlayerPreLoginEvent loginEvent = (AsyncPlayerPreLoginEvent) event;
        Server proxy = (Server) this.api.getProxy();

        final List<String> actions = section.getStringList("actions");
        for (String action : actions) {
            // Split only to count words; a single-word entry is dispatched exactly as written.
            String[] actionParts = action.split(" ");

            String cmd = action;
            if (cmd.equalsIgnoreCase("kick")) {
                if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                    SharedFunctions.logger.info(
                            "[DEBUG] Executing actions"
                            + " from API-Handler FoxGateCheck"
                            + " (n=" + playerName
                            + ") (i=" + ip + ") (u=" + uuid + ") (action=kick)");
                }

                loginEvent.setLoginResult(AsyncPlayerPreLoginEvent
                        .Result.KICK_OTHER);
                loginEvent.disallow(AsyncPlayerPreLoginEvent.Result
                        .KICK_OTHER,
                        ColorAPI.toLegacy(
                                this.file.getLang(langKey, uuid,
                                "Disconnected: VPN (FoxGate)")
                                .replace("%PLAYER%", playerName)
                                .replace("%IP%", ip).replace("%UUID%", uuid)
                        .replace("%ISP%", isp).replace("%COUNTRY%", country)
                        .replace("%ASN%", asn)));

                continue;
            }

            // Replace the placeholders in the command string
            if (actionParts.length > 1) {
                cmd = cmd.replace("%PLAYER%", playerName);
                cmd = cmd.replace("%IP%", ip);
                cmd = cmd.replace("%COUNTRY%", country);
                cmd = cmd.replace("%ASN%", asn);
                cmd = cmd.replace("%ISP%", isp);
            }

            final String cmdF = cmd;

            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                SharedFunctions.logger.info(
                        "[DEBUG] Executing actions"
                        + " from API-Handler FoxGateCheck"
                        + " (n=" + playerName + ") (i=" + ip + ")"
                        + " (u=" + uuid + ") (cmd=" + cmdF + ")");
            }

            // ? Run the console command through the scheduler helper.
            FoliaAPI.runTask((JavaPlugin) this.api.getPlugin(),
                    task -> proxy.dispatchCommand(proxy.getConsoleSender(), cmdF));
        }
    }
}
