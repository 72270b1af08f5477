/*
 * Screens Bukkit logins before a player joins. The pre-login handler skips logins that are already
 * refused, looks up the ISP, lets bypassing players through, kicks players who get a block
 * message, and otherwise fires a FoxGateCheck event. onPlayerCheck in this same class picks up
 * that event and stores the detection result on it. The per-IP counts in connectionCounts,
 * inherited from FoxPlayer, go down on a block and on quit, and an entry is removed once it
 * reaches zero.
 */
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
    /**
     * The cast holds only when the API was enabled with a Bukkit Server as its proxy.
     */
    private final Server server = (Server) this.api.getProxy();

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onAsyncPlayerPreLogin(AsyncPlayerPreLoginEvent ev) throws Exception {
        // A login that another plugin already refused is left alone and is not counted.
        if(!ev.getLoginResult().equals(AsyncPlayerPreLoginEvent.Result.ALLOWED)) {
            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                SharedFunctions.logger.info("[DEBUG] Received AsyncPreLoginEvent (c=true)");
            }

            return;
        }

        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
            SharedFunctions.logger.info("[DEBUG] Received AsyncPreLoginEvent (c=false)");
        }

        String username = ev.getName();
        // The bare address, IPv6 ones whole, is the key below.
        String ip = ev.getAddress().getHostAddress();
        String uuid = ev.getUniqueId().toString();

        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
            SharedFunctions.logger.info("[DEBUG] Get AsyncPreLoginEvent (n="+username+") (i="+ip+") (u="+uuid+")");
        }

        // The ISP lookup runs on the pre-login thread, which Bukkit runs off the main thread; the
        // database write after it is fire-and-forget.
        String isp = this.api.getISP().getISP(ip);

        CompletableFuture.runAsync(() -> this.api.getDatabase().setGeo(ip, "isp", isp));

        if (this.isBypassing(username, ip, uuid, isp, "N/A", "N/A", true)) {
            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                SharedFunctions.logger.info("[DEBUG] Stopped checking in AsyncPreLoginEvent (n="+username+") (i="+ip+") (u="+uuid+"): User bypassing.");
            }

            return;
        }

        // get() waits for the block check on this thread, so a slow lookup delays the login.
        String blockMessage = this.getBlock(ip, uuid).get();

        // Any text other than empty, blank or "na" in any case is treated as the kick message.
        if (!blockMessage.isEmpty() && !blockMessage.isBlank() && !blockMessage.equalsIgnoreCase("na")) {
            CompletableFuture.runAsync(() -> {
                // Decrements the count and drops the entry at zero: a count of 1 becomes 0 and the
                // IP is removed, a count of 3 becomes 2 and stays, and an IP with no entry stays
                // absent.
                this.connectionCounts.compute(ip, (k, c) -> {
                    if (c == null) {
                        return null;
                    }

                    int count = c.decrementAndGet();
                    return count <= 0 ? null : c;
                });
            });

            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                SharedFunctions.logger.info("[DEBUG] Stopped checking in AsyncPreLoginEvent (n="+username+") (i="+ip+") (u="+uuid+"): User blocked.");
            }

            ev.setLoginResult(AsyncPlayerPreLoginEvent.Result.KICK_OTHER);
            // The placeholders are filled after the colour conversion, so the values put in for
            // them are not colour-converted.
            ev.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, ColorAPI.toLegacy(blockMessage).replace("%PLAYER%", username).replace("%IP%", ip).replace("%UUID%", uuid).replace("%ISP%", isp));

            return;
        }

        if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
            SharedFunctions.logger.info("[DEBUG] Calling FoxGateCheck (n="+username+") (i="+ip+") (u="+uuid+")");
        }

        FoxGateCheck check = new FoxGateCheck(username, ip, uuid, isp, CheckType.JOINING, "N/A", "N/A", ev);
        // callEvent runs listeners synchronously, so onPlayerCheck has already run by the time
        // this handler returns, while the login event is still pending.
        this.server.getPluginManager().callEvent(check);
    }

    @EventHandler
    public void onPlayerCheck(FoxGateCheck ev) {
        // A check that another listener cancelled gets no detection result.
        if (ev.isCancelled()) {
            return;
        }

        String username = ev.getUsername();
        String ip = ev.getIP();
        String uuid = ev.getUUID();
        String isp = ev.getISP();
        String country = ev.getCountry();
        String asn = ev.getASN();
        AsyncPlayerPreLoginEvent loginEvent = ev.getEvent();

        // EventRun receives the original login event along with the player data, and its result
        // becomes the event's detected flag.
        ev.setDetected(EventRun(username, ip, uuid, isp, country, asn, loginEvent));
    }

    @EventHandler(ignoreCancelled = false, priority = EventPriority.NORMAL)
    public void onPlayerQuit(PlayerQuitEvent ev) {
        CompletableFuture.runAsync(() -> {
            // The same bare host address that the login handler uses as the key.
            String ip = ev.getPlayer().getAddress().getAddress().getHostAddress();

            this.connectionCounts.compute(ip, (k, c) -> {
                if (c == null) {
                    return null;
                }

                int count = c.decrementAndGet();
                return count <= 0 ? null : c;
            });

            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                // Read after the update, so an IP whose entry was removed logs c=null.
                SharedFunctions.logger.info("[DEBUG] (Leave) Limiter feature mark IP and decrease count (i="+ip+") (c="+this.connectionCounts.get(ip)+")");
            }
        });
    }

    
}
