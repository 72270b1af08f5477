package prideria.foxgate.proxy.velocity;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.concurrent.CompletableFuture;

import prideria.foxgate.api.CheckType;
import prideria.foxgate.proxy.common.ColorAPI;
import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.FoxPlayer;
import prideria.foxgate.proxy.common.SharedFunctions;

/**
 * Handles proxy logins for VPN screening: bypasses and blocked addresses settle a login at once,
 * anything else fires a FoxGateCheck, waited for so a kick is in the LoginEvent's result.
 */
public class Checker extends FoxPlayer {
  private final FoxGateAPI api = FoxGateAPI.INSTANCE;
  /**
   * Read when the Checker is built, so the API must already hold the Velocity proxy by then.
   */
  private final ProxyServer proxy = (ProxyServer) api.getProxy();

  /**
   * Runs late so results set by earlier listeners are seen; a login already denied is left
   * untouched.
   */
  @Subscribe(order = PostOrder.LATE)
  public void onPlayerPreLogin(final LoginEvent ev) {
    // A login already denied by an earlier listener gets no lookups at all.
    if(!ev.getResult().isAllowed()) return;

    String username = ev.getPlayer().getUsername();
    // The bare address, IPv6 ones whole, so whitelist and cache lookups match it.
    final String ip = ev.getPlayer().getRemoteAddress().getAddress().getHostAddress();
    String uuid = ev.getPlayer().getUniqueId().toString();

    if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
      SharedFunctions.logger.info("[DEBUG] Get LoginEvent (n="+username+") (i="+ip+") (u="+uuid+")");
    }

    // The ISP lookup runs on the event thread; only the database write is moved off it.
    String isp = api.getISP().getISP(ip);
    CompletableFuture.runAsync(() -> api.getDatabase().setGeo(ip, "isp", isp));

    // A bypassing user leaves before the block lookup and before any check event is fired.
    if(isBypassing(username, ip, uuid, isp, "N/A", "N/A", true)) return;

    // "na" means not blocked; a failed or interrupted lookup leaves it as is, so the login goes on
    // to the check.
    String blockMessage = "na";
    try {
      blockMessage = getBlock(ip, uuid).get();
    } catch (Exception e) {}

    // A cached "deny", an ISP block or the limiter refuses the login directly without running
    // configured actions or notifications.
    if (!blockMessage.isEmpty() && !blockMessage.isBlank() && !blockMessage.equalsIgnoreCase("na")) {
      // The connection counted for this IP is taken back, since the login is refused. An entry
      // that reaches zero or below is removed.
      CompletableFuture.runAsync(() -> connectionCounts.compute(ip, (k, c) -> {
        if (c == null) return null;
        return c.decrementAndGet() <= 0 ? null : c;
      }));
      // Country and ASN placeholders are not replaced in this message.
      String message = blockMessage.replace("%PLAYER%", username).replace("%IP%", ip).replace("%UUID%", uuid).replace("%ISP%", isp);
      ev.setResult(ResultedEvent.ComponentResult.denied(Loader.form(ColorAPI.component(message))));
      return;
    }

    // The check event carries the LoginEvent so a later kick can still set its result.
    FoxGateCheck check = new FoxGateCheck(username, ip, uuid, isp, CheckType.JOINING, "N/A", "N/A", ev);
    // join blocks until every listener has run, so a result set by a listener is in place before
    // Velocity continues the login.
    proxy.getEventManager().fire(check).join();
  }

  @Subscribe
  public void onPlayerCheck(FoxGateCheck ev) {
    // A listener that cancelled the check stops it here.
    if(ev.isCancelled()) return;

    ev.setDetected(EventRun(ev.getUsername(), ev.getIP(), ev.getUUID(), ev.getISP(), ev.getCountry(), ev.getASN(), ev.getEvent()));
  }

  @Subscribe
  public void onDisconnect(DisconnectEvent ev) {
    // The address is normalised the same way as at login, so the decrement hits the same key.
    final String ip = ev.getPlayer().getRemoteAddress().getAddress().getHostAddress();
    // Decrements by address, so several connections from one IP share one count.
    CompletableFuture.runAsync(() -> connectionCounts.compute(ip, (k, c) -> {
      if (c == null) return null;
      return c.decrementAndGet() <= 0 ? null : c;
    }));
  }
}
