package prideria.foxgate.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static prideria.foxgate.Servers.until;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import prideria.foxgate.Servers;
import prideria.foxgate.stubs.bukkit.BukkitHost;

/**
 * Test helper for the login rules: the Bukkit host example on a fresh server folder, with the ISP
 * stand-in data (127.0.1.0/24 "Fox Home Net", 127.0.2.0/24 "Shady Hosting") opened without a
 * download, and the given config keys.
 */
final class RuleHost {
    private RuleHost() {}

    /** Starts the host; whitelist is the text of whitelist.yml (null keeps the default). */
    static BukkitHost start(String name, String whitelist, Object... config) throws Exception {
        Path dir = Servers.fresh(name);
        Path plugins = Servers.libsIn(dir.resolve("plugins"));
        List<Object> keys = new ArrayList<>(List.of("configuration.update", false, "configuration.metrics", false,
                "antivpn.isp.key", "test"));
        keys.addAll(Arrays.asList(config));
        Servers.config(plugins, keys.toArray());
        if (whitelist != null) {
            Files.writeString(plugins.resolve("FoxGate/whitelist.yml"), whitelist);
        }
        // The ISP data is written into the cache folder before the start that opens it.
        Path mmdb = Files.createDirectories(plugins.resolve("FoxGate/cache")).resolve("isp.mmdb");
        // The script is found three folders above the jar's own folder.
        Path script = Servers.JAR.getAbsoluteFile().toPath().getParent().getParent().getParent().resolve("stubs/isp/make-isp-mmdb.pl");
        // The script must exit with 0; inheritIO shows its output.
        assertEquals(0, new ProcessBuilder("perl", script.toString(), mmdb.toString()).inheritIO().start().waitFor());
        BukkitHost host = new BukkitHost(Servers.JAR, dir);
        // Capture starts before the start so its log lines are kept.
        Servers.captureLog();
        host.start();
        Servers.ready(host);
        Object isp = call(Servers.api(host), "getISP");
        until(() -> "Fox Home Net".equals(isp.getClass().getMethod("getISP", String.class).invoke(isp, "127.0.1.1")));
        return host;
    }

    /** A service entry of antivpn.services. */
    static Map<String, Object> service(String model, String url, List<String> fields, Object type) {
        // Ordered and mutable, so a caller can add keys such as headers.
        Map<String, Object> service = new LinkedHashMap<>();
        service.put("enabled", true);
        service.put("model", model);
        service.put("url", url);
        service.put("values", Map.of("fields", fields, "type", type));
        return service;
    }

    /** "ALLOWED name" or "DENIED name: message", once the plugin's work for the login is done. */
    static String join(BukkitHost host, String name, String ip) throws Exception {
        String result = host.join(name, ip);
        host.settle();
        return result;
    }

    private static Object call(Object target, String method) throws Exception {
        return target.getClass().getMethod(method).invoke(target);
    }
}
