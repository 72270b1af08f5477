// Stand-in for ViaProxy's main class (net.raphimc.viaproxy.ViaProxy), not the real one.
package net.raphimc.viaproxy;

import net.lenni0451.lambdaevents.LambdaManager;
import net.lenni0451.lambdaevents.generator.ReflectionGenerator;

public class ViaProxy {
    /**
     * The proxy's event bus, on which plugins register their handlers and fire events; a host
     * example that starts anew in the same JVM sets a new one.
     */
    public static LambdaManager EVENT_MANAGER = LambdaManager.threadSafe(new ReflectionGenerator());

    /** The running proxy server; the host example sets it to itself when it starts. */
    public static Object currentProxyServer;

    public static Object getCurrentProxyServer() {
        return currentProxyServer;
    }
}
