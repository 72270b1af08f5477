/*
 * Starts the plugin in the ViaProxy host example with the ipapi service pointed at a local stub
 * that was given one IPv4 and one IPv6 range. It then joins one player from outside those ranges
 * and one from inside each. After the stored check on bob's address, it asks the console for that
 * address's status. All assertions run after these steps, so the join results and the status
 * answer are read from the same printed log.
 */
package prideria.foxgate.viaproxy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import prideria.foxgate.Servers;
import prideria.foxgate.stubs.service.ServiceStub;
import prideria.foxgate.stubs.viaproxy.ViaProxyHost;

/** ViaProxy: the plugin starts through FoxViaProxy, checks logins and answers the console. */
class ViaProxyIT {
    @Test
    void kicksAListedIpAndAnswersTheConsole() throws Exception {
        ServiceStub service = new ServiceStub(0, "10.8.0.0/16", "2001:db8::/32");
        Path dir = Servers.fresh("viaproxy");
        Path plugins = Servers.libsIn(dir.resolve("plugins"));
        Servers.config(plugins, "antivpn.services.ipapi.url", service.url() + "/json/%IP%",
                "antivpn.services.ipapi.values.fields", List.of("security.vpn"));
        ViaProxyHost host = new ViaProxyHost(Servers.JAR, dir);
        try {
            host.start();
            Servers.ready(host);
            host.line("join alice 127.0.0.2");
            host.line("join bob 10.8.0.5");
            host.line("join eve 2001:db8::5");
            Servers.stored(host, "10.8.0.5");
            host.line("console: fg status 10.8.0.5");
            assertTrue(host.printed.contains("ALLOWED alice"), host.printed.toString());
            assertTrue(host.printed.contains("DENIED bob: Disconnected: VPN (FoxGate)"), host.printed.toString());
            assertTrue(host.printed.contains("DENIED eve: Disconnected: VPN (FoxGate)"), host.printed.toString());
            // The status answer must come on one line marked [console] that holds both the heading
            // and Blocked.
            assertTrue(host.printed.stream().anyMatch(line -> line.startsWith("[console]")
                    && line.contains("Viewing status of 10.8.0.5") && line.contains("Blocked.")), host.printed.toString());
        } finally {
            host.line("stop");
            service.stop();
        }
    }
}
