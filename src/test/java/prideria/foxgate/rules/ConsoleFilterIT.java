package prideria.foxgate.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static prideria.foxgate.Servers.LOGGED;
import static prideria.foxgate.rules.RuleHost.join;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import prideria.foxgate.Servers;
import prideria.foxgate.stubs.bukkit.BukkitHost;
import prideria.foxgate.stubs.service.ServiceStub;

/** Host log lines that carry an IP blocked for a filtered reason are hidden from the console. */
class ConsoleFilterIT {

    @Test
    void blockedIpsLeaveNoHostLines() throws Exception {
        ServiceStub service = new ServiceStub(0, "127.0.4.66");
        // The whitelist lets wendy and wade in by name, so their logins reach the host log even
        // from addresses that refuse everyone else.
        BukkitHost host = RuleHost.start("consolefilter", "names: [wendy, wade]\nips: []\n",
                "antivpn.services", Map.of("stub", RuleHost.service("JSON", service.url() + "/json/%IP%", List.of("security.vpn"), "boolean")),
                "antivpn.isp.blocker.list", List.of("Shady Hosting"), "configuration.consolefilter.isp", false);
        try {
            assertEquals("DENIED bob: Disconnected: VPN (FoxGate)", join(host, "bob", "127.0.4.66"));
            assertEquals("ALLOWED wendy", join(host, "wendy", "127.0.4.66"));
            assertEquals("DENIED dave: Disconnected: ISP (FoxGate)", join(host, "dave", "127.0.2.44"));
            assertEquals("ALLOWED wade", join(host, "wade", "127.0.2.44"));
            // FoxGate's own notify keeps the IP and stays.
            Servers.until(() -> LOGGED.contains("FGT ► bob has been detected using VPN and has been removed! (127.0.4.66)"));
            // LOGGED stays locked across both checks, so no log line is added between them.
            synchronized (LOGGED) {
                assertFalse(LOGGED.contains("wendy[/127.0.4.66] logged in"), LOGGED::toString);
                // The ISP reason is not filtered here.
                assertTrue(LOGGED.contains("wade[/127.0.2.44] logged in"), LOGGED::toString);
            }
        } finally {
            host.line("stop");
            service.stop();
        }
    }
}
