package prideria.foxgate.proxy.velocity;

import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import prideria.foxgate.proxy.common.ColorAPI;
import prideria.foxgate.proxy.common.FilesManager;
import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.SharedFunctions;
import prideria.foxgate.shared.net.kyori.adventure.text.Component;
import prideria.foxgate.shared.net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import prideria.foxgate.shared.yaml.configuration.ConfigurationSection;

/**
 * The {@code Loader} class is the Velocity side of the FoxGate plugin: it registers the listener
 * and the command, keeps the verbose list and sends messages and actions through the proxy. This
 * enum follows the singleton design pattern, ensuring only one instance exists throughout the
 * application's lifecycle.
 */
public enum Loader {
    /** 
     * The singular instance of the Loader, following the singleton pattern.
     */
    INSTANCE;
    
    /**
     * The plugin's API singleton, read once when this enum is first used.
     */
    private final FoxGateAPI api = FoxGateAPI.INSTANCE;
    /**
     * A plain ArrayList: toggles must not run while verboseNotify is iterating it.
     */
    private List<CommandSource> verboseSenders = new ArrayList<>();
    /**
     * Only a first value. loader reads SharedFunctions.file again, in case it was assigned after
     * this enum was initialised.
     */
    private FilesManager file = SharedFunctions.file;

    /**
     * Registers the listener and the command.
     *
     * @param server The proxy server object.
     * @param plugin The plugin instance (FoxVelocity).
     */
    public void loader(Object server, Object plugin) {
        // The caller must pass Velocity's ProxyServer, or the cast throws ClassCastException.
        ProxyServer proxy = (ProxyServer) server;
        // Re-read here because the field initializer may have run before SharedFunctions.file was
        // set.
        this.file = SharedFunctions.file;

        /** Load and register event listeners. */
        proxy.getEventManager().register(plugin, new Checker());

        /** Create and register the commands. */

        com.velocitypowered.api.command.CommandManager commandManager = proxy.getCommandManager();
        // Both /foxgate and /fg reach the same command object.
        CommandMeta commandMeta = commandManager.metaBuilder("foxgate")
            .aliases("fg")
            .plugin(plugin)
            .build();
        // This is the plugin's own CommandManager, not Velocity's, which is why Velocity's type is
        // written fully qualified just above.
        CommandManager cmd = new CommandManager();

        commandManager.register(commandMeta, cmd);

        ColorAPI.force = true;
    }

    /**
     * Checks the status of the verbose mode for a player.
     *
     * @param sender The player from whom to check the verbose status.
     * @return {@code true} if verbose mode is enabled; {@code false} otherwise.
     */
    public boolean getVerbose(Object sender) {
        // Lookup uses equals on the list. toggleVerbose keeps each sender either present once or
        // absent.
        return verboseSenders.contains(sender);
    }

    /**
     * Toggles the verbose mode for a player.
     *
     * @param sender The player for whom to toggle the verbose mode.
     */
    public void toggleVerbose(Object sender) {
        // A sender is either listed once or absent, so removing it once turns verbose off.
        if (getVerbose(sender)) {
            verboseSenders.remove(sender);
        } else {
            // The cast only happens when enabling, so a sender that is not a CommandSource fails
            // here and is never listed.
            verboseSenders.add((CommandSource) sender);
        }
    }

    /**
     * Notify this message to others on verbose case
     * 
     * @param message The message sent to every sender with verbose mode enabled.
     */
    public void verboseNotify(String message) {
        // With no verbose senders nothing is sent. The component is built again for each
        // recipient.
        for ( CommandSource sender : verboseSenders ) {
            sendMessage(sender, ColorAPI.component(message));
        }
    }

    /**
     * Send the message to the user of the command; a null sender is the console.
     */
    public void sendMessage(Object sender, Component component) {
        // A null sender means the console.
        CommandSource source = sender == null ? ((ProxyServer) api.getProxy()).getConsoleCommandSource() : (CommandSource) sender;
        source.sendMessage(form(component));
    }

    /**
     * The plugin's (relocated) component as Velocity's own Adventure component, through JSON.
     */
    static net.kyori.adventure.text.Component form(Component component) {
        // The relocated Component and Velocity's Component are unrelated classes, so a cast would
        // fail. The JSON form is understood by both.
        return net.kyori.adventure.text.serializer.gson.GsonComponentSerializer.gson()
            .deserialize(GsonComponentSerializer.gson().serialize(component));
    }

