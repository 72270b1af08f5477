package prideria.foxgate.stubs.bukkit;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import net.md_5.bungee.api.chat.BaseComponent;

import org.apache.logging.log4j.LogManager;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

import prideria.foxgate.stubs.Host;

/**
 * Stand-in: the Bukkit host example, not a Minecraft server. It loads the plugin jar named by
 * plugin.yml's main class, enables it on its main thread ("Server thread", which also runs the
 * scheduler's tasks), fires AsyncPlayerPreLoginEvent on a login thread for "join" and
 * PlayerQuitEvent on the main thread for "quit", and runs commands through the plugin.yml
 * commands; other console commands (the plugin's actions) print as "[dispatch] <command line>".
 * Messages print as plain text, with the colour codes removed. With {@code --papi} it lists a
 * plugin named PlaceholderAPI (the stand-in me.clip.placeholderapi.PlaceholderAPI).
 *
 * <p>Start: {@code java -cp <stubs jar with dependencies> prideria.foxgate.stubs.bukkit.BukkitHost
 * [--papi] <plugin jar> <server folder>}, then lines on standard input as in {@link Host}; a
 * command line ending in {@code ?} prints its tab completions ({@code console: fg whitelist ?}).
 */
public class BukkitHost extends Host {
    static {
        // The plugin works on CompletableFuture's default pool; with the common pool in use (not a
        // thread per task, as on two cores) the host can wait for that work after each line.
        if (System.getProperty("java.util.concurrent.ForkJoinPool.common.parallelism") == null) {
            System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "8");
        }
        // Without a log4j configuration, log INFO lines as the servers do.
        if (System.getProperty("org.apache.logging.log4j.level") == null) {
            System.setProperty("org.apache.logging.log4j.level", "INFO");
        }
        // As the servers do, java.util.logging (the plugin's logger, the libraries) goes to log4j.
        java.util.logging.Logger root = java.util.logging.LogManager.getLogManager().getLogger("");
        for (java.util.logging.Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new java.util.logging.Handler() {
            @Override
            public void publish(LogRecord record) {
                int level = record.getLevel().intValue();
                LogManager.getLogger(String.valueOf(record.getLoggerName())).log(
                        level >= Level.SEVERE.intValue() ? org.apache.logging.log4j.Level.ERROR
                        : level >= Level.WARNING.intValue() ? org.apache.logging.log4j.Level.WARN
                        : level >= Level.INFO.intValue() ? org.apache.logging.log4j.Level.INFO
                        : org.apache.logging.log4j.Level.DEBUG, new SimpleFormatter().formatMessage(record), record.getThrown());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
    }

    private final boolean papi;
    private final AtomicReference<Thread> mainThread = new AtomicReference<>();
    private final ExecutorService main = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Server thread");
        mainThread.set(thread);
        return thread;
    });
    public final StandInServer server = new StandInServer();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, OnlinePlayer> players = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private JavaPlugin plugin;
    private Plugin placeholderApi;
    private int port = 50000;

    public BukkitHost(File jar, Path dir) throws Exception {
        this(jar, dir, false);
    }

