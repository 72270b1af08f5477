/*
 * Wires the plugin into ViaProxy as a single enum instance. loader registers the connection
 * checker and the console command handler, and forces ColorAPI on. Console senders that switch on
 * verbose mode are kept in a list, and verboseNotify sends each of them the coloured message as
 * Gson JSON. makeActions runs a detection's configured actions off-thread. A plain "kick"
 * disconnects the client with a localized message, and any other action is fired as a
 * ConsoleCommandEvent, so command handlers registered here, such as CommandManager for its
 * aliases, receive it.
 */
package prideria.foxgate.proxy.viaproxy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.raphimc.viaproxy.ViaProxy;
import net.raphimc.viaproxy.plugins.events.ConnectEvent;
import net.raphimc.viaproxy.plugins.events.ConsoleCommandEvent;
import net.raphimc.viaproxy.protocoltranslator.viaproxy.ConsoleCommandSender;

import prideria.foxgate.proxy.common.ColorAPI;
import prideria.foxgate.proxy.common.FilesManager;
import prideria.foxgate.proxy.common.SharedFunctions;
import prideria.foxgate.shared.net.kyori.adventure.text.Component;
import prideria.foxgate.shared.net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import prideria.foxgate.shared.yaml.configuration.ConfigurationSection;

public enum Loader {

    INSTANCE;

    /**
     * Membership is decided by equals through contains and remove.
     */
    private List<ConsoleCommandSender> verboseSenders = new ArrayList<>();
    private FilesManager file = SharedFunctions.file;

    public void loader(Object plugin) {
        ViaProxy.EVENT_MANAGER.register(new Checker());
        ViaProxy.EVENT_MANAGER.register(new CommandManager());
        ColorAPI.force = true;
    }

    public boolean getVerbose(Object sender) {
        return verboseSenders.contains(sender);
    }

    public void toggleVerbose(Object sender) {
        if(getVerbose(sender)) {
            verboseSenders.remove(sender);
        } else {
            // Any sender that is not a ConsoleCommandSender throws ClassCastException here.
            verboseSenders.add((ConsoleCommandSender) sender);
        }
    }

    public void verboseNotify(String message) {
        for(ConsoleCommandSender sender : verboseSenders) {
            sendMessage(sender, ColorAPI.component(message));
        }
    }

    public void sendMessage(Object sender, Component component) {
        ((ConsoleCommandSender) sender).sendMessage(GsonComponentSerializer.gson().serialize(component));
    }

    /**
     * Always returns null, whatever the arguments.
     */
    public String getAddress(String name, Object server) {
        return null;
    }

    public void makeActions(String username, String ip, String uuid, String isp, 
    String country, String asn, ConfigurationSection section, String langKey, Object eventObj) {
        // The cast runs on the caller's thread, so a wrong event type fails before any action
        // starts.
        ConnectEvent ev = (ConnectEvent) eventObj;
        CompletableFuture.runAsync(() -> {
            List<String> actions = section.getStringList("actions");
            for(String action : actions) {
                // actionParts is only used to tell whether the action has more than one word.
                String[] actionParts = action.split(" ");

                String cmd = action;
                // Only the exact word "kick", in any case, kicks; "kick now" goes down the command
                // path instead.
                if(cmd.equalsIgnoreCase("kick")) {
                    if(SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                        SharedFunctions.logger.info("[DEBUG] Executing actions from API-Handler FoxGateCheck (n="+username+") (i="+ip+") (u="+uuid+") (action=kick)");
                    }
                    
                    // The third argument is the fallback text used when the lang key yields no
                    // message.
                    String kickMessage = file.getLang(langKey, uuid, "Disconnected: VPN (FoxGate)");
                    kickMessage = kickMessage.replace("%PLAYER%", username);
                    kickMessage = kickMessage.replace("%IP%", ip);
                    kickMessage = kickMessage.replace("%UUID%", uuid);
                    kickMessage = kickMessage.replace("%ISP%", isp);
                    kickMessage = kickMessage.replace("%COUNTRY%", country);
                    kickMessage = kickMessage.replace("%ASN%", asn);
                    kickMessage = ColorAPI.toLegacy(kickMessage);
                    ev.getProxyConnection().kickClient(kickMessage);
                    ev.setCancelled(true);
                    // continue stops the kick word from also being sent on as a console command.
                    continue;
                };

                // Placeholders are filled only in multi-word actions, and %UUID% is not among
                // them: "ban %PLAYER%" becomes "ban Steve", while a lone "%PLAYER%" stays as it
                // is.
                if(actionParts.length > 1) {
                    cmd = cmd.replace("%PLAYER%", username);
                    cmd = cmd.replace("%IP%", ip);
                    cmd = cmd.replace("%ISP%", isp);
                    cmd = cmd.replace("%COUNTRY%", country);
                    cmd = cmd.replace("%ASN%", asn);
                };
    
                // "ban Steve 1d" gives command "ban" and args ["Steve", "1d"], and a single word
                // gives an empty args array.
                String[] cmdParts = cmd.split(" ", 2);
                String command = cmdParts[0];
                String arguments = cmdParts.length > 1 ? cmdParts[1] : "";
                String[] args = arguments.isEmpty() ? new String[0] : arguments.split(" ");

                if(SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                    SharedFunctions.logger.info("[DEBUG] Executing actions from API-Handler FoxGateCheck (n="+username+") (i="+ip+") (u="+uuid+") (cmd="+command+" "+args+")");
                }

                ViaProxy.EVENT_MANAGER.call(new ConsoleCommandEvent(command, args));
            }
        });
    }
}
