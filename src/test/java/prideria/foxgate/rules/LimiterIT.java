/*
 * Checks the per-IP limiter on hosts whose stub flags no address, so every refusal comes from the
 * limiter. The first test sets a maximum of two and a kick text containing %IP%. It counts joins
 * and quits on one IPv4 address and lets three IPv6 addresses that share a prefix in. The second
 * test sets only the maximum and leaves the enable key out.
 */
package prideria.foxgate.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static prideria.foxgate.rules.RuleHost.join;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import prideria.foxgate.stubs.bukkit.BukkitHost;
import prideria.foxgate.stubs.service.ServiceStub;

/** More than antivpn.limiter.maxium players on one IP are refused; a quit frees a place. */
class LimiterIT {

    @Test
    void limiterCountsJoinsAndQuits() throws Exception {
        ServiceStub service = new ServiceStub(0);
        BukkitHost host = RuleHost.start("limiter", null,
                "antivpn.services", Map.of("stub", RuleHost.service("JSON", service.url() + "/json/%IP%", List.of("security.vpn"), "boolean")),
                "antivpn.limiter.enable", true, "antivpn.limiter.maxium", 2, "antivpn.limiter.kick", "<red>Too many players from %IP%");
        try {
            assertEquals("ALLOWED a1", join(host, "a1", "127.0.0.9"));
            assertEquals("ALLOWED a2", join(host, "a2", "127.0.0.9"));
            assertEquals("DENIED a3: Too many players from 127.0.0.9", join(host, "a3", "127.0.0.9"));
            assertEquals("ALLOWED b1", join(host, "b1", "127.0.0.10"));
            host.line("quit a1");
            assertEquals("ALLOWED a4", join(host, "a4", "127.0.0.9"));
            assertEquals("DENIED a5: Too many players from 127.0.0.9", join(host, "a5", "127.0.0.9"));
            // IPv6 addresses count whole, not by their first group.
            for (String name : new String[] { "c1", "c2", "c3" }) {
                // c1, c2 and c3 join from 2001:db8::1, ::2 and ::3.
                assertEquals("ALLOWED " + name, join(host, name, "2001:db8::" + name.charAt(1)));
            }
        } finally {
            host.line("stop");
            service.stop();
        }
    }

    @Test
    void limiterIsOffWithoutItsSetting() throws Exception {
        // No stored verdict lets the second login skip the limiter.
        BukkitHost host = RuleHost.start("limiter-unset", null, "antivpn.services", Map.of(),
                "database.bypass.enable", false, "antivpn.limiter", Map.of("maxium", 1));
        try {
            assertEquals("ALLOWED a1", join(host, "a1", "127.0.0.9"));
            assertEquals("ALLOWED a2", join(host, "a2", "127.0.0.9"));
        } finally {
            host.line("stop");
        }
    }
}
