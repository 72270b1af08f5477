package prideria.foxgate.proxy.velocity;

import com.velocitypowered.api.proxy.ProxyServer;

import java.lang.reflect.Constructor;
import java.nio.file.Path;

import org.slf4j.Logger;

/**
 * bStats metrics on Velocity: hands on to bStats' own Velocity class (carried relocated in the
 * jar), whose constructor Velocity's injector normally reaches through its Factory.
 */
public class Metrics {
    public Metrics(Object plugin, ProxyServer server, Logger logger, Path dataDirectory, int serviceId) throws Exception {
        // The argument types must match the declared constructor exactly. It is not public, hence
        // setAccessible.
        Constructor<org.bstats.velocity.Metrics> constructor = org.bstats.velocity.Metrics.class
            .getDeclaredConstructor(Object.class, ProxyServer.class, Logger.class, Path.class, int.class);
        constructor.setAccessible(true);
        // Only constructed; the instance is not kept.
        constructor.newInstance(plugin, server, logger, dataDirectory, serviceId);
    }
}
