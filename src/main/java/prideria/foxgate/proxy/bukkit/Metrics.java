package prideria.foxgate.proxy.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * bStats metrics for Bukkit: the served bStats library (carried relocated in the plugin jar) does
 * the work.
 */
public class Metrics extends org.bstats.bukkit.Metrics {

    /**
     * serviceId is the bStats id under which this plugin reports.
     */
    public Metrics(JavaPlugin plugin, int serviceId) {
        super(plugin, serviceId);
    }
}
