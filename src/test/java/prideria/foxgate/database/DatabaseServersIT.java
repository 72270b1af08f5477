package prideria.foxgate.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import prideria.foxgate.Servers;
import prideria.foxgate.stubs.bukkit.BukkitHost;
import prideria.foxgate.stubs.service.ServiceStub;

/**
 * The verdict store, the name cache and the whitelist kept on the database servers that
 * .ci/databases.sh starts on 127.0.0.1 (MySQL is the MySQL driver against the MariaDB server).
 */
class DatabaseServersIT {

    @ParameterizedTest
    @ValueSource(strings = { "mysql", "mariadb", "postgresql" })
    void verdictsCacheAndWhitelistLiveInTheServer(String type) throws Exception {
        ServiceStub service = new ServiceStub(0, "127.0.1.0/24");
        Path dir = Servers.fresh("db-" + type);
        Path plugins = Servers.libsIn(dir.resolve("plugins"));
        // PostgreSQL has its own config section and uses port 5432. MySQL and MariaDB share
        // database.remote and port 3306.
        String section = type.equals("postgresql") ? "database.postgresql." : "database.remote.";
        // Each table name carries the type, so the mysql and mariadb runs, which reach the same
        // server, keep separate rows.
        Servers.config(plugins, "configuration.update", false, "configuration.metrics", false,
                "database.type", type, "database.table", "fg_" + type,
                "database.cache_database", true, "database.whitelist_database", true,
                section + "hostname", "127.0.0.1", section + "port", type.equals("postgresql") ? 5432 : 3306,
                section + "database", "foxgate", section + "username", "foxgate", section + "password", "foxgate",
                "antivpn.services.ipapi.url", service.url() + "/json/%IP%",
                "antivpn.services.ipapi.values.fields", List.of("security.vpn"));
        BukkitHost host = start(dir);
        try {
            // The tables outlive earlier runs: start from empty ones.
            run(host, "console: fg db purge");
            run(host, "console: fg whitelist purge");
            run(host, "console: fg clearcache");

            assertEquals("DENIED alice: Disconnected: VPN (FoxGate)", join(host, "alice", "127.0.1.66"));
            // Waits until the verdict is written to the server, so bob's login can be judged from
            // it.
            Servers.stored(host, "127.0.1.66");
            // The second login from the IP is judged from the stored verdict, without the service.
            assertEquals("DENIED bob: Disconnected: VPN (FoxGate)", join(host, "bob", "127.0.1.66"));
            // The count is 1: alice's login asked the service and bob's did not.
            assertEquals(1, asked(service));

            assertTrue(run(host, "console: fg db purge").contains("The database has been purged/reseted."));
            // The purge removed the verdict, so carl's login asks the service again and the count
            // rises to 2.
            assertEquals("DENIED carl: Disconnected: VPN (FoxGate)", join(host, "carl", "127.0.1.66"));
            Servers.stored(host, "127.0.1.66");
            assertEquals(2, asked(service));

            assertTrue(run(host, "console: fg db reconnect").contains("The database was reconnected."));
            // Reconnecting keeps the stored rows, so dave is refused and the count stays at 2.
            assertEquals("DENIED dave: Disconnected: VPN (FoxGate)", join(host, "dave", "127.0.1.66"));
            assertEquals(2, asked(service));

            // erin's allowed login puts her name and IP into the cache that is read after the
            // restart.
            assertEquals("ALLOWED erin", join(host, "erin", "127.0.0.7"));
            // The IP entry gets a reason and a one-day time, the name entry gets neither, and a
            // second add of the same name is refused.
            assertTrue(run(host, "console: fg whitelist add 127.0.1.66 trusted 1d").contains("127.0.1.66 was whitelisted"));
            assertTrue(run(host, "console: fg whitelist add Fred").contains("Fred was whitelisted"));
            assertTrue(run(host, "console: fg whitelist add Fred").contains("is already whitelisted"));

            host.line("stop");
            // A new host on the same folder, whose state can only come from the database server.
            host = start(dir);
            // Erin is offline: her name resolves through the cache read back from the server.
            assertTrue(run(host, "console: fg status erin").contains("Viewing status of 127.0.0.7"));
            String info = run(host, "console: fg whitelist info 127.0.1.66");
            // The reason survived the restart, and the timed entry is not shown as permanent.
            assertTrue(info.contains("Reason: trusted") && !info.contains("Permanent"), info);
            // gina and Fred pass by the IP entry and the name entry, although the stub flags both
            // of their addresses.
            assertEquals("ALLOWED gina", join(host, "gina", "127.0.1.66"));
            assertEquals("ALLOWED Fred", join(host, "Fred", "127.0.1.67"));

            assertTrue(run(host, "console: fg whitelist remove 127.0.1.66").contains("127.0.1.66 was unwhitelisted"));
            assertTrue(run(host, "console: fg whitelist info 127.0.1.66").contains("isn't saved in the whitelist"));
            // Once the IP is off the whitelist, its stored verdict refuses hank.
            assertEquals("DENIED hank: Disconnected: VPN (FoxGate)", join(host, "hank", "127.0.1.66"));
        } finally {
            // host is the one started after the restart, or the first one if an assertion failed
            // earlier.
            host.line("stop");
            service.stop();
        }
    }

    /**
     * Waits for ready and then settles, so the caller's commands meet a plugin that has finished
     * starting.
     */
    private static BukkitHost start(Path dir) throws Exception {
        BukkitHost host = new BukkitHost(Servers.JAR, dir);
        host.start();
        Servers.ready(host);
        host.settle();
        return host;
    }

    /**
     * Settling after the login lets the verdict write and the service requests finish before the
     * caller counts them.
     */
    private static String join(BukkitHost host, String name, String ip) throws Exception {
        String result = host.join(name, ip);
        host.settle();
        return result;
    }

    /** What the host printed for the line (after the plugin's work for it is done). */
    private static String run(BukkitHost host, String line) throws Exception {
        // Clearing and then reading under the list's own lock means the returned text holds only
        // what this line printed.
        synchronized (host.printed) {
            host.printed.clear();
        }
        host.line(line);
        synchronized (host.printed) {
            return String.join("\n", host.printed);
        }
    }

    /**
     * Only requests for the flagged IP are counted, so checks of other addresses leave the number
     * unchanged.
     */
    private static long asked(ServiceStub service) {
        return service.requests().stream().filter(r -> r.path().equals("/json/127.0.1.66")).count();
    }
}
