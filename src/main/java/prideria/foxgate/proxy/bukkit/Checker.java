package prideria.foxgate.proxy.bukkit;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import prideria.foxgate.api.CheckType;
import prideria.foxgate.proxy.common.ColorAPI;
import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.FoxPlayer;
import prideria.foxgate.proxy.common.SharedFunctions;

public class Checker extends FoxPlayer implements Listener {
    private final FoxGateAPI api = FoxGateAPI.INSTANCE;
    private final Server sv = (Server) this.api.getProxy();

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void AsyncPlayerPreLogin(AsyncPlayerPreLoginEvent ev) throws Exception {
        // Only logins still allowed are checked; an already refused login is left as it is.
        if(!ev.getLoginResult().equals(AsyncPlayerPreLoginEvent.Result.ALLOWED)) {
            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                SharedFunctions.logger.info("[DEBUG] Received AsyncPreLoginEvent (c=true)");
            }

            return;
        }

        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
            SharedFunctions.logger.info("[DEBUG] Received AsyncPreLoginEvent (c=false)");
        }

        String e = ev.getName();
        // The bare address, IPv6 ones whole, is the key below.
        String ip = ev.getAddress().getHostAddress();
        String u = ev.getUniqueId().toString();

        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
            SharedFunctions.logger.info("[DEBUG] Get AsyncPreLoginEvent (n="+e+") (i="+ip+") (u="+u+")");
        }

        // The ISP lookup runs on the pre-login thread, while storing it is not awaited.
        String is = this.api.getISP().getISP(ip);

        CompletableFuture.runAsync(() -> this.api.getDatabase().setGeo(ip, "isp", is));

        // A bypassing user leaves before the block lookup and before any check event is fired.
        if (this.isBypassing(e, ip, u, is, "N/A", "N/A", true)) {
            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                SharedFunctions.logger.info("[DEBUG] Stopped checking in AsyncPreLoginEvent (n="+e+") (i="+ip+") (u="+u+"): User bypassing.");
            }

            return;
        }

        // get() blocks this pre-login thread until the block status is known.
        String st = this.getBlock(ip, u).get();

        // Any non-blank value other than "na" is used as the kick message.
        if (!st.isEmpty() && !st.isBlank() && !st.equalsIgnoreCase("na")) {
            CompletableFuture.runAsync(() -> {
                // Decrements the entry for this IP and removes it once the count reaches zero or
                // less; an absent entry stays absent.
                this.connectionCounts.compute(ip, (k, c) -> {
                    if (c == null) {
                        return null;
                    }

                    int nC = c.decrementAndGet();
                    return nC <= 0 ? null : c;
                });
            });

            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                SharedFunctions.logger.info("[DEBUG] Stopped checking in AsyncPreLoginEvent (n="+e+") (i="+ip+") (u="+u+"): User blocked.");
            }

            ev.setLoginResult(AsyncPlayerPreLoginEvent.Result.KICK_OTHER);
            // Placeholders are replaced after colour conversion, so values such as the name or ISP
            // are not colour-parsed.
            ev.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, ColorAPI.toLegacy(st).replace("%PLAYER%", e).replace("%IP%", ip).replace("%UUID%", u.toString()).replace("%ISP%", is));

            return;
        }

        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
            SharedFunctions.logger.info("[DEBUG] Calling FoxGateCheck (n="+e+") (i="+ip+") (u="+u+")");
        }

        // The pre-login event travels with the check so the handler below can act on it.
        FoxGateCheck c = new FoxGateCheck(e, ip, u, is, CheckType.JOINING, "N/A", "N/A", ev);
        this.sv.getPluginManager().callEvent(c);
    }

    @EventHandler
    public void onPlayerCheck(FoxGateCheck ev) {
        // A cancelled check is not evaluated and its detection result is left unset.
        if (ev.isCancelled()) {
            return;
        }

        String p = ev.getUsername();
        String ip = ev.getIP();
        String u = ev.getUUID();
        String i = ev.getISP();
        String c = ev.getCountry();
        String a = ev.getASN();
        AsyncPlayerPreLoginEvent oev = ev.getEvent();

        ev.setDetected(EventRun(p, ip, u, i, c, a, oev));
    }

    @EventHandler(ignoreCancelled = false, priority = EventPriority.NORMAL)
    public void onPlayerQuit(PlayerQuitEvent ev) {
        CompletableFuture.runAsync(() -> {
            // The address is normalised the same way as at login, so the decrement hits the same
            // key.
            String ip = ev.getPlayer().getAddress().getAddress().getHostAddress();

            // Same rule as at login: decrement, and remove the entry at zero or below.
            this.connectionCounts.compute(ip, (k, c) -> {
                if (c == null) {
                    return null;
                }

                int nC = c.decrementAndGet();
                return nC <= 0 ? null : c;
            });

            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                SharedFunctions.logger.info("[DEBUG] (Leave) Limiter feature mark IP and decrease count (i="+ip+") (c="+this.connectionCounts.get(ip)+")");
            }
        });
    }

    
}
