/*
 * Runs one BungeeCord plugin outside BungeeCord. The Server subclass answers ProxyServer calls,
 * and each User proxy acts as the console or a player. join, quit and command turn host input into
 * the events and dispatches that a real proxy would fire.
 */
package prideria.foxgate.stubs.bungee;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PermissionCheckEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.event.EventBus;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

import prideria.foxgate.stubs.Host;

/**
 * Stand-in host (not BungeeCord): the BungeeCord host example, a minimal ProxyServer around the real
 * PluginManager and event bus of the served BungeeCord API. It reads bungee.yml from the plugin
 * jar, makes the main class through Host.PluginLoader and starts it as BungeeCord does (init with
 * the description and the data folder {@code <server>/plugins/<name>}, onLoad, onEnable); then
 * LoginEvent (waiting for the intents that plugins register) and PlayerDisconnectEvent for joins
 * and quits, PermissionCheckEvent for permissions, commands through the PluginManager, onDisable on
 * {@code stop}. A command line ending in {@code ?} prints the TabExecutor's suggestions for the
 * text before it ({@code console: fg whitelist ?}); a console line that no plugin owns, and the
 * alert command of BungeeCord's bundled module, print as {@code [dispatch] <line>}.
 */
public class BungeeHost extends Host {
    private final Server server = new Server();
    private final PluginManager plugins;
    private final Map<String, User> online = new ConcurrentHashMap<>();
    private final User console = new User("CONSOLE", null);
    private final Logger logger = Logger.getAnonymousLogger();
    private Plugin plugin;

    public BungeeHost(File jar, Path dir) throws Exception {
        super(jar, dir);
        // BungeeCord logs through java.util.logging; here its records go on to log4j.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            public void publish(LogRecord record) {
                int level = record.getLevel().intValue();
                log.log(level >= 1000 ? Level.ERROR : level >= 900 ? Level.WARN : Level.INFO,
                        formatter.formatMessage(record), record.getThrown());
            }

            public void flush() {}

