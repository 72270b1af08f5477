// Stand-in for ViaProxy's ConnectEvent, not the real one: fired when a client logs in.
package net.raphimc.viaproxy.plugins.events;

import net.raphimc.viaproxy.plugins.events.types.EventCancellable;
import net.raphimc.viaproxy.proxy.session.ProxyConnection;

public class ConnectEvent extends EventCancellable {
    private final ProxyConnection proxyConnection;

    public ConnectEvent(ProxyConnection proxyConnection) {
        this.proxyConnection = proxyConnection;
    }

    public ProxyConnection getProxyConnection() {
        return proxyConnection;
    }
}
