/*
 * Gathers the BungeeCord-side services. loader registers bStats metrics when the config allows it,
 * the Checker listener and the command, then forces hex colours. It also keeps the list of senders
 * receiving verbose notices. It sends components to players or as legacy text to the console,
 * resolves a name to an IP, and runs a detection section's configured actions against a
 * LoginEvent.
 */
package prideria.foxgate.proxy.bungee;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

import prideria.foxgate.proxy.common.ColorAPI;
import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.SharedFunctions;
import prideria.foxgate.shared.net.kyori.adventure.text.Component;
import prideria.foxgate.shared.net.kyori.adventure.text.serializer.bungeecord.BungeeComponentSerializer;
import prideria.foxgate.shared.net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import prideria.foxgate.shared.yaml.configuration.ConfigurationSection;

/**
 * Enum singleton for the BungeeCord side: registers the listener and command, keeps the verbose
 * list, sends messages and runs configured actions.
 */
public enum Loader {

  /**
   * The single instance shared through Loader.INSTANCE.
   */
  INSTANCE;

  private final FoxGateAPI api = FoxGateAPI.INSTANCE;

  /**
   * Membership is by equals; a sender appears at most once because toggleVerbose adds only when
   * absent.
   */
  private List<CommandSender> verboseSenders = new ArrayList<>();

  /**
   * Both arguments arrive as Object and are cast, so passing anything but a BungeeCord ProxyServer
   * and Plugin throws ClassCastException.
   */
  public void loader(Object server, Object plugin) {
    ProxyServer proxy = (ProxyServer) server;
    Plugin bungeePlugin = (Plugin) plugin;

    try {
      // A missing key counts as true, so metrics run unless the config turns them off.
      if (api.getFiles().getConfig().getBoolean("configuration.metrics", true)) {
        new Metrics(bungeePlugin, 22460);
      } else {
        SharedFunctions.logger.info("Metrics disabled in config, ignoring it...");
      }
    } catch (Exception ignored) {}

    Object[] checks = new Object[] { 
      new Checker()
    };

    // Only entries that are Listeners get registered.
    for (Object obj : checks) {
      if (obj instanceof Listener) {
        proxy.getPluginManager().registerListener(bungeePlugin, (Listener) obj);
      }
    }

    proxy.getPluginManager().registerCommand(bungeePlugin, new CommandManager());

    // Hex colours are always emitted in legacy text on this proxy, whatever MinecraftVersion says.
    ColorAPI.force = true;
  }

  public boolean getVerbose(Object sender) {
    return verboseSenders.contains(sender);
  }

  /**
   * Calling it twice restores the starting state: absent, then added, then removed.
   */
  public void toggleVerbose(Object sender) {
    if (getVerbose(sender)) {
      verboseSenders.remove(sender);
    } else {
      verboseSenders.add((CommandSender) sender);
    }
  }

  public void verboseNotify(String message) {
    for (CommandSender sender : verboseSenders) {
      sendMessage(sender, ColorAPI.component(message));
    }
  }

  /**
   * A null sender is the console.
   */
  public void sendMessage(Object sender, Component component) {
    CommandSender s = sender == null ? ((ProxyServer) api.getProxy()).getConsole() : (CommandSender) sender;
    // Console and any other non-player sender get section-sign legacy text; an empty serialization
    // is sent as a single space instead.
    if (!(s instanceof ProxiedPlayer)) {
      String legacy = LegacyComponentSerializer.legacySection().serialize(component);
      s.sendMessage(legacy.isEmpty()? " ": legacy);
      return;
    }

    ((ProxiedPlayer) s).sendMessage(BungeeComponentSerializer.get().serialize(component));
  }

  /**
   * Lookup order is the name cache, then the exact online name, then the first online player
   * whose name starts with the given text. Returns null if none match.
   */
  public String getAddress(String name, Object server) {
    ProxyServer proxy = (ProxyServer) server;

    try {
      String cachedIp = this.api.getCache().getIP(name);
      if (cachedIp != null) {
        return cachedIp;
      }
    } catch (Exception e) {
      // If the cache lookup fails, continue with the online players.
    }

    // Exact online name, tried only when the cache gives nothing or fails.
    ProxiedPlayer target = proxy.getPlayer(name);
    if (target != null) {
      return address(target);
    }

    // Case-insensitive prefix match: "fox" finds "FoxyKit". When several match, the first in
    // getPlayers' order wins.
    Optional<ProxiedPlayer> findPlayer = proxy.getPlayers().stream()
        .filter(p -> p.getName().toLowerCase(Locale.ENGLISH)
            .startsWith(name.toLowerCase(Locale.ENGLISH)))
        .findFirst();

    return findPlayer.isPresent() ? address(findPlayer.get()) : null;
  }

  private String address(ProxiedPlayer player) {
    // Just the host address, without the port.
    return ((InetSocketAddress) player.getSocketAddress()).getAddress().getHostAddress();
  }

  /**
   * Only online players holding perm receive the message; the console is not included.
   */
  public void sendAllOnline(String msg, String perm) {
    for (ProxiedPlayer player : ((ProxyServer) this.api.getProxy()).getPlayers()) {
      if (player.hasPermission(perm)) {
        this.api.sendMessage(player, ColorAPI.component(msg));
      }
    }
  }

  public void makeActions(String playerName, String ip, String uuid, String isp,
      String country, String asn,
      ConfigurationSection section, String langKey, Object event) {

    LoginEvent loginEvent = (LoginEvent) event;
    ProxyServer proxy = (ProxyServer) this.api.getProxy();

    // Each entry in the section's actions list is handled in order.
    for (String action : section.getStringList("actions")) {
      String[] actionParts = action.split(" ");
      String cmd = action;

      // A "kick" entry, in any case, cancels the login and disconnects with the langKey message,
      // falling back to the default text.
      if (cmd.equalsIgnoreCase("kick")) {
        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
          SharedFunctions.logger.info("[DEBUG] Executing actions from API-Handler FoxGateCheck"
              + " (n=" + playerName + ") (i=" + ip + ") (u=" + uuid + ") (action=kick)");
        }

        loginEvent.setCancelled(true);
        loginEvent.getConnection().disconnect(Checker.form(this.api.getFiles()
            .getLang(langKey, uuid, "Disconnected: VPN (FoxGate)")
            .replace("%PLAYER%", playerName).replace("%IP%", ip).replace("%UUID%", uuid)
            .replace("%ISP%", isp).replace("%COUNTRY%", country).replace("%ASN%", asn)));
        // Stops "kick" from also being dispatched as a console command.
        continue;
      }

      // Placeholders are replaced only in entries containing a space.
      if (actionParts.length > 1) {
        cmd = cmd.replace("%PLAYER%", playerName);
        cmd = cmd.replace("%IP%", ip);
        cmd = cmd.replace("%COUNTRY%", country);
        cmd = cmd.replace("%ASN%", asn);
        cmd = cmd.replace("%ISP%", isp);
      }

      if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
        SharedFunctions.logger.info("[DEBUG] Executing actions from API-Handler FoxGateCheck"
            + " (n=" + playerName + ") (i=" + ip + ") (u=" + uuid + ") (cmd=" + cmd + ")");
      }

      // Each non-kick entry runs as a proxy console command.
      proxy.getPluginManager().dispatchCommand(proxy.getConsole(), cmd);
    }
  }
}
