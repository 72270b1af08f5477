/*
 * Runs a plugin jar as a Velocity proxy would, with this one object serving as ProxyServer, event
 * manager and command manager. start builds the plugin through Guice, registers its @Subscribe
 * methods and fires ProxyInitializeEvent. join, quit and command then drive LoginEvent,
 * DisconnectEvent and the registered SimpleCommands, and stop fires ProxyShutdownEvent before
 * shutting the event threads down. Each fire runs its handlers one after another on a thread of
 * the shared events pool, which also carries async commands and scheduled tasks.
 */
package prideria.foxgate.stubs.velocity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Continuation;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.LoggerFactory;

import prideria.foxgate.stubs.Host;

/**
 * Stand-in host (not Velocity): the Velocity host example. It reads velocity-plugin.json from the
 * plugin jar, builds the main class through Guice as Velocity does (ProxyServer, slf4j Logger,
 * {@code @DataDirectory} {@code <server>/plugins/<id>}), registers it with an event manager that
 * calls {@code @Subscribe} methods in PostOrder and waits for their EventTasks, and fires
 * ProxyInitializeEvent; then LoginEvent/DisconnectEvent for joins and quits, commands through the
 * registered SimpleCommands, ProxyShutdownEvent on {@code stop}. A command line ending in
 * {@code ?} prints the suggestions for the text before it ({@code console: fg ?}).
 */
public class VelocityHost extends Host implements ProxyServer, EventManager, CommandManager {
    private final ExecutorService events = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Velocity Event Executor");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, Connected> online = new ConcurrentHashMap<>();
    private final Console console = new Console();
    private Object plugin;
    private PluginContainer container;

    private record Handler(PostOrder order, Object listener, Method method) {}

    public VelocityHost(File jar, Path dir) throws Exception {
        super(jar, dir);
    }

    /** {@code VelocityHost <plugin jar> <server folder>}, then the lines of standard input. */
    public static void main(String[] args) throws Exception {
        new VelocityHost(new File(args[0]), Path.of(args[1])).run();
        System.exit(0);
    }

