package prideria.foxgate.stubs.sponge;

import com.google.inject.Guice;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.spongepowered.api.Game;
import org.spongepowered.api.Platform;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.lifecycle.StartingEngineEvent;
import org.spongepowered.api.event.lifecycle.StoppingEngineEvent;
import org.spongepowered.plugin.PluginContainer;
import org.spongepowered.plugin.metadata.PluginMetadata;
import org.spongepowered.plugin.metadata.builtin.MetadataParser;
import org.spongepowered.plugin.metadata.builtin.StandardPluginMetadata;

import prideria.foxgate.stubs.Host;

/**
 * Stand-in host (not Sponge): the Sponge host example. It reads META-INF/sponge_plugins.json from
 * the plugin jar with Sponge's own metadata parser, makes the entrypoint through a Guice injector
 * that hands it its log4j Logger, the Game (game directory = the server folder, platform
 * implementation "sponge" 9.0.0) and its PluginContainer (the parsed metadata), then calls its
 * {@code @Listener} methods with StartingEngineEvent, and with StoppingEngineEvent on
 * {@code stop}. Game, Platform, PluginContainer and the events are java.lang.reflect.Proxy
 * objects answering only what the plugin calls. Only {@code stop} is taken.
 */
public class SpongeHost extends Host {
    private Object plugin;

    public SpongeHost(File jar, Path dir) throws Exception {
        super(jar, dir);
    }

    /** {@code SpongeHost <plugin jar> <server folder>}, then the lines of standard input. */
    public static void main(String[] args) throws Exception {
        new SpongeHost(new File(args[0]), Path.of(args[1])).run();
        System.exit(0);
    }

    @Override
    public void start() throws Exception {
        Configurator.setRootLevel(Level.INFO);
        PluginMetadata metadata = MetadataParser.read(new StringReader(resource("META-INF/sponge_plugins.json"))).metadata().iterator().next();
        Logger logger = LogManager.getLogger(metadata.id());
        PluginContainer container = standIn(PluginContainer.class, Map.of("metadata", metadata, "logger", logger));
        PluginMetadata implementation = StandardPluginMetadata.builder().id("sponge").name("Sponge").entrypoint(getClass().getName()).version("9.0.0").build();
        PluginContainer sponge = standIn(PluginContainer.class, Map.of("metadata", implementation, "logger", log));
        Platform platform = standIn(Platform.class, Map.of("container", sponge));
        Game game = standIn(Game.class, Map.of("gameDirectory", dir, "platform", platform));
        Class<?> main = loader.loadClass(metadata.entrypoint());
        plugin = Guice.createInjector(binder -> {
            binder.bind(Logger.class).toInstance(logger);
            binder.bind(Game.class).toInstance(game);
            binder.bind(PluginContainer.class).toInstance(container);
        }).getInstance(main);
        log.info("Loaded plugin {} {}", metadata.id(), metadata.version());
        post(StartingEngineEvent.class);
        log.info("Done! Type stop to shut down.");
    }

    @Override
    public String join(String name, String ip) {
        return "Only stop is taken on Sponge";
    }

    @Override
    public void quit(String name) {
        print("Only stop is taken on Sponge");
    }

    @Override
    public void perm(String name, String permission) {
        print("Only stop is taken on Sponge");
    }

    @Override
    public void command(String sender, String line) {
        print("Only stop is taken on Sponge");
    }

    @Override
    public void stop() throws Exception {
        post(StoppingEngineEvent.class);
        log.info("Stopped the server");
    }

    /** Calls the plugin's {@code @Listener} methods that take this event. */
    private void post(Class<?> event) throws Exception {
        // The event answers no method here, while Sponge's lifecycle events give their engine,
        // game and cause. Listener order is ignored. Only public methods whose parameter is
        // exactly this type are called, while Sponge also delivers to listeners of a supertype.
        Object instance = standIn(event, Map.of());
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Listener.class) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0] == event) {
                method.invoke(plugin, instance);
            }
        }
    }

    /** An object of a Sponge interface that answers the named methods with the given values. */
    private static <T> T standIn(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            switch (method.getName()) {
                case "toString":
                    return type.getSimpleName() + " stand-in";
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    if (!answers.containsKey(method.getName())) {
                        throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName() + " is not in this stand-in");
                    }
                    return answers.get(method.getName());
            }
        }));
    }
}
