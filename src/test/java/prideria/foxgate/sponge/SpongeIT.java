/*
 * Boots the Sponge host on a fresh folder with the plugin's libraries in place. Once start
 * returns, it checks that the plugin's shared database is open and that its config was written
 * under the game directory.
 */
package prideria.foxgate.sponge;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

import prideria.foxgate.Servers;
import prideria.foxgate.stubs.sponge.SpongeHost;

/** Sponge: FoxSponge, made by the injector, has enabled the plugin when the engine has started. */
class SpongeIT {
    @Test
    void startsThroughTheInjectorWithTheDatabaseConnected() throws Exception {
        Path dir = Servers.fresh("sponge");
        Servers.libsIn(dir.resolve("FoxGate"));
        SpongeHost host = new SpongeHost(Servers.JAR, dir);
        try {
            host.start();
            // The plugin's classes are reached through the host's loader by reflection, and
            // database is a static field, hence get(null).
            Object database = host.loader.loadClass("prideria.foxgate.proxy.common.SharedFunctions").getField("database").get(null);
            assertNotNull(database, "no database once StartingEngineEvent has returned");
            try (Connection connection = (Connection) database.getClass().getMethod("getConnection").invoke(database)) {
                // isValid takes its timeout in seconds.
                assertTrue(connection.isValid(2));
            }
            assertTrue(Files.exists(dir.resolve("FoxGate/FoxGate/config.yml")), "config.yml is not under the game directory");
        } finally {
            host.line("stop");
        }
    }
}