    /**
     * Lookup order is the name cache, then the exact online name, then the first online player
     * whose name starts with the given text. Returns null if none match.
     */
    public String getAddress(String name, Object server) {
        ProxyServer proxy = (ProxyServer) server;
        try {
            // A cached name wins even when the player is online. A failing cache falls through to
            // the online lookup.
            String cachedIp = this.api.getCache().getIP(name);
            if (cachedIp != null) {
                return cachedIp;
            }
        } catch (Exception e) {
            // If the cache lookup fails, continue with the online players.
        }

        Optional<Player> target = proxy.getPlayer(name);
        if (target.isEmpty()) {
            // The first prefix match in getAllPlayers order is taken. "a" picks whichever of
            // "alex" and "anna" comes first, and an empty name matches every player.
            target = proxy.getAllPlayers().stream()
                .filter(p -> p.getUsername().toLowerCase(Locale.ENGLISH)
                    .startsWith(name.toLowerCase(Locale.ENGLISH)))
                .findFirst();
        }
        // Only the host part of the remote address is returned; the port is dropped.
        return target.map(p -> p.getRemoteAddress().getAddress().getHostAddress().replace("/", "")).orElse(null);
    }

    /**
     * Sends only to online players holding the given permission.
     */
    public void sendAllOnline(String msg, String perm) {
        // A player without the permission gets nothing. There is no console copy.
        for (Player player : ((ProxyServer) this.api.getProxy()).getAllPlayers()) {
            if (player.hasPermission(perm)) {
                sendMessage(player, ColorAPI.component(msg));
            }
        }
    }

    /**
     * Runs each entry of the section's "actions" list in order. An entry of exactly "kick" (any
     * case) denies the LoginEvent with the language message; anything else runs as a console
     * command.
     */
    public void makeActions(String username, String ip, String uuid, String isp,
            String country, String asn,
            ConfigurationSection section, String langKey, Object event) {
        // The event must be a Velocity LoginEvent.
        LoginEvent ev = (LoginEvent) event;
        ProxyServer proxy = (ProxyServer) this.api.getProxy();

        // A missing or non-list "actions" gives an empty list, so nothing is done.
        List<String> actions = section.getStringList("actions");
        for(String action : actions) {
            // Placeholders are filled only in actions with a space, so a bare "kick" stays intact.
            String[] actionParts = action.split(" ");
            String command = action;
            if(actionParts.length > 1) {
                // Every placeholder value must be non-null, because String.replace throws on a
                // null replacement. %UUID% is filled only in the kick message.
                command = command.replace("%PLAYER%", username);
                command = command.replace("%IP%", ip);
                command = command.replace("%ISP%", isp);
                command = command.replace("%COUNTRY%", country);
                command = command.replace("%ASN%", asn);
            }
            // "kick" is handled here both by denying the login and by disconnecting; any other entry
            // runs as a console command.
            if(command.equalsIgnoreCase("kick")) {
                if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                    SharedFunctions.logger.info("[DEBUG] Executing actions from API-Handler FoxGateCheck (n="+username+") (i="+ip+") (u="+uuid+") (action=kick)");
                }
                // The fallback text is used when the language key is absent.
                String kickMessage = file.getLang(langKey, uuid, "Disconnected: VPN (FoxGate)")
                  .replace("%PLAYER%", username).replace("%IP%", ip).replace("%UUID%", uuid)
                  .replace("%ISP%", isp).replace("%COUNTRY%", country).replace("%ASN%", asn);
                ev.setResult(ResultedEvent.ComponentResult.denied(form(ColorAPI.component(kickMessage))));
                // The denial above already stops the login, so a failure to disconnect is ignored.
                try {
                  ev.getPlayer().disconnect(form(ColorAPI.component(kickMessage)));
                } catch (Exception ex) {
                  // do nothing
                }
                // Keeps "kick" from also being sent to the console.
                continue;
            }

            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                SharedFunctions.logger.info("[DEBUG] Executing actions from API-Handler FoxGateCheck (n="+username+") (i="+ip+") (u="+uuid+") (cmd="+command+")");
            }
            // The command is not awaited. Actions start in list order but may finish in any order.
            proxy.getCommandManager().executeAsync(proxy.getConsoleCommandSource(), command);
        }
    }
}
