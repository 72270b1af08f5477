package prideria.foxgate.proxy.velocity;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.proxy.Player;

import java.util.List;
import java.util.UUID;

import prideria.foxgate.api.CheckType;
import prideria.foxgate.shared.color.ColorAPI;

/**
 * Handles proxy logins for VPN screening: whitelist and cached database verdicts settle a login at
 * once, anything else fires a FoxGateCheck.
 */
public class VelocityListener extends FoxPlayer {
  FoxGateAPI api = FoxGateAPI.INSTANCE;
  private FilesManager files = api.getFiles();

  boolean detected = false;
  boolean cancelled = false;

  /**
   * Runs late so results set by earlier listeners are seen; a login already denied is left
   * untouched.
   */
  @Subscribe(order = PostOrder.LATE)
  public void onPlayerPreLogin(final LoginEvent ev) throws ClassNotFoundException {
    if(!ev.getResult().isAllowed()) return;

    String username = ev.getPlayer().getUsername();
    // The address text may carry a leading '/', which is stripped so whitelist and cache lookups
    // match a bare address.
    String ip = ev.getPlayer()
      .getRemoteAddress()
      .getAddress()
      .toString()
      .replace("/", "");
    
    // Keep only the part before the first ':'
    try {
      int colon = ip.indexOf(':');
      if(colon != -1) ip = ip.substring(0, colon);
    } catch (Exception e) {}
    UUID uuid = ev.getPlayer().getUniqueId();

    // The bypass permission wins over every list and cached verdict, so such players are never
    // checked.
    if(api.getPermissions().hasPermission(username, "foxav.bypass")) {
      api.verboseNotify(files.getLang("message.verbose.ignored", uuid, "{prefix} <yellow>[VERBOSE] <aqua>{player} <gray>has been ignored for whitelist in <green>{type} <dark_gray>({IP})")
        .replace("{player}", username).replace("{IP}", ip).replace("{type}", "Permission (Bypass)"));
      return;
    }
    if(isWhitelisted(username, ip, uuid)) return;
    if(api.getDatabase() != null) {
      // A cached "allow" skips the lookup; a cached "deny" refuses the login directly without
      // running configured actions or notifications.
      if(api.getDatabase().isCached(ip)
          && (api.getDatabase().getStatus(ip)).equals("allow")) {
        api.verboseNotify(files.getLang("message.verbose.ignored", uuid, "{prefix} <yellow>[VERBOSE] <aqua>{player} <gray>has been ignored for whitelist in <green>{type} <dark_gray>({IP})")
          .replace("{player}", username).replace("{IP}", ip).replace("{type}", "Verified (Bypass)"));
        return;
      } else if(api.getDatabase().isCached(ip)
          && api.getDatabase().getStatus(ip).equals("deny")) {
        String t = files.getLang("message.kick", uuid, "Disconnected: VPN (FoxGate)")
          .replace("%PLAYER%", username).replace("%IP%", ip).replace("%UUID%", uuid.toString());
        ev.setResult(ResultedEvent.ComponentResult.denied(ColorAPI.component(t)));
        return;
      }
    }

    // The check event carries the LoginEvent so a later kick can still set its result.
    FoxGateCheck check = new FoxGateCheck(username, ip, uuid.toString(), CheckType.JOINING, ev);
    api.getProxy().getEventManager().fire(check);
  }

