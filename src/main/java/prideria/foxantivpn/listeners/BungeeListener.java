/*
 * Applies the same whitelist, cached-verdict and VPN screening to BungeeCord pre-logins, skipping
 * events that are already cancelled. Refusals close the connection directly with disconnect, using
 * kick text from getConsoleLang rather than the per-player language lookup. A VPN hit runs the
 * configured actions, alerts permitted players with &-color codes translated, logs to the proxy
 * logger and records the IP. A clean IP is stored as "allow" when bypass is enabled. The UUID is
 * carried as a String that may be null.
 */
package prideria.foxantivpn.listeners;

import java.net.InetSocketAddress;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

import prideria.foxantivpn.proxy.bungee.FoxAntiVPNAPI;
import prideria.foxantivpn.proxy.bungee.utils.FilesManager;
import prideria.foxantivpn.proxy.bungee.utils.FoxPlayer;

public class BungeeListener extends FoxPlayer implements Listener {
  FoxAntiVPNAPI api = FoxAntiVPNAPI.INSTANCE;
  private FilesManager files = api.getFiles();

  @EventHandler(priority = EventPriority.HIGH)
  public void onPlayerPreLogin(PreLoginEvent event) throws ClassNotFoundException {
    // The handler has no ignoreCancelled flag, so cancelled events are filtered out here.
    if (event.isCancelled()) {
      return;
    }

    String ip = ((InetSocketAddress) event.getConnection().getSocketAddress()).getAddress().getHostAddress();

    // If getUniqueId throws, getUUID is tried. If that also throws, uuid stays null, and the lang
    // lookups and isVPN receive null.
    String uuid = null;

    try {
      uuid = event.getConnection().getUniqueId().toString();
    } catch (Exception e1) {
      try {
        uuid = event.getConnection().getUUID();
      } catch (Exception e2) {
      }
    }

    String name = event.getConnection().getName();

    // Name is checked before IP; a name match means the IP check never runs.
    if (isNameWhitelisted(name, ip, uuid) || isIpWhitelisted(name, ip, uuid)) {
      return;
    }

    // Without a database, only the whitelists and the VPN check decide the outcome.
    if (api.getDabatase() != null) {
      if (api.getDabatase().isCached(ip) && api.getDabatase().getStatus(ip).equals("allow")) {
        api.verboseNotify(
          files.getLang("message.verbose.ignored", uuid)
          .replace("{player}", name)
          .replace("{IP}", ip)
          .replace("{type}", "Verified (Bypass)")
        );

        return;
      } else if (api.getDabatase().isCached(ip) && api.getDabatase().getStatus(ip).equals("deny")) {
        // The connection is closed directly while the event itself stays uncancelled. Only
        // %PLAYER% and %IP% are substituted in this kick text.
        event
          .getConnection()
          .disconnect(
            TextComponent.fromLegacyText(
              files.getConsoleLang("message.kick")
              .replace("%PLAYER%", name)
              .replace("%IP%", ip)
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

        // Placeholders are replaced only in multi-word actions. For player Alex, "tempban %PLAYER%
        // 1d" becomes "tempban Alex 1d".
        if (splitAction.length > 1) {
          formattedAction = formattedAction.replace("%PLAYER%", name);
          formattedAction = formattedAction.replace("%IP%", ip);
        }

        String actionVal = formattedAction;

        // Only the exact lowercase word "kick" disconnects the player. The loop continues
        // afterwards, so any remaining actions still run.
        if (formattedAction.equals("kick")) {
          event.getConnection().disconnect(TextComponent.fromLegacyText(
            files.getConsoleLang("message.kick")
            .replace("%PLAYER%", name)
            .replace("%IP%", ip)
          ));
        } else {
          // The Runnable runs immediately, so each command executes on the event's thread, in list
          // order.
          Runnable task = () -> api.getPlugin().getProxy().getPluginManager().dispatchCommand(api.getPlugin().getProxy().getConsole(), actionVal);
          task.run();
        }
      }

      // A "message.notify" missing from the config reads as empty, which disables the notification.
      if (!files.getConfig().getString("message.notify", "").isEmpty()) {
        // The alert text comes from the console language, not from a lookup by this player's UUID.
        String messageNotify = files.getConsoleLang("message.notify")
          .replace("{player}", name)
          .replace("{IP}", ip);

        for (ProxiedPlayer targetPlayer : api.getPlugin().getProxy().getPlayers()) {
          if (targetPlayer.hasPermission(files
              .getConfig()
              .getString("notifies.permission", "foxav.notifications")
          )) {
            // The & codes are translated before the text is turned into components, so the alert
            // shows in color for players.
            targetPlayer.sendMessage(TextComponent.fromLegacyText(
              ChatColor.translateAlternateColorCodes('&', messageNotify)
            ));
          }
        }

        if (files.getConfig().getBoolean("notifies.console", true)) {
          api.getProxy().getLogger().info(ChatColor.stripColor(messageNotify));
        }
      }

      if (api.getDabatase() != null) {
        api.getDabatase().addDatabase(ip);
      }
    } else {
      // Bypass defaults to on. Caching a clean IP as "allow" lets later logins from it skip the
      // VPN check.
      if (api.getDabatase() != null && files.getConfig().getBoolean("database.bypass.enable", true)) {
        api.getDabatase().addDatabase(ip, "allow");
      }
    }
  }

  /**
   * This is an exact, case-sensitive match on the name; uuid may be null when passed to getLang.
   */
  private boolean isNameWhitelisted(String name, String ip, String uuid) {
    List<String> whitelist = files.getConfig().getStringList("antivpn.whitelist-name");
    boolean isWhitelisted = whitelist.contains(name);

    if (isWhitelisted) {
      api.verboseNotify(
        files.getLang("message.verbose.ignored", uuid)
        .replace("{player}", name)
        .replace("{IP}", ip)
        .replace("{type}", "Name")
      );
    }

    return isWhitelisted;
  }

  /**
   * Matches the exact host-address string against antivpn.whitelist-ip and sends a notice typed
   * "IP" on a match.
   */
  private boolean isIpWhitelisted(String name, String ip, String uuid) {
    List<String> whitelist = files.getConfig().getStringList("antivpn.whitelist-ip");
    boolean isWhitelisted = whitelist.contains(ip);

    if (isWhitelisted) {
      api.verboseNotify(
        files.getLang("message.verbose.ignored", uuid)
        .replace("{player}", name)
        .replace("{IP}", ip)
        .replace("{type}", "IP")
      );
    }

    return isWhitelisted;
  }
}
