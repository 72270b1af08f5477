package prideria.foxgate.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import prideria.foxgate.Servers;
import prideria.foxgate.stubs.bukkit.BukkitHost;

/** The plugin started as a Bukkit server starts it: plugin.yml's main class, FoxBukkit. */
class BukkitStartIT {

    /**
     * Two starts on one server folder: the second shows what the first left behind when it
     * stopped.
     */
    @Test
    void startsRegistersAndStops() throws Exception {
        Path dir = Servers.fresh("bukkit-start");
        Path plugins = Servers.libsIn(dir.resolve("plugins"));
        BukkitHost host = new BukkitHost(Servers.JAR, dir);
        host.start();
        try {
            // Compared as text, so it must match the main class exactly as spelled here.
            assertEquals("prideria.foxgate.boostrap.FoxBukkit", host.plugin().getClass().getName());
            assertTrue(host.plugin().isEnabled());
            // Loader registered the Checker (login, check event, quit) and the executor of foxgate/fg.
            assertEquals(Set.of("AsyncPlayerPreLoginEvent", "FoxGateCheck", "PlayerQuitEvent"), host.handlers().stream()
                    .map(h -> h.method().getParameterTypes()[0].getSimpleName()).collect(Collectors.toSet()));
            // The same object: both labels share one executor.
            assertSame(host.commands().get("foxgate"), host.commands().get("fg"));
            // The first start writes these files into the plugin's data folder.
            assertTrue(Files.isRegularFile(plugins.resolve("FoxGate/config.yml")));
            assertTrue(Files.isRegularFile(plugins.resolve("FoxGate/whitelist.yml")));
            assertTrue(Files.isRegularFile(plugins.resolve("FoxGate/databases/sqlite/FoxGate.db")));
            // Metrics went through bStats, which keeps its server id there.
            assertTrue(Files.readString(plugins.resolve("bStats/config.yml")).contains("serverUuid:"));

            // The expected line is matched whole, spaces and bullet included.
            host.line("console: fg help");
            assertTrue(host.printed.contains("[console]  ▪ /foxgate status <name/ip>"), host.printed::toString);
            Servers.ready(host);
            // Whatever the default service answers, the name is cached first.
            host.join("carl", "127.0.0.77");
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the host running; the
            // second start relies on this stop.
            host.line("stop");
        }
        assertFalse(host.plugin().isEnabled());

        // The name learned just before the stop is read back by the next start.
        BukkitHost again = new BukkitHost(Servers.JAR, dir);
        again.start();
        try {
            Servers.ready(again);
            // The command is repeated until the answer appears, as the cache may not be read back
            // on the first try.
            Servers.until(() -> {
                again.line("console: fg status carl");
                return Servers.printed(again, "Viewing status of 127.0.0.77");
            });
        } finally {
            again.line("stop");
        }
    }

    @Test
    void aLibraryThatCannotBeHadStopsTheStart() throws Exception {
        Path dir = Servers.fresh("bukkit-nolib");
        Path copy = dir.resolve("plugins/FoxCore/libs");
        // The prepared jars, but a folder stands where Gson's jar goes: it is neither read nor replaced.
        try (var walk = Files.walk(Servers.LIBS)) {
            // The cast lets the stream feed a for-each; the try closes it.
            for (Path from : (Iterable<Path>) walk::iterator) {
                Path to = copy.resolve(Servers.LIBS.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else if (!from.endsWith("google-gson.jar")) {
                    // Links to the prepared jars rather than copies; only Gson's jar is left out.
                    Files.createSymbolicLink(to, from);
                }
            }
        }
        // A non-empty folder at the jar's path cannot be read as the jar or simply deleted.
        Files.createDirectories(copy.resolve("FoxGate/downloaded/google-gson.jar/in-the-way"));
        // Capture starts before the start, whose log messages are asserted.
        Servers.captureLog();
        BukkitHost host = new BukkitHost(Servers.JAR, dir);
        try {
            host.start();
            // Matched verbatim against the plugin's wording.
            assertTrue(Servers.LOGGED.contains("Could not be loaded/downloaded a dependency."), Servers.LOGGED::toString);
            assertTrue(Servers.LOGGED.contains("Plugin disabled for cause of an unexcepted error."), Servers.LOGGED::toString);
        } finally {
            host.line("stop");
        }
    }
}
