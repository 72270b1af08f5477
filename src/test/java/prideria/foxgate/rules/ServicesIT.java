package prideria.foxgate.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static prideria.foxgate.rules.RuleHost.join;
import static prideria.foxgate.Servers.printed;
import static prideria.foxgate.rules.RuleHost.service;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import prideria.foxgate.stubs.bukkit.BukkitHost;
import prideria.foxgate.stubs.service.ServiceStub;

/**
 * Each service model and value type flags an IP or not, a slow or unreachable service counts as
 * not flagged, and a login is refused only when max_flags services flag it, as fg reload sets it.
 */
class ServicesIT {

    @Test
    void servicesAreReadAndCountedTowardMaxFlags() throws Exception {
        ServiceStub wide = new ServiceStub(0, "127.0.0.64/27");
        ServiceStub narrow = new ServiceStub(0, "127.0.0.66");
        // A port is bound and then released, so nothing listens on it and the "down" service fails
        // to connect.
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        String json = wide.url() + "/json/%IP%";
        Map<String, Object> services = new LinkedHashMap<>();
        Map<String, Object> jbool = service("JSON", json, List.of("security.vpn"), "boolean");
        // Only jbool sends this header, so the wide stub sees it once per login checked: two, for
        // ann and bob.
        jbool.put("headers", Map.of("X-Api-Key", "secret"));
        services.put("jbool", jbool);
        // A list as the type flags the IP when the field holds one of the listed values.
        services.put("jtype", service("JSON", json, List.of("type"), List.of("VPN", "Hosting")));
        services.put("jtags", service("JSON", json, List.of("tags"), List.of("hosting")));
        // %IP% inside a field path is filled with the address being checked.
        services.put("jip", service("JSON", json, List.of("%IP%.proxy"), "boolean"));
        // With no fields, the raw response text is searched for the given string.
        services.put("jraw", service("JSON", json, List.of(), "\"vpn\":true"));
        services.put("hbool", service("HTML", narrow.url() + "/html/%IP%", List.of(), "boolean"));
        services.put("htext", service("HTML", narrow.url() + "/html/%IP%", List.of(), "true"));
        // The stub is asked to delay 3000, which is past the 1000 timeout set below, so this
        // service counts as not flagged.
        services.put("slow", service("JSON", json + "?delay=3000", List.of("security.vpn"), "boolean"));
        services.put("down", service("JSON", "http://127.0.0.1:" + closed + "/json/%IP%", List.of("security.vpn"), "boolean"));

        BukkitHost host = RuleHost.start("services", null, "antivpn.services", services, "antivpn.max_flags", 6,
                "antivpn.timeout", 1000, "antivpn.userAgent", "FoxGate-IT");
        try {
            host.line("console: fg verbose");
            // Five services flag 127.0.0.70: fewer than max_flags.
            assertEquals("ALLOWED ann", join(host, "ann", "127.0.0.70"));
            for (String name : List.of("jbool", "jtype", "jtags", "jip", "jraw")) {
                assertTrue(printed(host, "[VERBOSE] ann is marked a VPN in service: " + name + " (127.0.0.70)"), name + " " + host.printed);
            }
            for (String name : List.of("hbool", "htext", "slow", "down")) {
                assertTrue(printed(host, "[VERBOSE] ann is not a VPN in service: " + name + " (127.0.0.70)"), name + " " + host.printed);
            }
            // Seven flag 127.0.0.66.
            assertEquals("DENIED bob: Disconnected: VPN (FoxGate)", join(host, "bob", "127.0.0.66"));
            // The HTML text match flags bob's address, the narrow stub's only one.
            assertTrue(printed(host, "[VERBOSE] bob is marked a VPN in service: htext (127.0.0.66)"), host.printed::toString);

            // Every request to the wide stub carried the configured user agent.
            assertTrue(wide.requests().stream().allMatch(r -> r.headers().get("user-agent").equals("FoxGate-IT")), wide.requests()::toString);
            assertEquals(2, wide.requests().stream().filter(r -> "secret".equals(r.headers().get("x-api-key"))).count(), wide.requests()::toString);
            // fg reload applies a new max_flags: five flags now refuse.
            Path config = host.dir.resolve("plugins/FoxGate/config.yml");
            // The edit only takes hold if the saved config contains the exact text "max_flags: 6".
            Files.writeString(config, Files.readString(config).replace("max_flags: 6", "max_flags: 5"));
            host.line("console: fg reload");
            assertEquals("DENIED amy: Disconnected: VPN (FoxGate)", join(host, "amy", "127.0.0.71"));
        } finally {
            host.line("stop");
            wide.stop();
            narrow.stop();
        }
    }
}