    @Override
    public void start() throws Exception {
        Configurator.setRootLevel(Level.INFO);
        @SuppressWarnings("deprecation")
        JsonObject description = new JsonParser().parse(resource("velocity-plugin.json")).getAsJsonObject();
        String id = description.get("id").getAsString();
        String version = description.get("version").getAsString();
        Class<?> main = loader.loadClass(description.get("main").getAsString());
        Path data = dir.resolve("plugins").resolve(id);
        plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(org.slf4j.Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(data);
        }).getInstance(main);
        container = () -> () -> Optional.of(version);
        log.info("Loaded plugin {} {} by {}", id, version, description.get("authors"));
        register(plugin, plugin);
        fire(new ProxyInitializeEvent()).join();
        log.info("Done! Type stop to shut down.");
    }

    @Override
    public String join(String name, String ip) throws Exception {
        Connected player = new Connected(name, new InetSocketAddress(InetAddress.getByName(ip), 25565));
        // Only LoginEvent is fired here, while Velocity also fires PreLoginEvent before it and
        // PostLoginEvent after an allowed login.
        LoginEvent event = fire(new LoginEvent(player)).join();
        if (!event.getResult().isAllowed()) {
            String reason = plain(event.getResult().getReasonComponent().orElse(Component.empty()));
            log.info("{}[/{}] lost connection: {}", name, ip, reason);
            return "DENIED " + name + ": " + reason;
        }
        online.put(name.toLowerCase(Locale.ROOT), player);
        log.info("{}[/{}] logged in", name, ip);
        return "ALLOWED " + name;
    }

    @Override
    public void quit(String name) throws Exception {
        Connected player = online.get(name.toLowerCase(Locale.ROOT));
        if (player != null) {
            player.leave("Disconnected");
        }
    }

    @Override
    public void command(String sender, String line) throws Exception {
        CommandSource source = sender.equalsIgnoreCase("console") ? console : online.get(sender.toLowerCase(Locale.ROOT));
        if (source == null) {
            print(sender + " is not online");
        } else if (line.endsWith("?")) {
            String[] words = line.substring(0, line.length() - 1).split(" ", -1);
            SimpleCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
            print("[suggestions] " + (command == null ? "" : String.join(", ", command.suggest(invocation(source, words)))));
        } else if (!execute(source, line)) {
            print("Unknown command: " + line);
        }
    }

    @Override
    public void stop() throws Exception {
        fire(new ProxyShutdownEvent()).join();
        events.shutdown();
    }

    private boolean execute(CommandSource source, String line) {
        String[] words = line.split(" ", -1);
        SimpleCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            return false;
        }
        // The command runs without SimpleCommand.hasPermission being asked first, while Velocity
        // refuses a command whose hasPermission answers false for that source.
        command.execute(invocation(source, words));
        return true;
    }

    private static SimpleCommand.Invocation invocation(CommandSource source, String[] words) {
        String[] arguments = Arrays.copyOfRange(words, 1, words.length);
        return new SimpleCommand.Invocation() {
            public CommandSource source() {
                return source;
            }

            public String[] arguments() {
                return arguments;
            }

            public String alias() {
                return words[0];
            }
        };
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /* The event manager. */

    @Override
    public void register(Object plugin, Object listener) {
        for (Class<?> type = listener.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                // Only one-parameter methods are taken, while Velocity also accepts handlers with
                // a second Continuation parameter.
                if (subscribe != null && method.getParameterCount() == 1) {
                    method.setAccessible(true);
                    handlers.add(new Handler(subscribe.order(), listener, method));
                }
            }
        }
        handlers.sort(Comparator.comparing(Handler::order));
    }

    @Override
    public <E> CompletableFuture<E> fire(E event) {
        return CompletableFuture.supplyAsync(() -> {
            for (Handler handler : handlers) {
                if (!handler.method().getParameterTypes()[0].isInstance(event)) {
                    continue;
                }
                try {
                    Object result = handler.method().invoke(handler.listener(), event);
                    if (result instanceof EventTask task) {
                        CompletableFuture<Void> done = new CompletableFuture<>();
                        task.execute(new Continuation() {
                            public void resume() {
                                done.complete(null);
                            }

                            public void resumeWithException(Throwable exception) {
                                done.completeExceptionally(exception);
                            }
                        });
                        done.join();
                    }
                } catch (Throwable e) {
                    log.error("Couldn't pass {} to {}", event.getClass().getSimpleName(), handler.method(), e);
                }
            }
            return event;
        }, events);
    }

    /* The command manager. */

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        List<String> aliases = new ArrayList<>(List.of(alias));
        Object[] owner = new Object[1];
        return new CommandMeta.Builder() {
            public CommandMeta.Builder aliases(String... more) {
                aliases.addAll(List.of(more));
                return this;
            }

            public CommandMeta.Builder plugin(Object plugin) {
                owner[0] = plugin;
                return this;
            }

            public CommandMeta build() {
                return new CommandMeta() {
                    public Collection<String> getAliases() {
                        return aliases;
                    }

                    public Object getPlugin() {
                        return owner[0];
                    }
                };
            }
        };
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        for (String alias : meta.getAliases()) {
            // A command that is not a SimpleCommand fails this cast, while Velocity also registers
            // RawCommand and BrigadierCommand.
            commands.put(alias.toLowerCase(Locale.ROOT), (SimpleCommand) command);
        }
    }

    /** Commands a plugin runs, such as the console commands of FoxGate's actions. */
    @Override
    public CompletableFuture<Boolean> executeAsync(CommandSource source, String cmdLine) {
        if (source == console) {
            print("[dispatch] " + cmdLine);
        }
        return CompletableFuture.supplyAsync(() -> execute(source, cmdLine), events);
    }

    /* The proxy. */

    @Override
    public Optional<Player> getPlayer(String username) {
        return Optional.ofNullable(online.get(username.toLowerCase(Locale.ROOT)));
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public int getPlayerCount() {
        return online.size();
    }

    @Override
    public Collection<RegisteredServer> getAllServers() {
        // No backend servers exist in this stub, so the list is always empty, while Velocity lists
        // the servers from its configuration.
        return List.of();
    }

    @Override
    public ConsoleCommandSource getConsoleCommandSource() {
        return console;
    }

    @Override
    public PluginManager getPluginManager() {
        return instance -> instance == plugin ? Optional.of(container) : Optional.empty();
    }

    @Override
    public EventManager getEventManager() {
        return this;
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public Scheduler getScheduler() {
        // schedule runs the task once, right away, on the event threads, while Velocity's
        // scheduler also honors delays and repeats.
        return (owner, task) -> () -> {
            events.execute(task);
            return new ScheduledTask() {};
        };
    }

    @Override
    public ProxyConfig getConfiguration() {
        return () -> false;
    }

    @Override
    public ProxyVersion getVersion() {
        return new ProxyVersion("Velocity", "FoxGate host example", "3.4.0-stand-in");
    }

    private final class Console implements ConsoleCommandSource {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print("[console] " + plain(message));
        }
    }

    /** A player of the proxy, in offline mode. */
    private final class Connected implements Player {
        private final String name;
        private final InetSocketAddress address;

        Connected(String name, InetSocketAddress address) {
            this.name = name;
            this.address = address;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public InetSocketAddress getRemoteAddress() {
            return address;
        }

        @Override
        public boolean hasPermission(String permission) {
            return granted(name, permission);
        }

        @Override
        public void sendMessage(Component message) {
            print("[to " + name + "] " + plain(message));
        }

        /** A player still logging in is refused through the LoginEvent's result instead. */
        @Override
        public void disconnect(Component reason) {
            leave(plain(reason));
        }

        void leave(String reason) {
            if (online.remove(name.toLowerCase(Locale.ROOT), this)) {
                log.info("{} lost connection: {}", name, reason);
                fire(new DisconnectEvent(this)).join();
            }
        }
    }
}
