/*
 * Runs the plugin inside the Velocity host example with the ipapi service pointed at a local stub,
 * and drives it through console lines. Alice joins from an address outside the stub's ranges; bob
 * and eve join from the IPv4 and IPv6 ranges the stub was given. The test checks the kicks, the
 * command action, the staff alert, the status of bob's stored address and the suggestions for fg.
 */
package prideria.foxgate.velocity;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static prideria.foxgate.Servers.printed;
import static prideria.foxgate.Servers.until;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import prideria.foxgate.Servers;
import prideria.foxgate.stubs.service.ServiceStub;
import prideria.foxgate.stubs.velocity.VelocityHost;

/** The plugin started through FoxVelocity on the Velocity host example: one login, one command. */
class VelocityIT {

    @Test
    void loginIsCheckedAndCommandAnswers() throws Exception {
        ServiceStub service = new ServiceStub(0, "10.0.0.0/8", "2001:db8::/32");
        Path dir = Servers.fresh("velocity");
        Path plugins = Servers.libsIn(dir.resolve("plugins"));
        // Key and value pairs: update checks and metrics are off. The action list both kicks and
        // dispatches a command with %PLAYER% and %IP% filled in, as the dispatch line checked
        // below shows.
        Servers.config(plugins, "configuration.update", false, "configuration.metrics", false,
                "antivpn.services.ipapi.url", service.url() + "/json/%IP%",
                "antivpn.services.ipapi.values.fields", List.of("security.proxy"),
                "antivpn.actions", List.of("kick", "alert %PLAYER% %IP%"));
        VelocityHost host = new VelocityHost(Servers.JAR, dir);
        try {
            host.start();
            Servers.ready(host);

            // Grants staff the notification permission before any join; the alert sent to staff is
            // awaited below.
            host.line("perm staff foxav.notifications");
            host.line("join staff 127.0.0.5");
            host.line("join alice 127.0.0.2");
            host.line("join bob 10.1.2.3");
            host.line("join eve 2001:db8::3");
            assertTrue(host.printed.contains("ALLOWED alice"), host.printed::toString);
            // The kick is in the LoginEvent's result once its handlers finish; the command action ran.
            assertTrue(host.printed.contains("DENIED bob: Disconnected: VPN (FoxGate)"), host.printed::toString);
            assertTrue(host.printed.contains("DENIED eve: Disconnected: VPN (FoxGate)"), host.printed::toString);
            assertTrue(host.printed.contains("[dispatch] alert bob 10.1.2.3"), host.printed::toString);
            // Awaited with until, whereas the join results above are asserted at once.
            until(() -> printed(host, "[to staff] FGT ► bob has been detected using VPN and has been removed! (10.1.2.3)"));

            Servers.stored(host, "10.1.2.3");
            host.line("console: fg status 10.1.2.3");
            until(() -> printed(host, "Viewing status of 10.1.2.3") && printed(host, "Status: Blocked."));
            host.line("console: fg ?");
            // The subcommands must appear in exactly this order.
            assertTrue(host.printed.contains("[suggestions] help, reload, verbose, add, remove, db, status, check, clearcache, whitelist, debug"),
                    host.printed::toString);
        } finally {
            host.line("stop");
            service.stop();
        }
    }
}
