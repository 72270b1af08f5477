package prideria.foxgate.proxy.bukkit;

import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs work on the server's main thread, or on Folia's global region scheduler where Folia (which
 * has no main thread) runs the server. Folia's API is reached by name, so this loads without it.
 */
public class FoliaAPI {
    /**
     * Decided once, when the class loads.
     */
    private static final boolean FOLIA = isFolia();

    private static boolean isFolia() {
        try {
            // Folia is taken to be present exactly when this class can be found.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Runs the task at the next tick. On Folia it is given the scheduled task; on Bukkit it is
     * given null.
     */
    public static void runTask(JavaPlugin plugin, Consumer<Object> task) {
        if (!FOLIA) {
            // Bukkit's scheduler takes a Runnable, so there is no task object to pass on.
            plugin.getServer().getScheduler().runTask(plugin, () -> task.accept(null));
            return;
        }

        try {
            // GlobalRegionScheduler.run(Plugin, Consumer) hands the consumer its scheduled task.
            Object scheduler = Server.class.getMethod("getGlobalRegionScheduler").invoke(plugin.getServer());
            Class.forName("io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler")
                    .getMethod("run", Plugin.class, Consumer.class).invoke(scheduler, plugin, task);
        } catch (ReflectiveOperationException e) {
            // Reflective failures become unchecked, so callers have nothing to catch.
            throw new IllegalStateException("Folia's global region scheduler could not be reached.", e);
        }
    }
}