  @Subscribe
  public void onPlayerCheck(FoxGateCheck ev) {
    if(!ev.isCancelled()) {
      ev.getType();
      CheckType type = CheckType.JOINING;
    }

    String username = ev.getUsername();
    String ip = ev.getIP();
    UUID uuid = UUID.fromString(ev.getUUID());

    // The lookup runs even for a cancelled check, so its detection flag is set before the cancel
    // test returns.
    boolean isVPN = verifyVPN(username, ip, uuid, true);
    ev.setDetected(isVPN);

    if(ev.isCancelled()) return;

    if(ev.isDetected()) {
      executeActions(username, ip, uuid, ev.getEvent());
      // An empty or absent notify entry turns off both staff and console notices, while actions
      // still run.
      if(files.getConfig().getString("message.notify") != null
        && !files.getConfig().getString("message.notify").equals("")) {
          String message = files.getLang("message.notify", uuid, "{prefix} <aqua>{player} <gray>has been "
            + "detected using VPN and has been removed! <green>({IP})").replace("{player}", username).replace("{IP}", ip);
        for(Player player : api.getProxy().getAllPlayers()) {
          if(player.hasPermission(files.getConfig().getString("configuration.permission", "foxav.notifications"))) api.sendMessage(player, ColorAPI.component(message));
        }
        if(files.getConfig().getBoolean("configuration.console", true))
          api.getLogger().info(ColorAPI.stripColor(message));

      }
      if(api.getDatabase() != null) {
        try{
          // A detected address is stored as "deny" so the next login from it is refused from
          // cache; storage errors are ignored.
          api.getDatabase().addDatabase(ip, "deny");
        } catch (Exception e) {}
      }
      save(this.de_hash, this.ude_hash);
      return;
    } else {
      if(ev.isDetected()) return;
      else {
        // Clean addresses are cached as "allow" only when database.bypass.enable is on, which
        // defaults to true.
        if(api.getDatabase() != null 
            && files.getConfig().getBoolean("database.bypass.enable", true)) {
          try{
            api.getDatabase().addDatabase(ip, "allow");
          } catch (Exception e) {}
        }
        save(this.de_hash, this.ude_hash);
      }
    }
  }

  private void executeActions(String username, String ip, UUID uuid, LoginEvent ev) {
    List<String> actions = files.getConfig().getStringList("antivpn.actions");
    for(String action : actions) {
      // Placeholders are filled only in actions with a space, so a bare "kick" stays intact.
      String[] actionParts = action.split(" ");
      String command = action;
      if(actionParts.length > 1) {
        command = command.replace("%PLAYER%", username);
        command = command.replace("%IP%", ip);
      }
      // "kick" is handled here both by denying the login and by disconnecting; any other entry
      // runs as a console command.
      if(command.equals("kick")) {
        String t = files.getLang("message.kick", uuid, "Disconnected: VPN (FoxGate)")
          .replace("%PLAYER%", username).replace("%IP%", ip).replace("%UUID%", uuid.toString());
        ev.setResult(ResultedEvent.ComponentResult.denied(ColorAPI.component(t)));
        try {
          ev.getPlayer().disconnect(ColorAPI.component(t));
        } catch (Exception ex) {
          // do nothing
        }
        continue;
      }
        
      api.getProxy().getCommandManager().executeAsync(api.getProxy().getConsoleCommandSource(), command);
    }
  }
	
	private boolean isWhitelisted(final String username, final String ip, final UUID uuid) {
    List<String> nameWhitelist = files.config.getStringList("antivpn.whitelist-name");
    List<String> ipWhitelist = files.config.getStringList("antivpn.whitelist-ip");
		// Both lists need exact matches; a name match is reported before an IP match.
		boolean nameListed = nameWhitelist.contains(username);
		boolean ipListed = ipWhitelist.contains(ip);
		
		if(nameListed) {
      api.verboseNotify(files.getLang("message.verbose.ignored", uuid, "{prefix} <yellow>[VERBOSE] <aqua>{player} <gray>has been ignored for whitelist in <green>{type} <dark_gray>({IP})").replace("{player}", username).replace("{IP}", ip).replace("{type}", "Name"));
			return true;
		} else if (ipListed) {
      api.verboseNotify(files.getLang("message.verbose.ignored", uuid, "{prefix} <yellow>[VERBOSE] <aqua>{player} <gray>has been ignored for whitelist in <green>{type} <dark_gray>({IP})").replace("{player}", username).replace("{IP}", ip).replace("{type}", "IP"));
			return true;
		} else {
      return false;
    }
	}
}
