package prideria.foxgate.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static prideria.foxgate.rules.RuleHost.join;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import prideria.foxgate.Servers;
import prideria.foxgate.stubs.bukkit.BukkitHost;
import prideria.foxgate.stubs.service.ServiceStub;

/** The ISP bypass and the ISP blocker (blacklist and whitelist), read from isp.mmdb. */
class IspIT {

    @Test
    void bypassAndBlacklist() throws Exception {
        ServiceStub service = new ServiceStub(0, "127.0.1.0/24", "127.0.2.0/24");
        BukkitHost host = RuleHost.start("isp-blacklist", null, "antivpn.services", services(service),
                "antivpn.isp.bypass.list", List.of("Fox Home Net"), "antivpn.isp.bypass.blacklist-name", List.of("mallory"),
                "antivpn.isp.blocker.list", List.of("Shady Hosting"), "antivpn.isp.blocker.whitelist-name", List.of("walt"),
                "antivpn.isp.blocker.actions", List.of("kick", "warn %PLAYER% %ISP%"), "antivpn.isp.blocker.database.time", 0);
        try {
            // carl's ISP is on the bypass list, so he gets in without the service being asked,
            // although the stub flags his IP.
            assertEquals("ALLOWED carl", join(host, "carl", "127.0.1.66"));
            // mallory's name is on the bypass blacklist, so the bypass is skipped and the service
            // refuses the flagged IP.
            assertEquals("DENIED mallory: Disconnected: VPN (FoxGate)", join(host, "mallory", "127.0.1.67"));
            // The blocker refuses dave, and the warn action is given his name and the ISP name.
            assertEquals("DENIED dave: Disconnected: ISP (FoxGate)", join(host, "dave", "127.0.2.5"));
            Servers.until(() -> Servers.printed(host, "[dispatch] warn dave Shady Hosting"));
            Servers.stored(host, "127.0.2.5");
            // The ISP verdict is stored for antivpn.isp.blocker.database.time hours: here none.
            host.line("console: fg status 127.0.2.5");
            Servers.until(() -> Servers.printed(host, "Status: Not cached in database."));
            // With no stored verdict, the ISP is looked up again and refuses dave2 as well.
            assertEquals("DENIED dave2: Disconnected: ISP (FoxGate)", join(host, "dave2", "127.0.2.5"));
            // walt's name gets him past the ISP blocker, but the service still flags his address.
            assertEquals("DENIED walt: Disconnected: VPN (FoxGate)", join(host, "walt", "127.0.2.6"));
            // Only mallory and walt reached the service. The bypass and the blocker settled carl,
            // dave and dave2 before it.
            assertEquals(List.of("/json/127.0.1.67", "/json/127.0.2.6"), service.requests().stream().map(r -> r.path()).toList());
        } finally {
            host.line("stop");
            service.stop();
        }
    }

    @Test
    void whitelistRefusesOtherIsps() throws Exception {
        ServiceStub service = new ServiceStub(0);
        BukkitHost host = RuleHost.start("isp-whitelist", null, "antivpn.services", services(service),
                "antivpn.isp.blocker.type", "whitelist", "antivpn.isp.blocker.list", List.of("Fox Home Net"));
        try {
            assertEquals("DENIED erin: Disconnected: ISP (FoxGate)", join(host, "erin", "127.0.2.9"));
            assertEquals("ALLOWED fred", join(host, "fred", "127.0.1.9"));
            // No known ISP: the blocker does not apply.
            assertEquals("ALLOWED gus", join(host, "gus", "127.0.0.2"));
        } finally {
            host.line("stop");
            service.stop();
        }
    }

    /**
     * One JSON service that reads a boolean at security.vpn from the given stub.
     */
    private static Map<String, Object> services(ServiceStub service) {
        return Map.of("stub", RuleHost.service("JSON", service.url() + "/json/%IP%", List.of("security.vpn"), "boolean"));
    }
}
