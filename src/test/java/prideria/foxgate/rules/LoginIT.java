package prideria.foxgate.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static prideria.foxgate.rules.RuleHost.join;
import static prideria.foxgate.Servers.printed;
import static prideria.foxgate.Servers.until;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import prideria.foxgate.Servers;
import prideria.foxgate.stubs.bukkit.BukkitHost;
import prideria.foxgate.stubs.service.ServiceStub;

/** A login on Bukkit judged by each rule in turn, and what a refused login sets off. */
class LoginIT {

    @Test
    void loginIsJudgedAndActedOn() throws Exception {
        ServiceStub service = new ServiceStub(0, "127.0.0.64/27", "127.0.1.66", "127.0.2.0/24");
        BukkitHost host = RuleHost.start("login", "names: [Carol]\nips: []\n",
                "antivpn.services", Map.of("stub", RuleHost.service("JSON", service.url() + "/json/%IP%", List.of("security.vpn"), "boolean")),
                "antivpn.actions", List.of("kick", "ban-ip %IP% %PLAYER% on %ISP%"),
                "antivpn.isp.blocker.list", List.of("Shady Hosting"),
                "message.kick", "<red>Sorry %PLAYER%, %IP% looks like a VPN");
        try {
            // The permission is set before staff joins, so the later notice reaches him.
            host.line("perm staff foxav.notifications");
            assertEquals("ALLOWED staff", join(host, "staff", "127.0.0.5"));
            assertEquals("ALLOWED alice", join(host, "alice", "127.0.0.2"));

            // The kick text fills in %PLAYER% and %IP%, and the <red> tag does not appear in the
            // refusal.
            assertEquals("DENIED bob: Sorry bob, 127.0.1.66 looks like a VPN", join(host, "bob", "127.0.1.66"));
            until(() -> printed(host, "[dispatch] ban-ip 127.0.1.66 bob on Fox Home Net"));
            until(() -> printed(host, "[to staff] FGT ► bob has been detected using VPN and has been removed! (127.0.1.66)"));
            // alice lacks the notification permission, so nothing is sent to her.
            assertFalse(printed(host, "[to alice]"), host.printed::toString);

            Servers.stored(host, "127.0.1.66");
            // The stored verdict refuses the next login from that IP without asking the service.
            assertEquals("DENIED bob2: Sorry bob2, 127.0.1.66 looks like a VPN", join(host, "bob2", "127.0.1.66"));
            assertEquals(1, service.requests().stream().filter(r -> r.path().equals("/json/127.0.1.66")).count());

            // The whitelist lists Carol, and carol gets in from a flagged IP.
            assertEquals("ALLOWED carol", join(host, "carol", "127.0.0.66"));
            host.line("perm eve foxav.bypass");
            // foxav.bypass lets eve in from a flagged address.
            assertEquals("ALLOWED eve", join(host, "eve", "127.0.0.67"));
            assertEquals("DENIED dave: Disconnected: ISP (FoxGate)", join(host, "dave", "127.0.2.5"));
            assertTrue(service.requests().stream().noneMatch(r -> r.path().matches("/json/127\\.0\\.(0\\.6[67]|2\\.5)")),
                    service.requests()::toString);
        } finally {
            host.line("stop");
            service.stop();
        }
    }
}
