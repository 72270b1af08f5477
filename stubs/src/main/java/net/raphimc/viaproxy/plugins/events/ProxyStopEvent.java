// Stand-in for ViaProxy's ProxyStopEvent, not the real one: fired when the proxy stops.
package net.raphimc.viaproxy.plugins.events;

public class ProxyStopEvent {
}
