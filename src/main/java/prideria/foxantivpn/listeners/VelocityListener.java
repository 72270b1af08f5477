/*
 * Screens Velocity pre-logins that are still allowed, checking the name and IP whitelists, then a
 * cached allow or deny verdict, then api.isVPN, and stopping at the first that decides. Refusals
 * replace the event result with a denied result carrying the kick text, so nothing is disconnected
 * here directly. Unlike the other proxies, "kick" is matched ignoring case, and console commands
 * are submitted with executeImmediatelyAsync. Alerts go to permitted players in yellow and to the
 * console command source. The IP is then stored, either through addDatabase for a VPN hit or as
 * "allow" for a clean login when bypass is enabled.
 */
package prideria.foxantivpn.listeners;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.proxy.InboundConnection;
import com.velocitypowered.api.proxy.Player;

import java.net.InetSocketAddress;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import prideria.foxantivpn.proxy.velocity.FoxAntiVPNAPI;
import prideria.foxantivpn.proxy.velocity.utils.FilesManager;
import prideria.foxantivpn.proxy.velocity.utils.FoxPlayer;

public class VelocityListener extends FoxPlayer {

    private final FoxAntiVPNAPI api = FoxAntiVPNAPI.INSTANCE;
    private final FilesManager files = FoxAntiVPNAPI.INSTANCE.getFiles();

    @Subscribe
    public void onPlayerPreLogin(PreLoginEvent event) throws ClassNotFoundException {
        PreLoginEvent.PreLoginComponentResult result = event.getResult();
        // A result already denied by another handler is left alone, so a refusal from elsewhere is
        // never overridden.
        if (!result.isAllowed()) {
            return;
        }

        InboundConnection connection = event.getConnection();
        InetSocketAddress remoteAddress = connection.getRemoteAddress();
        String ip = remoteAddress.getAddress().getHostAddress();

        String name = event.getUsername();

        String uuid = null;

        // uuid stays null when the event supplies no unique id, and the lang lookups and isVPN
        // then receive null.
        if (event.getUniqueId() != null) {
            uuid = event.getUniqueId().toString();
        }

        // Short-circuit evaluation means a name match skips the IP check and its verbose notice.
        if (isNameWhitelisted(name, ip, uuid) || isIpWhitelisted(name, ip, uuid)) {
            return;
        }

        // Without a database, every login that is not whitelisted goes to the VPN check.
        if (api.getDatabase() != null) {
            if (api.getDatabase().isCached(ip) && api.getDatabase().getStatus(ip).equals("allow")) {
                api.verboseNotify(
                    files
                        .getLang("message.verbose.ignored", uuid)
                        .replace("{player}", name)
                        .replace("{IP}", ip)
                        .replace("{type}", "Verified (Bypass)")
                );
                return;
            } else if (api.getDatabase().isCached(ip) && api.getDatabase().getStatus(ip).equals("deny")) {
                // Setting a denied result refuses the login once the event completes; the return
                // skips the VPN check and the actions.
                event.setResult(
                    PreLoginEvent.PreLoginComponentResult.denied(
                        Component.text(
                            files
                                .getConsoleLang("message.kick")
                                .replace("%PLAYER%", name)
                                .replace("%IP%", ip)
                        )
                    )
                );
                return;
            }
        }

        if (api.isVPN(name, ip, uuid, ip)) {
            List<String> actions = files.getConfig().getStringList("antivpn.actions");

            for (String action : actions) {
                String[] splitAction = action.split(" ");
                String formattedAction = action;

                // Placeholders are replaced only in multi-word actions. For player Steve, "ban
                // %PLAYER%" becomes "ban Steve", while "kick" stays as it is.
                if (splitAction.length > 1) {
                    formattedAction = formattedAction.replace("%PLAYER%", name);
                    formattedAction = formattedAction.replace("%IP%", ip);
                }

                // "kick", "Kick" and "KICK" all refuse the login. The loop keeps running, so later
                // actions still execute; if there are repeated kick entries, the last denied
                // result is the one kept.
                if (formattedAction.equalsIgnoreCase("kick")) {
                    event.setResult(
                        PreLoginEvent.PreLoginComponentResult.denied(
                            Component.text(
                                files
                                    .getConsoleLang("message.kick")
                                    .replace("%PLAYER%", name)
                                    .replace("%IP%", ip)
                            )
                        )
                    );
                } else {
                    // executeImmediatelyAsync returns without waiting, so the command may finish
                    // after this handler returns, and its outcome is not checked.
                    this.api.getProxy().getCommandManager().executeImmediatelyAsync(
                        this.api.getProxy().getConsoleCommandSource(),
                        formattedAction
                    );
                }
            }

            // An absent "message.notify" reads as empty, which disables the notification.
            if (!files.getConfig().getString("message.notify", "").isEmpty()) {
                String messageNotify = files
                    .getConsoleLang("message.notify")
                    .replace("{player}", name)
                    .replace("{IP}", ip);

                for (Player targetPlayer : this.api.getProxy().getAllPlayers()) {
                    if (
                        targetPlayer.hasPermission(
                            files.getConfig().getString("notifies.permission", "foxav.notifications")
                        )
                    ) {
                        // The alert is sent as plain yellow text; Component.text does not
                        // interpret legacy color codes inside it.
                        targetPlayer.sendMessage(Component.text(messageNotify, NamedTextColor.YELLOW));
                    }
                }

                if (files.getConfig().getBoolean("notifies.console", true)) {
                    // Console output goes through the console command source as a component, not
                    // through a logger.
                    this.api.getProxy().getConsoleCommandSource().sendMessage(Component.text(messageNotify));
                }
            }

            if (this.api.getDatabase() != null) {
                // A VPN hit is recorded through the one-argument addDatabase, unlike the explicit
                // "allow" used for clean logins.
                this.api.getDatabase().addDatabase(ip);
            }
        } else {
            // Bypass stays on unless database.bypass.enable is false. Caching a clean IP as
            // "allow" lets the next login from it skip the VPN check.
            if (this.api.getDatabase() != null && files.getConfig().getBoolean("database.bypass.enable", true)) {
                this.api.getDatabase().addDatabase(ip, "allow");
            }
        }
    }

    /**
     * This is an exact, case-sensitive match against antivpn.whitelist-name; a match also sends a
     * verbose notice typed "Name".
     */
    private boolean isNameWhitelisted(String name, String ip, String uuid) {
        List<String> whitelist = files.getConfig().getStringList("antivpn.whitelist-name");
        boolean isWhitelisted = whitelist.contains(name);

        if (isWhitelisted) {
            api.verboseNotify(
                files
                    .getLang("message.verbose.ignored", uuid)
                    .replace("{player}", name)
                    .replace("{IP}", ip)
                    .replace("{type}", "Name")
            );
        }

        return isWhitelisted;
    }

    /**
     * Entries must match the getHostAddress string exactly; a match also sends a verbose notice
     * typed "IP".
     */
    private boolean isIpWhitelisted(String name, String ip, String uuid) {
        List<String> whitelist = files.getConfig().getStringList("antivpn.whitelist-ip");
        boolean isWhitelisted = whitelist.contains(ip);

        if (isWhitelisted) {
            api.verboseNotify(
                files
                    .getLang("message.verbose.ignored", uuid)
                    .replace("{player}", name)
                    .replace("{IP}", ip)
                    .replace("{type}", "IP")
            );
        }

        return isWhitelisted;
    }
}
