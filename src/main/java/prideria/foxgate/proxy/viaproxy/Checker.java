/*
 * Screens each proxy connection in the background: it reads the player's name, bare IP and UUID
 * from the login hello packet, looks up and stores the ISP, and stops early for bypassing players.
 * For blocked players it kicks them with the block message. Everyone else gets a FoxGateCheck
 * event, which onPlayerCheck answers by running EventRun and writing the result back with
 * setDetected. A close listener added at PreConnectEvent lowers the per-IP connectionCounts entry
 * whenever the client channel closes, and drops the entry once it reaches zero.
 */
package prideria.foxgate.proxy.viaproxy;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;

import net.lenni0451.lambdaevents.EventHandler;
import net.raphimc.viaproxy.ViaProxy;
import net.raphimc.viaproxy.plugins.events.ConnectEvent;
import net.raphimc.viaproxy.plugins.events.PreConnectEvent;

import prideria.foxgate.api.CheckType;
import prideria.foxgate.proxy.common.ColorAPI;
import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.FoxPlayer;
import prideria.foxgate.proxy.common.SharedFunctions;

/**
 * isBypassing, getBlock, EventRun and connectionCounts come from FoxPlayer; this class only calls
 * them.
 */
public class Checker extends FoxPlayer {

    /**
     * Shared singleton that supplies the ISP lookup and the geo database used below.
     */
    private final FoxGateAPI api = FoxGateAPI.INSTANCE;

    /**
     * The handler returns at once, because runAsync with no executor runs the work on the common
     * ForkJoinPool, so the kick and setCancelled below happen after ViaProxy has moved on from the
     * event.
     */
    @EventHandler(priority = 32)
    public void onConnect(ConnectEvent ev) {
        // Run on an async thread
        CompletableFuture.runAsync(() -> {

            // Check the event is not cancelled and for debug purposes
            if(ev.isCancelled()) {
                if(SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                    SharedFunctions.logger.info("[DEBUG] Received ConnectEvent (c=true)");
                };
                return;
            } else {
                if(SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                    SharedFunctions.logger.info("[DEBUG] Received ConnectEvent (c=false)");
                };
            };
            // Get the username, ip and uuid
            String name = ev.getProxyConnection().getLoginHelloPacket().name;
            // The bare address without the port, IPv6 ones whole.
            String ip = ((InetSocketAddress) ev.getProxyConnection().getClientHandshakeAddress()).getAddress().getHostAddress();
            String uuid = ev.getProxyConnection().getLoginHelloPacket().uuid.toString();

            if(SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                SharedFunctions.logger.info("[DEBUG] Get ConnectEvent (n="+name+") (i="+ip+") (u="+uuid+")");
            }

            // Continue by getting the real ISP
            String isp = api.getISP().getISP(ip);

            // Store the ISP asynchronously
            CompletableFuture.runAsync(() -> api.getDatabase().setGeo(ip, "isp", isp));

            // Check if the user is bypassing
            if(isBypassing(name, ip, uuid, isp, "N/A", "N/A", true)) {
                if(SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                    SharedFunctions.logger.info("[DEBUG] Stopped checking in ConnectEvent (n="+name+") (i="+ip+") (u="+uuid+"): User bypassing.");
                }
                return;
            };

            // Check if the player is blocked or not
            String blockMessage;
            try {
                // get() blocks this pool thread until the block lookup finishes, and any failure
                // becomes "na", which means the player is not blocked.
                blockMessage = this.getBlock(ip, uuid).get();
            } catch (Exception e) {
                blockMessage = "na";
            }
            // An empty, blank or "na" (any case) result means no block; for example "na" or "NA"
            // falls through to the FoxGateCheck below.
            if(!blockMessage.isEmpty() && !blockMessage.isBlank() && !blockMessage.equalsIgnoreCase("na")) {

                // The Limiter count is lowered by the close listener once the kick closes the
                // channel.
                if(SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                    SharedFunctions.logger.info("[DEBUG] Stopped checking in ConnectEvent (n="+name+") (i="+ip+") (u="+uuid+"): User blocked.");
                };

                // Kick the blocked user with the block message
                blockMessage = blockMessage.replace("%PLAYER%", name);
                blockMessage = blockMessage.replace("%IP%", ip);
                blockMessage = blockMessage.replace("%UUID%", uuid);
                blockMessage = ColorAPI.toLegacy(blockMessage);
                // Placeholders are filled before the kick, and the event is cancelled afterwards.
                ev.getProxyConnection().kickClient(blockMessage);
                ev.setCancelled(true);
                return;
            };

            if(SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                SharedFunctions.logger.info("[DEBUG] Calling FoxGateCheck (n="+name+") (i="+ip+") (u="+uuid+")");
            };
            
            // Create and fire FoxGateCheck event
            FoxGateCheck check = new FoxGateCheck(name, ip, uuid, isp, CheckType.JOINING, "N/A", "N/A", ev);
            // Dispatches synchronously to handlers such as onPlayerCheck, but that handler itself
            // goes async, so isDetected is not yet set when this returns.
            ViaProxy.EVENT_MANAGER.call(check);
        });
    }

    @EventHandler
    public void onPlayerCheck(FoxGateCheck ev) {
        // Run the check on an async thread
        CompletableFuture.runAsync(() -> {
            // A cancelled check skips EventRun, so detected stays at its default of false.
            if(ev.isCancelled()) return;

            String username = ev.getUsername();
            String ip = ev.getIP();
            String uuid = ev.getUUID();
            String isp = ev.getISP();
            String country = ev.getCountry();
            String asn = ev.getASN();
            ConnectEvent connectEvent = ev.getEvent();

            ev.setDetected(EventRun(username, ip, uuid, isp, country, asn, connectEvent));
        });
    }

    /**
     * Attaching at PreConnectEvent means every client channel gets the decrement, including ones
     * closed by the kicks above.
     */
    @EventHandler(priority = 32)
    public void onPlayerQuit(PreConnectEvent ev) {
        // Decrease the Limiter count on the user disconnect
        ev.getClientChannel().closeFuture().addListener((ChannelFutureListener) f -> decrementConnectionCount(ev, f));
    }

    private void decrementConnectionCount(PreConnectEvent event, ChannelFuture future) throws Exception {
        CompletableFuture.runAsync(() -> {
            // Uses the same bare host address as onConnect, so the decrement hits the same map
            // key.
            String ip = ((InetSocketAddress) event.getClientHandshakeAddress()).getAddress().getHostAddress();
            connectionCounts.compute(ip, (k, count) -> {
                // Returning null from compute removes the entry, and an IP with no entry is left
                // absent.
                if(count == null) return null;
                int newCount = count.decrementAndGet();
                // A count of 1 drops to 0 and the entry is removed, while a count of 3 becomes 2
                // and the same counter object is kept.
                if(newCount <= 0) {
                    return null;
                };
                return count;
            });
            if(SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
                // After removal, get returns null, so the log shows c=null.
                SharedFunctions.logger.info("[DEBUG] (Leave) Limiter feature mark IP and decrease count (i="+ip+") (c="+connectionCounts.get(ip)+")");
            };
        });
    }
}
