package prideria.foxgate.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static prideria.foxgate.Servers.printed;
import static prideria.foxgate.Servers.until;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import prideria.foxgate.Servers;
import prideria.foxgate.stubs.bungee.BungeeHost;
import prideria.foxgate.stubs.service.ServiceStub;

/** The plugin started through FoxBungee on the BungeeCord host example: one login, one command. */
class BungeeIT {

    @Test
    void loginIsCheckedAndCommandAnswers() throws Exception {
        // The listed addresses are the ones the stub flags, as the denials below show.
        ServiceStub service = new ServiceStub(0, "127.0.0.66", "2001:db8::66");
        Path dir = Servers.fresh("bungee");
        Path plugins = Servers.libsIn(dir.resolve("plugins"));
        // %IP% in the URL is filled in for each login and only security.vpn is read. A flagged
        // login runs the kick and then an alert command with the player and IP filled in, which
        // the dispatch check below expects.
        Servers.config(plugins, "configuration.update", false, "configuration.metrics", false,
                "antivpn.services.ipapi.url", service.url() + "/json/%IP%",
                "antivpn.services.ipapi.values.fields", List.of("security.vpn"),
                "antivpn.actions", List.of("kick", "alert %PLAYER% %IP%"));
        BungeeHost host = new BungeeHost(Servers.JAR, dir);
        try {
            host.start();
            Servers.ready(host);

            // The permission is granted before any login, so staff is a receiver of the detection
            // notice awaited later.
            host.perm("staff", "foxav.notifications");
            assertEquals("ALLOWED staff", host.join("staff", "127.0.0.5"));
            // The check holds the LoginEvent through its intent, so the kick lands before it completes.
            assertEquals("DENIED bob: Disconnected: VPN (FoxGate)", host.join("bob", "127.0.0.66"));
            assertTrue(printed(host, "[dispatch] alert bob 127.0.0.66"), host.printed::toString);
            // The IPv6 address is flagged whole and gets the same kick as the IPv4 one.
            assertEquals("DENIED eve: Disconnected: VPN (FoxGate)", host.join("eve", "2001:db8::66"));
            until(() -> printed(host, "[to staff] FGT ► bob has been detected using VPN and has been removed! (127.0.0.66)"));

            host.perm("staff", "foxav.command");
            // Waits until the verdict for the IP is stored, so the status command has a row to
            // read back.
            Servers.stored(host, "127.0.0.66");
            host.line("staff: fg status 127.0.0.66");
            until(() -> printed(host, "Viewing status of 127.0.0.66") && printed(host, "Status: Blocked."));
            host.line("console: fg whitelist ?");
            // The "?" argument asks for suggestions, and the host prints the whitelist
            // subcommands.
            assertTrue(host.printed.contains("[suggestions] add, remove, info, purge"), host.printed::toString);
        } finally {
            host.line("stop");
            service.stop();
        }
    }
}
