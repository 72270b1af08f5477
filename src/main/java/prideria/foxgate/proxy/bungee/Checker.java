package prideria.foxgate.proxy.bungee;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.chat.ComponentSerializer;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

import prideria.foxgate.api.CheckType;
import prideria.foxgate.proxy.common.ColorAPI;
import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.FoxPlayer;
import prideria.foxgate.proxy.common.SharedFunctions;
import prideria.foxgate.shared.net.kyori.adventure.text.Component;
import prideria.foxgate.shared.net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

/**
 * BungeeCord listener: checks logins, fires FoxGateCheck, and lowers the per-IP count in connectionCounts when a
 * player leaves.
 */
@SuppressWarnings("deprecation")
public class Checker extends FoxPlayer implements Listener {

	/*
	 ***************************************************
	 * Here is all variables to get data and classes.
	 ***************************************************
	 */
	private final FoxGateAPI api = FoxGateAPI.INSTANCE;
	private final ProxyServer proxy = (ProxyServer) api.getProxy();

	/*
	 ***************************************************
	 * Here is all checker logic.
	 ***************************************************
	 */
	@EventHandler(priority = EventPriority.HIGH)
	public void onLoginEvent(LoginEvent ev) throws Exception {
		// The body runs on the common ForkJoinPool; the intent holds the login until it ends, so a
		// kick or cancel below lands before BungeeCord completes the login.
		Plugin plugin = (Plugin) api.getPlugin();
		ev.registerIntent(plugin);
		CompletableFuture.runAsync(() -> {
			if (ev.isCancelled()) {
    			if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
					SharedFunctions.logger.info("[DEBUG] Received LoginEvent (c=true)");
    			}

				return;
			} else {
				if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
					SharedFunctions.logger.info("[DEBUG] Received LoginEvent (c=false)");
				}
			}

			// ? Start ALL working with current LoginEvent
			final String name = ev.getConnection().getName();
			// The bare address without the port, IPv6 ones whole.
			final String ip = ((InetSocketAddress) ev.getConnection().getSocketAddress()).getAddress().getHostAddress();
			final String uuid = ev.getConnection().getUniqueId().toString();
			final String isp;

			if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
				SharedFunctions.logger.info("[DEBUG] Get LoginEvent (n=" + name + ") (i=" + ip + ") (u=" + uuid + ")");
			}

			// ? Get data from LoginEvent and GeoHandler.
			isp = api.getISP().getISP(ip);
			// The ISP is written to the database in a separate task, so the check does not wait
			// for it.
			CompletableFuture.runAsync(() -> api.getDatabase().setGeo(ip, "isp", isp));

			// ? Bypass
			if (isBypassing(name, ip, uuid, isp,
				"N/A", "N/A",
				true)) {

     			if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
						SharedFunctions.logger.info("[DEBUG] "
						+ "Stopped checking in LoginEvent (n=" + name + ") (i=" + ip + ") (u=" + uuid + "): "
						+ "User bypassing.");
				}

			// A true bypass result ends handling here, before any block lookup or FoxGateCheck.
			return;
			}

			// ? Block Check.
     		String blockMessage = "na";

			// Waits for the block lookup. If it fails, "na" stays and the login is treated as not
			// blocked.
			try {
				blockMessage = getBlock(ip, uuid).get();
			} catch (Exception ex) {
			}

			// Empty, blank or "na" (any case) means not blocked. Any other value is the disconnect
			// message.
			if (blockMessage.isEmpty() || blockMessage.isBlank() || blockMessage.equalsIgnoreCase("na")) {
				if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
					SharedFunctions.logger.info("[DEBUG] Calling FoxGateCheck (n="+name+") (i="+ip+") (u="+uuid+")");
				}
			
				// Calling API Event to start checking if is VPN or not.
				FoxGateCheck check = new FoxGateCheck(name, ip, uuid, isp, CheckType.JOINING,
                        "N/A", "N/A", ev);

				proxy.getPluginManager().callEvent(check);
			} else {
				// Lowers this IP's count. When it reaches 0, returning null removes the key, and
				// an absent key stays absent.
				CompletableFuture.runAsync(() -> connectionCounts.compute(ip, (key, x) -> {
					if (x == null) return null;
					int count = x.decrementAndGet();
					return (count > 0) ? x : null;
				}));

     			if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
					SharedFunctions.logger.info("[DEBUG] "
					+ "Stopped checking in LoginEvent " + "(n="+name+") (i="+ip+") (u="+uuid+"): "
					+ "User blocked.");
				}

				ev.setCancelled(true);
				// Only %PLAYER%, %IP%, %UUID% and %ISP% are replaced in the block message.
				ev.getConnection().disconnect(form(blockMessage.replace("%PLAYER%", name)
					.replace("%IP%", ip).replace("%UUID%", uuid).replace("%ISP%", isp)));
			}
		}).whenComplete((r, ex) -> ev.completeIntent(plugin));
	}

	@EventHandler
	public void onPlayerCheck(FoxGateCheck ev) {
		CompletableFuture.runAsync(() -> {
			if (ev.isCancelled()) {
				return;
			}

			// ? Start ALL working with current FoxGateCheck
			String username = ev.getUsername();
			String ip = ev.getIP();
			String uuid = ev.getUUID();
			String isp = ev.getISP();
			String country = ev.getCountry();
			String asn = ev.getASN();

			LoginEvent loginEvent = ev.getEvent();
			// Joined, so callEvent returns with the result set and the login's actions taken.
			ev.setDetected(EventRun(username, ip, uuid, isp, country, asn, loginEvent));
		}).join();
	}

	@EventHandler(priority = EventPriority.HIGH)
	public void onPlayerQuit(PlayerDisconnectEvent ev) {
		CompletableFuture.runAsync(() -> {
			final String ip = ((InetSocketAddress) ev.getPlayer().getSocketAddress()).getAddress().getHostAddress();

			// Same decrement rule as on a blocked login, but run directly in this task.
			connectionCounts.compute(ip, (key, x) -> {
				if (x == null) return null;
				int count = x.decrementAndGet();
				return (count > 0) ? x : null;
			});

			if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_EVENTS) {
				SharedFunctions.logger.info(
					"[DEBUG] (Leave) Limiter feature mark IP and decrease count"
					+ " (i=" + ip + ") (c=" + String.valueOf(connectionCounts.get(ip)) + ")");
				}
		});
	}

	/**
	 * Converts text through Adventure JSON into BungeeCord components, since disconnect takes
	 * BaseComponent[].
	 */
	public static BaseComponent[] form(String t) {
		Component component = ColorAPI.component(t);
		return ComponentSerializer
			.parse(GsonComponentSerializer.gson()
			.serialize(component));
	}
}
