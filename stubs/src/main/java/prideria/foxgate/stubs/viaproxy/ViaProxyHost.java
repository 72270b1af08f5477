package prideria.foxgate.stubs.viaproxy;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import net.lenni0451.lambdaevents.LambdaManager;
import net.lenni0451.lambdaevents.generator.ReflectionGenerator;
import net.raphimc.viaproxy.ViaProxy;
import net.raphimc.viaproxy.plugins.ViaProxyPlugin;
import net.raphimc.viaproxy.plugins.events.ConnectEvent;
import net.raphimc.viaproxy.plugins.events.ConsoleCommandEvent;
import net.raphimc.viaproxy.plugins.events.PreConnectEvent;
import net.raphimc.viaproxy.plugins.events.ProxyStartEvent;
import net.raphimc.viaproxy.plugins.events.ProxyStopEvent;
import net.raphimc.viaproxy.protocoltranslator.viaproxy.ConsoleCommandSender;
import net.raphimc.viaproxy.proxy.session.ProxyConnection;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

import prideria.foxgate.stubs.Host;

/**
 * Stand-in host (not ViaProxy): the ViaProxy host example. It reads viaproxy.yml from the plugin
 * jar, makes its main class, gives it {@code <server>/plugins/<name>} and its version, calls
 * onEnable and fires ProxyStartEvent. {@code join} opens a client connection (a netty channel) and
 * fires PreConnectEvent and ConnectEvent, {@code quit} closes it, {@code console: <line>} fires a
 * ConsoleCommandEvent (players run no commands on ViaProxy), {@code stop} fires ProxyStopEvent.
 * The plugin answers these events on threads of its own; the host waits for that work to end
 * before it prints a verdict.
 */
public class ViaProxyHost extends Host {
    private final Map<String, EmbeddedChannel> clients = new ConcurrentHashMap<>();

    public ViaProxyHost(File jar, Path dir) throws Exception {
        super(jar, dir);
    }

    /** {@code ViaProxyHost <plugin jar> <server folder>}, then the lines of standard input. */
    public static void main(String[] args) throws Exception {
        new ViaProxyHost(new File(args[0]), Path.of(args[1])).run();
        System.exit(0);
    }

    @Override
    public void start() throws Exception {
        Configurator.setRootLevel(Level.INFO);
        Map<String, String> description = new HashMap<>();
        // Each line is split at its first colon, so a quoted value keeps its quotes and nested or
        // multi-line entries are not read, unlike ViaProxy, which parses viaproxy.yml as YAML.
        for (String line : resource("viaproxy.yml").split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                description.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        String name = description.get("name");
        ViaProxyPlugin plugin = (ViaProxyPlugin) loader.loadClass(description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(dir.resolve("plugins").resolve(name).toFile(), description.get("version"));
        ViaProxy.EVENT_MANAGER = LambdaManager.threadSafe(new ReflectionGenerator());
        ViaProxy.currentProxyServer = this;
        ConsoleCommandSender.output = text -> print("[console] " + text);
        log.info("Enabling plugin {} v{}", name, description.get("version"));
        plugin.onEnable();
        settle(() -> ViaProxy.EVENT_MANAGER.call(new ProxyStartEvent()));
        log.info("Started ViaProxy");
    }

    @Override
    public String join(String name, String ip) throws Exception {
        EmbeddedChannel client = new EmbeddedChannel();
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(ip), 25565);
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ProxyConnection connection = new ProxyConnection(client, address, new ProxyConnection.LoginHelloPacket(name, uuid));
        settle(() -> {
            ViaProxy.EVENT_MANAGER.call(new PreConnectEvent(address, client));
            ViaProxy.EVENT_MANAGER.call(new ConnectEvent(connection));
        });
        // What the client was sent before its connection closed: the kick message.
        Object kick = client.readOutbound();
        if (kick != null) {
            log.info("{}[/{}] lost connection: {}", name, ip, kick);
            return "DENIED " + name + ": " + kick;
        }
        clients.put(name, client);
        log.info("{}[/{}] logged in", name, ip);
        return "ALLOWED " + name;
    }

    @Override
    public void quit(String name) throws Exception {
        EmbeddedChannel client = clients.remove(name);
        if (client != null) {
            settle(client::close);
            log.info("{} lost connection: Disconnected", name);
        }
    }

    @Override
    public void perm(String name, String permission) {
        print("ViaProxy has no permissions");
    }

    @Override
    public void command(String sender, String line) throws Exception {
        if (!sender.equalsIgnoreCase("console")) {
            print("Players run no commands on ViaProxy");
            return;
        }
        String[] words = line.trim().split("\\s+");
        ConsoleCommandEvent event = new ConsoleCommandEvent(words[0], Arrays.copyOfRange(words, 1, words.length));
        settle(() -> ViaProxy.EVENT_MANAGER.call(event));
        if (!event.isCancelled()) {
            print("[console] Unknown command: " + words[0]);
        }
    }

    @Override
    public void stop() throws Exception {
        settle(() -> ViaProxy.EVENT_MANAGER.call(new ProxyStopEvent()));
        log.info("Stopped ViaProxy");
    }

    /**
     * Fires the events, then waits (a minute at most) until the work the plugin started from them
     * has ended: CompletableFuture runs it on the common pool, or, where that pool has a single
     * worker, on a new thread per task ("Thread-N").
     */
    private void settle(Runnable fire) throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        fire.run();
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            ForkJoinPool.commonPool().awaitQuiescence(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            Thread running = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().matches("Thread-\\d+"))
                .findAny().orElse(null);
            if (running == null) {
                return;
            }
            running.join(Math.max(1, end - System.currentTimeMillis()));
        }
    }
}