            public void close() {}
        });
        plugins = new PluginManager(server, new Yaml(), new EventBus(logger), null);
        if (ProxyServer.getInstance() == null) {
            ProxyServer.setInstance(server);
        }
        // The command of BungeeCord's bundled alert module, which the plugin's actions may run.
        plugins.registerCommand(null, new Command("alert") {
            @Override
            public void execute(CommandSender sender, String[] args) {
                print("[dispatch] alert " + String.join(" ", args));
            }
        });
    }

    /** {@code BungeeHost <plugin jar> <server folder>}, then the lines of standard input. */
    public static void main(String[] args) throws Exception {
        new BungeeHost(new File(args[0]), Path.of(args[1])).run();
        System.exit(0);
    }

    @Override
    public void start() throws Exception {
        Configurator.setRootLevel(Level.INFO);
        Constructor constructor = new Constructor(PluginDescription.class, new LoaderOptions());
        constructor.getPropertyUtils().setSkipMissingProperties(true);
        PluginDescription description = new Yaml(constructor).loadAs(resource("bungee.yml"), PluginDescription.class);
        description.setFile(new File(loader.getURLs()[0].toURI()));
        // BungeeCord's Plugin() insists on BungeeCord's own (parent-first) class loader. The plugin
        // here comes from Host.PluginLoader, so the instance is made through the initialization
        // constructor Plugin keeps for use outside that loader, then given init(proxy, description)
        // as that loader gives it. FoxBungee declares no constructor or instance field of its own.
        Class<?> main = loader.loadClass(description.getMain());
        java.lang.reflect.Constructor<?> make = sun.reflect.ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(main, Plugin.class.getDeclaredConstructor(ProxyServer.class, PluginDescription.class));
        plugin = (Plugin) make.newInstance(server, description);
        Method init = Plugin.class.getDeclaredMethod("init", ProxyServer.class, PluginDescription.class);
        init.setAccessible(true);
        init.invoke(plugin, server, description);
        log.info("Loaded plugin {} version {} by {}", description.getName(), description.getVersion(), description.getAuthor());
        plugin.onLoad();
        plugin.onEnable();
        log.info("Enabled plugin {} version {} by {}", description.getName(), description.getVersion(), description.getAuthor());
    }

    @Override
    public String join(String name, String ip) throws Exception {
        // Each player gets port 25565 whatever port it came from, unlike BungeeCord, which reports
        // the client's real remote port.
        User user = new User(name, new InetSocketAddress(InetAddress.getByName(ip), 25565));
        CompletableFuture<LoginEvent> done = new CompletableFuture<>();
        plugins.callEvent(new LoginEvent(user.pending, (event, error) -> done.complete(event)));
        LoginEvent event = done.join();
        if (user.kick == null && event.isCancelled()) {
            user.kick = event.getReason() != null ? event.getReason().toPlainText() : server.getTranslation("kick_message");
        }
        if (user.kick != null) {
            log.info("{}[/{}] lost connection: {}", name, ip, user.kick);
            return "DENIED " + name + ": " + user.kick;
        }
        online.put(name.toLowerCase(Locale.ROOT), user);
        log.info("{}[/{}] logged in", name, ip);
        return "ALLOWED " + name;
    }

    @Override
    public void quit(String name) throws Exception {
        User user = online.get(name.toLowerCase(Locale.ROOT));
        if (user != null) {
            user.leave("Disconnected");
        }
    }

    @Override
    public void command(String sender, String line) throws Exception {
        User user = sender.equalsIgnoreCase("console") ? console : online.get(sender.toLowerCase(Locale.ROOT));
        if (user == null) {
            print(sender + " is not online");
        } else if (line.endsWith("?")) {
            List<String> suggestions = new ArrayList<>();
            plugins.dispatchCommand(user.sender, line.substring(0, line.length() - 1), suggestions);
            print("[suggestions] " + String.join(", ", suggestions));
        } else if (!plugins.dispatchCommand(user.sender, line)) {
            print(user == console ? "[dispatch] " + line : "Unknown command: " + line);
        }
    }

    @Override
    public void stop() throws Exception {
        plugin.onDisable();
        log.info("Disabled plugin {}", plugin.getDescription().getName());
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(BungeeHost.class.getClassLoader(), new Class<?>[] { type }, handler);
    }

    private static <T> T none() {
        // Every ProxyServer or player method routed here throws UnsupportedOperationException,
        // where BungeeCord carries it out, so a plugin that reaches one fails instead of acting.
        throw new UnsupportedOperationException("not in the BungeeCord host example");
    }

    /** Plain text of a message, whether legacy text or components. */
    private static String plain(Object message) {
        if (message instanceof BaseComponent[] components) {
            return BaseComponent.toPlainText(components);
        }
        if (message instanceof BaseComponent component) {
            return component.toPlainText();
        }
        if (message instanceof String[] lines) {
            return ChatColor.stripColor(String.join("\n", lines));
        }
        return ChatColor.stripColor(String.valueOf(message));
    }

    /**
     * The console (no address) or a player in offline mode: its connection while logging in, then
     * the player once online.
     */
    private final class User implements InvocationHandler {
        private final String name;
        private final InetSocketAddress address;
        private final UUID uuid;
        private final PendingConnection pending = proxy(PendingConnection.class, this);
        private final CommandSender sender;
        private volatile String kick;

        User(String name, InetSocketAddress address) {
            this.name = name;
            this.address = address;
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.sender = address == null ? proxy(CommandSender.class, this) : proxy(ProxiedPlayer.class, this);
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) {
            switch (method.getName()) {
                case "getName":
                case "getDisplayName":
                    return name;
                case "getUniqueId":
                    return uuid;
                case "getUUID":
                    return uuid.toString();
                case "getAddress":
                case "getSocketAddress":
                    return address;
                case "isConnected":
                    return address == null || online.get(name.toLowerCase(Locale.ROOT)) == this;
                case "getPendingConnection":
                    return pending;
                case "sendMessage":
                case "sendMessages":
                    print((address == null ? "[console] " : "[to " + name + "] ") + plain(args[args.length - 1]));
                    return null;
                case "hasPermission":
                    boolean granted = address == null
                            || granted(name, (String) args[0]);
                    return plugins.callEvent(new PermissionCheckEvent((CommandSender) self, (String) args[0], granted)).hasPermission();
                case "disconnect":
                    leave(plain(args[0]));
                    return null;
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return name;
                default:
                    // Any player or connection method not listed above throws here, while
                    // BungeeCord's players answer them all.
                    return none();
            }
        }

        /** Refuses the login while it is pending, else the player leaves. */
        void leave(String reason) {
            if (online.remove(name.toLowerCase(Locale.ROOT), this)) {
                log.info("{} lost connection: {}", name, reason);
                plugins.callEvent(new PlayerDisconnectEvent((ProxiedPlayer) sender));
            } else if (kick == null) {
                kick = reason;
            }
        }
    }

    /** The proxy: only what the plugin, bStats and the PluginManager call answers. */
    private final class Server extends ProxyServer {
        @Override
        public String getName() {
            return "BungeeCord";
        }

        @Override
        public String getVersion() {
            return "1.21-R0.4-stand-in";
        }

        @Override
        public String getTranslation(String name, Object... args) {
            // Only no_permission has text here; any other key comes back as the key itself, unlike
            // BungeeCord, which takes the text from its message bundle.
            return name.equals("no_permission") ? "You do not have permission to execute this command!" : name;
        }

        @Override
        public Logger getLogger() {
            return logger;
        }

        @Override
        public Collection<ProxiedPlayer> getPlayers() {
            return online.values().stream().map(user -> (ProxiedPlayer) user.sender).toList();
        }

        @Override
        public ProxiedPlayer getPlayer(String name) {
            User user = online.get(name.toLowerCase(Locale.ROOT));
            return user == null ? null : (ProxiedPlayer) user.sender;
        }

        @Override
        public ProxiedPlayer getPlayer(UUID uuid) {
            return getPlayers().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
        }

        @Override
        public Map<String, ServerInfo> getServers() {
            // No backend servers exist in this host, whereas BungeeCord returns the servers set in
            // its config.yml.
            return Map.of();
        }

        @Override
        public ServerInfo getServerInfo(String name) {
            // Null for every name, since the server map above is always empty.
            return null;
        }

        @Override
        public PluginManager getPluginManager() {
            return plugins;
        }

        @Override
        public ConfigurationAdapter getConfigurationAdapter() {
            return none();
        }

        @Override
        public void setConfigurationAdapter(ConfigurationAdapter adapter) {
            none();
        }

        @Override
        public ReconnectHandler getReconnectHandler() {
            return none();
        }

        @Override
        public void setReconnectHandler(ReconnectHandler handler) {
            none();
        }

        @Override
        public void stop() {
            none();
        }

        @Override
        public void stop(String reason) {
            none();
        }

        @Override
        public void registerChannel(String channel) {
            none();
        }

        @Override
        public void unregisterChannel(String channel) {
            none();
        }

        @Override
        public Collection<String> getChannels() {
            return none();
        }

        @Override
        public String getGameVersion() {
            return "1.21";
        }

        @Override
        public int getProtocolVersion() {
            return none();
        }

        @Override
        public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
            return none();
        }

        @Override
        public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
            return none();
        }

        @Override
        public CommandSender getConsole() {
            return console.sender;
        }

        @Override
        public File getPluginsFolder() {
            return dir.resolve("plugins").toFile();
        }

        @Override
        public TaskScheduler getScheduler() {
            return none();
        }

        @Override
        public int getOnlineCount() {
            return online.size();
        }

        @Override
        public void broadcast(String message) {
            none();
        }

        @Override
        public void broadcast(BaseComponent... message) {
            none();
        }

        @Override
        public void broadcast(BaseComponent message) {
            none();
        }

        @Override
        public Collection<String> getDisabledCommands() {
            // Always empty, where BungeeCord returns the disabled_commands list of its config.
            return Set.of();
        }

        /** Every setting at its type's default: offline mode, no command logging. */
        @Override
        public ProxyConfig getConfig() {
            // Strings, lists and maps come back null as well, where BungeeCord reads each setting
            // from config.yml.
            return proxy(ProxyConfig.class, (self, method, args) -> method.getReturnType() == boolean.class ? false
                    : method.getReturnType() == int.class ? 0 : null);
        }

        @Override
        public Collection<ProxiedPlayer> matchPlayer(String partialName) {
            return none();
        }

        @Override
        public Title createTitle() {
            return none();
        }

        @Override
        public Unsafe unsafe() {
            return none();
        }
    }
}
