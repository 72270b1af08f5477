// Stand-in for ViaProxy's client connection, not the real one.
package net.raphimc.viaproxy.proxy.session;

import io.netty.channel.Channel;

import java.net.SocketAddress;
import java.util.UUID;

public class ProxyConnection {
    private final Channel c2p;
    private final SocketAddress clientHandshakeAddress;
    private final LoginHelloPacket loginHelloPacket;

    public ProxyConnection(Channel c2p, SocketAddress clientHandshakeAddress, LoginHelloPacket loginHelloPacket) {
        this.c2p = c2p;
        this.clientHandshakeAddress = clientHandshakeAddress;
        this.loginHelloPacket = loginHelloPacket;
    }

    public SocketAddress getClientHandshakeAddress() {
        return clientHandshakeAddress;
    }

    public LoginHelloPacket getLoginHelloPacket() {
        return loginHelloPacket;
    }

    /** Sends the client its disconnect message and closes its connection. */
    public void kickClient(String message) {
        c2p.writeAndFlush(message);
        c2p.close();
    }

    /** The login packet a client sends first (in ViaProxy a class of its network library). */
    public static class LoginHelloPacket {
        public final String name;
        public final UUID uuid;

        public LoginHelloPacket(String name, UUID uuid) {
            this.name = name;
            this.uuid = uuid;
        }
    }
}
