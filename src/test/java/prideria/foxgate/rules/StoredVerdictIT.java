/*
 * Stores verdicts in SQLite and H2, with the bypass on and off, and counts service requests per IP
 * to tell a stored answer from a fresh check. With expiration_time zero, a refused IP is asked
 * again at its next login while an allowed IP is answered from the store. With
 * database.bypass.enable false, an allowed IP is asked again too.
 */
package prideria.foxgate.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static prideria.foxgate.rules.RuleHost.join;
import static prideria.foxgate.Servers.printed;
import static prideria.foxgate.Servers.until;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import prideria.foxgate.Servers;
import prideria.foxgate.stubs.bukkit.BukkitHost;
import prideria.foxgate.stubs.service.ServiceStub;

/**
 * Verdicts are stored with their services and ISP, and judge later logins until they expire; a
 * stored "allow" skips the check only while database.bypass is enabled.
 */
class StoredVerdictIT {

    @ParameterizedTest
    @ValueSource(strings = { "sqlite", "h2" })
    void verdictsHoldUntilTheyExpire(String type) throws Exception {
        ServiceStub service = new ServiceStub(0, "127.0.1.66");
        // A refusal expires at once; an allowed IP is kept for the bypass time (2 hours).
        BukkitHost host = RuleHost.start("verdict-" + type, null, "database.type", type, "database.expiration_time", 0,
                "antivpn.services", Map.of("stub", RuleHost.service("JSON", service.url() + "/json/%IP%", List.of("security.vpn"), "boolean")));
        try {
            assertEquals("ALLOWED alice", join(host, "alice", "127.0.0.2"));
            Servers.stored(host, "127.0.0.2");
            assertEquals("ALLOWED alice2", join(host, "alice2", "127.0.0.2"));
            assertEquals(1, count(service, "127.0.0.2"));

            assertEquals("DENIED bob: Disconnected: VPN (FoxGate)", join(host, "bob", "127.0.1.66"));
            Servers.stored(host, "127.0.1.66");
            host.line("console: fg status 127.0.1.66");
            // The status command reads back the stored row: the ISP name, one detection, and stub
            // as the service that flagged it.
            until(() -> printed(host, "ISP: Fox Home Net") && printed(host, "Undetected: 0 ❙ Detected: 1") && printed(host, "Services: stub"));
            assertEquals("DENIED bob2: Disconnected: VPN (FoxGate)", join(host, "bob2", "127.0.1.66"));
            // Two requests: the refusal expired at once, so bob2's login asked the service again.
            assertEquals(2, count(service, "127.0.1.66"));
        } finally {
            host.line("stop");
            service.stop();
        }
    }

    @Test
    void storedAllowIsNoBypassWhenTheBypassIsOff() throws Exception {
        ServiceStub service = new ServiceStub(0);
        BukkitHost host = RuleHost.start("verdict-nobypass", null, "database.bypass.enable", false,
                "antivpn.services", Map.of("stub", RuleHost.service("JSON", service.url() + "/json/%IP%", List.of("security.vpn"), "boolean")));
        try {
            assertEquals("ALLOWED alice", join(host, "alice", "127.0.0.22"));
            Servers.stored(host, "127.0.0.22");
            // The stored allow is ignored with the bypass off, so the service is asked a second
            // time.
            assertEquals("ALLOWED alice", join(host, "alice", "127.0.0.22"));
            assertEquals(2, count(service, "127.0.0.22"));
        } finally {
            host.line("stop");
            service.stop();
        }
    }

    /**
     * Counts requests by path, so only checks of the given IP are included.
     */
    private static long count(ServiceStub service, String ip) {
        return service.requests().stream().filter(r -> r.path().equals("/json/" + ip)).count();
    }
}
