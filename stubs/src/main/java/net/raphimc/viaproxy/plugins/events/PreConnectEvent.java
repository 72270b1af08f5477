// Stand-in for ViaProxy's PreConnectEvent, not the real one: fired when a client opens a connection.
package net.raphimc.viaproxy.plugins.events;

import io.netty.channel.Channel;

import java.net.SocketAddress;

public class PreConnectEvent {
    private final SocketAddress clientHandshakeAddress;
    private final Channel clientChannel;

    public PreConnectEvent(SocketAddress clientHandshakeAddress, Channel clientChannel) {
        this.clientHandshakeAddress = clientHandshakeAddress;
        this.clientChannel = clientChannel;
    }

    public SocketAddress getClientHandshakeAddress() {
        return clientHandshakeAddress;
    }

    public Channel getClientChannel() {
        return clientChannel;
    }
}
