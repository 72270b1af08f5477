// Stand-in for ViaProxy's ProxyStartEvent, not the real one: fired once the proxy has started.
package net.raphimc.viaproxy.plugins.events;

public class ProxyStartEvent {
}
