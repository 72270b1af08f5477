/*
 * Starts a rule host with the whitelist module set to a mixed-case name, a wildcard IP and an
 * exact IP, and with one JSON service pointed at a local stub. It then joins four players. Three
 * logins match a whitelist entry and are allowed; the fourth matches none and is denied with the
 * VPN kick.
 */
package prideria.foxgate.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static prideria.foxgate.rules.RuleHost.join;
import static prideria.foxgate.Servers.printed;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import prideria.foxgate.stubs.bukkit.BukkitHost;
import prideria.foxgate.stubs.service.ServiceStub;

/** Whitelisted names (any case) and IPs with '*' octets skip the check; other logins do not. */
class WhitelistIT {

    @Test
    void whitelistedNamesAndIpsSkipTheCheck() throws Exception {
        ServiceStub service = new ServiceStub(0, "127.0.0.0/16");
        BukkitHost host = RuleHost.start("whitelist", "names: [Carol]\nips: ['127.0.5.*', 127.0.6.1]\n",
                "antivpn.services", Map.of("stub", RuleHost.service("JSON", service.url() + "/json/%IP%", List.of("security.vpn"), "boolean")));
        try {
            host.line("console: fg verbose");
            // The entry is Carol, so the name match ignores case.
            assertEquals("ALLOWED CAROL", join(host, "CAROL", "127.0.0.66"));
            assertTrue(printed(host, "CAROL has been ignored for whitelist in Name (127.0.0.66)"), host.printed::toString);
            assertEquals("ALLOWED ivan", join(host, "ivan", "127.0.5.77"));
            assertEquals("ALLOWED jill", join(host, "jill", "127.0.6.1"));
            assertEquals("DENIED karl: Disconnected: VPN (FoxGate)", join(host, "karl", "127.0.6.15"));
            // Only the unmatched login reached the service, so whitelisted logins skip the lookup
            // entirely.
            assertEquals(List.of("/json/127.0.6.15"), service.requests().stream().map(r -> r.path()).toList());
        } finally {
            host.line("stop");
            service.stop();
        }
    }
}
