package prideria.foxgate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import prideria.foxgate.stubs.Host;

/** Test helper: fresh server folders for the host examples, with the pinned libraries in place. */
public final class Servers {
    /**
     * Both paths can be overridden with -Dfoxgate.jar and -Dfoxgate.libs.
     */
    public static final File JAR = new File(System.getProperty("foxgate.jar", "target/FoxGate-1.1.2.jar"));
    public static final Path LIBS = Paths.get(System.getProperty("foxgate.libs", "target/FoxCore/libs")).toAbsolutePath();
    /**
     * The suffix gives every call its own folder, even for a repeated name.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();
    /** Every host log line that passed the log4j filters, from the whole test run. */
    public static final List<String> LOGGED = Collections.synchronizedList(new ArrayList<>());

    private Servers() {}

    /**
     * A new empty server folder; its sub-folder {@code plugins} (the shared path of the plugin)
     * gets FoxCore/libs, so enable finds every library without downloading.
     */
    public static Path fresh(String name) throws Exception {
        Path dir = JAR.getParentFile().toPath().resolve("it").resolve(name + "-" + COUNT.incrementAndGet()).toAbsolutePath();
        // Clears leftovers from an earlier run; the folder itself is not created here.
        deleteTree(dir);
        return dir;
    }

    /** Places FoxCore (the prepared libraries) in the folder that the plugin uses as its path. */
    public static Path libsIn(Path path) throws Exception {
        Files.createDirectories(path);
        Path core = path.resolve("FoxCore");
        // A link rather than a copy. A second call on the same path keeps the existing link.
        if (Files.notExists(core)) {
            Files.createSymbolicLink(core, LIBS.getParent());
        }
        return path;
    }

    /**
     * Writes {@code <path>/FoxGate/config.yml}: the jar's default config with a longer service
     * timeout and the given dotted keys set (key, value, key, value...).
     */
    @SuppressWarnings("unchecked")
    public static void config(Path path, Object... keysAndValues) throws Exception {
        Map<String, Object> root;
        // The null parent makes only the jar answer, not a config.yml on the test classpath.
        try (URLClassLoader jar = new URLClassLoader(new URL[] { JAR.toURI().toURL() }, null);
                InputStream in = jar.getResourceAsStream("config.yml")) {
            root = new Yaml().load(in);
        }
        // A loaded CI machine can take longer than the default 1.75 s for a first HTTP call.
        ((Map<String, Object>) root.get("antivpn")).put("timeout", 15000);
        // Pairs are read two at a time, so an odd count throws. ("a.b", 1) sets root.a.b to 1.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String[] keys = ((String) keysAndValues[i]).split("\\.");
            Map<String, Object> map = root;
            for (int k = 0; k < keys.length - 1; k++) {
                // An existing non-map value on the way throws ClassCastException.
                map = (Map<String, Object>) map.computeIfAbsent(keys[k], x -> new LinkedHashMap<>());
            }
            map.put(keys[keys.length - 1], keysAndValues[i + 1]);
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Path file = path.resolve("FoxGate").resolve("config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, new Yaml(options).dump(root));
    }

    /** The plugin's API singleton, as the host's plugin loader has it. */
    public static Object api(Host host) throws Exception {
        // Looked up through the host's class loader. The test's own copy of the class would be a
        // separate class with a separate INSTANCE.
        return host.loader.loadClass("prideria.foxgate.proxy.common.FoxGateAPI").getField("INSTANCE").get(null);
    }

    /**
     * Waits for the loads that enable starts and does not await (database, cache, whitelist, ISP
     * filter): a login before them is not checked.
     */
    public static void ready(Host host) throws Exception {
        Object api = api(host);
        for (String part : new String[] { "getDatabase", "getCache", "getWhitelist", "getISP" }) {
            // Each getter is polled until it returns non-null.
            until(() -> api.getClass().getMethod(part).invoke(api) != null);
        }
    }

    /**
     * Waits until the database holds a verdict for the IP (its writes run in the background). The
     * services' lists can land first, in a row whose status is "na".
     */
    public static void stored(Host host, String ip) throws Exception {
        Object api = api(host);
        Object db = api.getClass().getMethod("getDatabase").invoke(api);
        // A row still marked "na" holds only the services' lists, not a verdict.
        until(() -> !db.getClass().getMethod("getStatus", String.class).invoke(db, ip).toString().startsWith("na"));
    }

    /** Records what the root logger lets through (after the console filter the plugin installs). */
    public static synchronized void captureLog() {
        LoggerContext context = LoggerContext.getContext(false);
        // Repeated calls add just one "rules" appender.
        if (context.getConfiguration().getRootLogger().getAppenders().containsKey("rules")) {
            return;
        }
        AbstractAppender appender = new AbstractAppender("rules", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                LOGGED.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        context.getConfiguration().getRootLogger().addAppender(appender, null, null);
        // INFO lines must reach the appender; updateLoggers makes the change take effect.
        context.getConfiguration().getRootLogger().setLevel(Level.INFO);
        context.updateLoggers();
    }

    public static boolean printed(Host host, String text) {
        // The host thread appends while tests read.
        synchronized (host.printed) {
            return host.printed.stream().anyMatch(line -> line.contains(text));
        }
    }

    public static void until(Callable<Boolean> condition) throws Exception {
        // At most 200 × 50 ms, about 10 s. The condition is then checked once more, and that
        // result decides the assertion.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call(), "timed out");
    }

    public static void deleteTree(Path dir) throws Exception {
        if (Files.exists(dir)) {
            try (var walk = Files.walk(dir)) {
                // Reverse order deletes children before their folders. Links are not followed, so
                // the FoxCore link goes but the libraries stay. Failed deletes are ignored.
                walk.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}