    /** With papi, a plugin named PlaceholderAPI is listed. */
    public BukkitHost(File jar, Path dir, boolean papi) throws Exception {
        super(jar, dir);
        this.papi = papi;
    }

    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        boolean papi = rest.remove("--papi");
        if (rest.size() != 2) {
            System.err.println("Usage: BukkitHost [--papi] <plugin jar> <server folder>");
            System.exit(2);
        }
        int status = 0;
        try {
            new BukkitHost(new File(rest.get(0)), Paths.get(rest.get(1)), papi).run();
        } catch (Exception e) {
            e.printStackTrace();
            status = 1;
        }
        // The plugin's own threads would keep the JVM running.
        System.exit(status);
    }

    /** The plugin as enabled by {@link #start()}. */
    public JavaPlugin plugin() {
        return plugin;
    }

    /** The commands from plugin.yml, by name and alias. */
    public Map<String, PluginCommand> commands() {
        return commands;
    }

    /** The registered event handlers. */
    public List<Handler> handlers() {
        return handlers;
    }

    /** An @EventHandler method of a registered listener. */
    public record Handler(Listener listener, Method method, EventHandler annotation) {}

    @Override
    public void start() throws Exception {
        PluginDescriptionFile description = new PluginDescriptionFile(new StringReader(resource("plugin.yml")));
        Bukkit.setServer(server);
        if (papi) {
            placeholderApi = new StandInPlugin("PlaceholderAPI");
            log.info("[PlaceholderAPI] Enabling PlaceholderAPI (stand-in)");
        }
        log.info("[" + description.getName() + "] Loading " + description.getName() + " v" + description.getVersion());
        JavaPlugin instance = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        instance.init(server, description, dir.resolve("plugins").resolve(description.getName()).toFile());
        description.getCommands().forEach((name, keys) -> {
            PluginCommand command = new PluginCommand(name, instance);
            Object aliases = keys == null ? null : keys.get("aliases");
            command.setAliases(aliases instanceof List ? ((List<?>) aliases).stream().map(String::valueOf).collect(Collectors.toList())
                    : aliases == null ? List.of() : List.of(aliases.toString()));
            commands.put(name.toLowerCase(Locale.ENGLISH), command);
            command.getAliases().forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ENGLISH), command));
        });
        plugin = instance;
        onMain(() -> {
            log.info("[" + description.getName() + "] Enabling " + description.getName() + " v" + description.getVersion());
            instance.setEnabled(true);
            return null;
        });
        settle();
    }

    /** Fires AsyncPlayerPreLoginEvent on a login thread; an allowed player is then online. */
    @Override
    public String join(String name, String ip) throws Exception {
        InetAddress address = InetAddress.getByName(ip);
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, address, uuid);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread login = new Thread(() -> {
            try {
                server.callEvent(event);
            } catch (Throwable e) {
                failure.set(e);
            }
        }, "User Authenticator");
        login.start();
        login.join();
        if (failure.get() != null) {
            throw new IllegalStateException("AsyncPlayerPreLoginEvent failed", failure.get());
        }
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return "DENIED " + name + ": " + plain(event.getKickMessage());
        }
        return onMain(() -> {
            synchronized (players) {
                players.put(name.toLowerCase(Locale.ENGLISH), new OnlinePlayer(name, new InetSocketAddress(address, port++)));
            }
            log.info(name + "[/" + address.getHostAddress() + "] logged in");
            return "ALLOWED " + name;
        });
    }

    /** Fires PlayerQuitEvent on the main thread; the player is then offline. */
    @Override
    public void quit(String name) throws Exception {
        onMain(() -> {
            OnlinePlayer player = (OnlinePlayer) server.getPlayerExact(name);
            if (player == null) {
                print(name + " is not online");
                return null;
            }
            server.callEvent(new PlayerQuitEvent(player));
            synchronized (players) {
                players.remove(name.toLowerCase(Locale.ENGLISH));
            }
            log.info(name + " lost connection");
            return null;
        });
    }

    /** A command line ending in "?" prints its tab completions as "[suggestions] a, b". */
    @Override
    public void command(String sender, String line) throws Exception {
        if (line.endsWith("?")) {
            print("[suggestions] " + String.join(", ", complete(sender, line.substring(0, line.length() - 1))));
            return;
        }
        onMain(() -> {
            CommandSender source = sender(sender);
            if (source != null) {
                server.dispatchCommand(source, line);
            }
            return null;
        });
    }

    /** The tab completions of a command line for the console or an online player. */
    public List<String> complete(String sender, String line) throws Exception {
        return onMain(() -> {
            CommandSender source = sender(sender);
            String[] words = line.split(" ", -1);
            PluginCommand command = commands.get(words[0].toLowerCase(Locale.ENGLISH));
            if (source == null || command == null) {
                return List.of();
            }
            String[] args = Arrays.copyOfRange(words, 1, words.length);
            List<String> result = command.tabComplete(source, words[0], args);
            if (result == null) {
                // Bukkit's default: the online players' names.
                String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ENGLISH);
                result = server.getOnlinePlayers().stream().map(Player::getName)
                        .filter(n -> n.toLowerCase(Locale.ENGLISH).startsWith(last)).collect(Collectors.toList());
            }
            return result;
        });
    }

    @Override
    public void stop() throws Exception {
        onMain(() -> {
            log.info("[" + plugin.getDescription().getName() + "] Disabling " + plugin.getDescription().getName());
            plugin.setEnabled(false);
            return null;
        });
        main.shutdown();
    }

    /** After each line, waits for the plugin's work. */
    @Override
    public boolean line(String line) throws Exception {
        boolean more = super.line(line);
        if (more) {
            settle();
        }
        return more;
    }

    /**
     * Waits (at most 30 s) until the common pool is idle, the main thread has run what was queued
     * and nothing more was printed for a moment.
     */
    public void settle() throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        int seen = -1;
        while (System.nanoTime() < end) {
            boolean quiet = ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.SECONDS);
            onMain(() -> null);
            int now;
            synchronized (printed) {
                now = printed.size();
            }
            if (quiet && now == seen) {
                return;
            }
            seen = now;
            Thread.sleep(200);
        }
    }

    private CommandSender sender(String name) {
        if (name.equalsIgnoreCase("console")) {
            return server.console;
        }
        Player player = server.getPlayerExact(name);
        if (player == null) {
            print(name + " is not online");
        }
        return player;
    }

    private <T> T onMain(Callable<T> work) throws Exception {
        if (Thread.currentThread() == mainThread.get()) {
            return work.call();
        }
        try {
            return main.submit(work).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** Without colour codes (the section sign and the next character). */
    private static String plain(String text) {
        return text.replaceAll("\u00a7.", "");
    }

    private void printEach(String prefix, String text) {
        for (String part : plain(text).split("\n", -1)) {
            print(prefix + part);
        }
    }

    /** The server: its plugin manager, scheduler and console are this host's. */
    public class StandInServer implements Server, PluginManager, BukkitScheduler {
        final ConsoleCommandSender console = new ConsoleCommandSender() {
            @Override
            public void sendMessage(String message) {
                printEach("[console] ", message);
            }

            @Override
            public String getName() {
                return "CONSOLE";
            }

            @Override
            public boolean hasPermission(String name) {
                return true;
            }
        };

        @Override
        public String getName() {
            return "BukkitHost";
        }

        @Override
        public String getVersion() {
            return "git-BukkitHost (MC: 1.20.4)";
        }

        @Override
        public String getBukkitVersion() {
            return "1.20.4-R0.1-SNAPSHOT";
        }

        @Override
        public boolean getOnlineMode() {
            return false;
        }

        @Override
        public Collection<? extends Player> getOnlinePlayers() {
            synchronized (players) {
                return new ArrayList<>(players.values());
            }
        }

        @Override
        public Player getPlayerExact(String name) {
            synchronized (players) {
                return players.get(name.toLowerCase(Locale.ENGLISH));
            }
        }

        @Override
        public PluginManager getPluginManager() {
            return this;
        }

        @Override
        public BukkitScheduler getScheduler() {
            return this;
        }

        @Override
        public PluginCommand getPluginCommand(String name) {
            return commands.get(name.toLowerCase(Locale.ENGLISH));
        }

        @Override
        public ConsoleCommandSender getConsoleSender() {
            return console;
        }

        /**
         * Runs a command of the plugin; any other command line of the console is printed as
         * "[dispatch] <line>" (the server's own commands are not rebuilt here).
         */
        @Override
        public boolean dispatchCommand(CommandSender sender, String commandLine) {
            String[] words = commandLine.split(" ");
            PluginCommand command = getPluginCommand(words[0]);
            if (command != null) {
                command.execute(sender, words[0].toLowerCase(Locale.ENGLISH), Arrays.copyOfRange(words, 1, words.length));
                return true;
            }
            if (sender instanceof ConsoleCommandSender) {
                print("[dispatch] " + commandLine);
                return true;
            }
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }

        @Override
        public Plugin getPlugin(String name) {
            if (plugin != null && plugin.getDescription().getName().equalsIgnoreCase(name)) {
                return plugin;
            }
            return placeholderApi != null && name.equalsIgnoreCase("PlaceholderAPI") ? placeholderApi : null;
        }

        @Override
        public void registerEvents(Listener listener, Plugin owner) {
            for (Method method : listener.getClass().getMethods()) {
                EventHandler annotation = method.getAnnotation(EventHandler.class);
                if (annotation != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    handlers.add(new Handler(listener, method, annotation));
                }
            }
        }

        /** As Bukkit: an asynchronous event only off the main thread, a synchronous one only on it. */
        @Override
        public void callEvent(Event event) {
            boolean onMain = Thread.currentThread() == mainThread.get();
            if (event.isAsynchronous() == onMain) {
                throw new IllegalStateException(event.getClass().getSimpleName() + " may only be triggered "
                        + (onMain ? "asynchronously." : "synchronously."));
            }
            List<Handler> matching = handlers.stream().filter(h -> h.method().getParameterTypes()[0].isInstance(event))
                    .sorted(Comparator.comparing(h -> h.annotation().priority())).collect(Collectors.toList());
            for (Handler h : matching) {
                if (h.annotation().ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                    continue;
                }
                try {
                    h.method().invoke(h.listener(), event);
                } catch (InvocationTargetException e) {
                    log.error("Could not pass event " + event.getClass().getSimpleName() + " to " + plugin.getDescription().getName(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        @Override
        public BukkitTask runTask(Plugin owner, Runnable task) {
            main.execute(() -> {
                try {
                    task.run();
                } catch (Throwable e) {
                    log.warn("A task of " + owner.getDescription().getName() + " generated an exception", e);
                }
            });
            return new BukkitTask() {};
        }
    }

    /** An online player; messages print as "[to name] text". */
    class OnlinePlayer implements Player {
        private final String name;
        private final InetSocketAddress address;
        private final Spigot spigot = new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                OnlinePlayer.this.sendMessage(BaseComponent.toLegacyText(components));
            }
        };

        OnlinePlayer(String name, InetSocketAddress address) {
            this.name = name;
            this.address = address;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public InetSocketAddress getAddress() {
            return address;
        }

        @Override
        public Spigot spigot() {
            return spigot;
        }

        @Override
        public void sendMessage(String message) {
            printEach("[to " + name + "] ", message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return granted(name, permission);
        }
    }

    /** A plugin that is only listed by name (PlaceholderAPI with --papi). */
    class StandInPlugin implements Plugin {
        private final PluginDescriptionFile description;

        StandInPlugin(String name) {
            this.description = new PluginDescriptionFile(new StringReader("name: " + name + "\nversion: stand-in\n"));
        }

        @Override
        public File getDataFolder() {
            return dir.resolve("plugins").resolve(description.getName()).toFile();
        }

        @Override
        public PluginDescriptionFile getDescription() {
            return description;
        }

        @Override
        public Logger getLogger() {
            return Logger.getLogger(description.getName());
        }

        @Override
        public boolean isEnabled() {
            return true;
        }
    }
}
