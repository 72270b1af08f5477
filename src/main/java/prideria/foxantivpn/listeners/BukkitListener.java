/*
 * Screens each Bukkit pre-login, on the async pre-login thread, against the name and IP
 * whitelists, a cached allow or deny verdict, and then the VPN check, stopping at the first that
 * decides. A whitelist match or a cached "allow" lets the player in with only a verbose notice. A
 * cached "deny" refuses the login at once with the kick message. Otherwise api.isVPN decides: a
 * hit runs the configured actions, alerts permitted players and the console, and records the IP
 * through addDatabase, while a clean result stores the IP as "allow" when bypass is on.
 */
package prideria.foxantivpn.listeners;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent.Result;

import prideria.foxantivpn.proxy.bukkit.FoxAntiVPNAPI;
import prideria.foxantivpn.proxy.bukkit.utils.FilesManager;
import prideria.foxantivpn.proxy.bukkit.utils.FoliaCompat;
import prideria.foxantivpn.proxy.bukkit.utils.FoxPlayer;
import prideria.foxantivpn.shared.yaml.configuration.FileConfiguration;

public class BukkitListener extends FoxPlayer implements Listener {
  FoxAntiVPNAPI api = FoxAntiVPNAPI.INSTANCE;
  /**
   * Both fields are read from the FoxAntiVPNAPI singleton when the listener is constructed, so
   * INSTANCE and its files must exist before the listener is created.
   */
  private FileConfiguration config = api.getFiles().getConfig();
  private FilesManager files = api.getFiles();

  /**
   * HIGH priority runs after lower-priority listeners, so the ALLOWED check below catches logins
   * they already refused.
   */
  @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
  public void onPlayerPreLogin(AsyncPlayerPreLoginEvent event) throws ClassNotFoundException {
    if (!(event.getLoginResult()).equals(Result.ALLOWED)) {
      return;
    }

    String ip = event.getAddress().getHostAddress();
    UUID uuid = event.getUniqueId();
    String name = event.getName();

    // The name is checked first; short-circuit evaluation means a name match skips the IP check
    // and its notice.
    if (isNameWhitelisted(name, ip, uuid) || isIpWhitelisted(name, ip, uuid)) {
      return;
    }

    // The database is optional; when it is null, every login that is not whitelisted goes straight
    // to the VPN check.
    if (api.getDabatase() != null) {
      // Only the exact statuses "allow" and "deny" are acted on; an uncached IP or any other
      // status falls through to the VPN check.
      if (api.getDabatase().isCached(ip) && api.getDabatase().getStatus(ip).equals("allow")) {
        api.verboseNotify(
          files.getLang("message.verbose.ignored", uuid)
          .replace("{player}", name)
          .replace("{IP}", ip)
          .replace("{type}", "Verified (Bypass)")
        );
        return;
      } else if (api.getDabatase().isCached(ip) && api.getDabatase().getStatus(ip).equals("deny")) {
        event.setLoginResult(Result.KICK_OTHER);

        event.disallow(
          Result.KICK_OTHER,
          files.getLang("message.kick", event.getUniqueId())
          .replace("%PLAYER%", name)
          .replace("%IP%", ip)
          .replace("%UUID%", uuid.toString())
        );

        return;
      }
    }

    if (api.isVPN(name, ip, uuid, ip)) {
      List<String> actions = config.getStringList("antivpn.actions");

      for (String action : actions) {
        // Placeholders are replaced only in actions that contain a space. For player Steve, "ban
        // %PLAYER%" becomes "ban Steve", while a single-word action is used unchanged.
        String[] splitAction = action.split(" ");

        String formattedAction = action;

        if (splitAction.length > 1) {
          formattedAction = formattedAction.replace("%PLAYER%", name);
          formattedAction = formattedAction.replace("%IP%", ip);
        }

        // This is an effectively final copy so the lambda below can capture it.
        String actionVal = formattedAction;

        // Only the exact word "kick" refuses the login; "kick %PLAYER%" is sent as a console
        // command instead. The loop keeps going after a kick, so later actions still run.
        if (formattedAction.equals("kick")) {
          event.setLoginResult(Result.KICK_OTHER);

          event.disallow(
            Result.KICK_OTHER,
            files.getLang("message.kick", event.getUniqueId())
            .replace("%PLAYER%", name)
            .replace("%IP%", ip)
            .replace("%UUID%", uuid.toString())
          );
        } else {
          // Console commands go through FoliaCompat.runTask rather than being dispatched from this
          // async event thread.
          FoliaCompat.runTask(api.getPlugin(), task -> Bukkit.dispatchCommand(
            Bukkit.getConsoleSender(),
            actionVal
          ));
        }
      }

      // The config key only decides whether an alert is sent; the alert text itself comes from
      // getLang for this player's UUID.
      if (
        config.getString("message.notify") != null &&
        !config.getString("message.notify").equals("")
      ) {
        String messageNotify = files.getLang("message.notify", uuid)
          .replace("{player}", name)
          .replace("{IP}", ip);

        for (Player targetPlayer : Bukkit.getOnlinePlayers()) {
          if (
            targetPlayer.hasPermission(
              config.getString("notifies.permission", "foxav.notifications")
            )
          ) {
            targetPlayer.sendMessage(messageNotify);
          }
        }

        if (config.getBoolean("notifies.console", true)) {
          // Color codes are stripped so the log line is plain text.
          Bukkit.getLogger().info(ChatColor.stripColor(messageNotify));
        }
      }

      if (api.getDabatase() != null) {
        api.getDabatase().addDatabase(ip);
      }
    } else {
      // Bypass stays on unless database.bypass.enable is explicitly false. Storing clean IPs as
      // "allow" lets the cached-allow branch skip the VPN check on the next login.
      if (api.getDabatase() != null && config.getBoolean("database.bypass.enable", true)) {
        api.getDabatase().addDatabase(ip, "allow");
      }
    }
  }

  /**
   * Matches antivpn.whitelist-name exactly and case-sensitively through List.contains, and sends a
   * verbose notice typed "Name" on a match.
   */
  private boolean isNameWhitelisted(String name, String ip, UUID uuid) {
    List<String> whitelist = config.getStringList("antivpn.whitelist-name");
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
   * Compares against the textual form from getHostAddress, so entries must be written in the same
   * format to match.
   */
  private boolean isIpWhitelisted(String name, String ip, UUID uuid) {
    List<String> whitelist = config.getStringList("antivpn.whitelist-ip");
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
