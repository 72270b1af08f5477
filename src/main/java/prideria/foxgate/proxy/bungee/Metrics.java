package prideria.foxgate.proxy.bungee;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * bStats metrics on BungeeCord: hands on to bStats' own BungeeCord class (carried relocated in the
 * jar).
 */
public class Metrics {
    public Metrics(Plugin plugin, int serviceId) {
        // The bStats instance is not kept; only its construction matters here.
        new org.bstats.bungeecord.Metrics(plugin, serviceId);
    }
}
