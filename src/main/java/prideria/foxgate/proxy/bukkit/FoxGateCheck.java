/*
 * Represents one login check as an asynchronous, cancellable Bukkit event. It carries the joining
 * player's name, address, UUID, provider, check kind and the pre-login event it belongs to. The
 * identity fields are fixed at construction. Country and ASN stay writable so a listener can fill
 * them in. Listeners report back by setting the detected and cancelled flags, which the code that
 * fired the event can read afterwards.
 */
package prideria.foxgate.proxy.bukkit;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

import prideria.foxgate.api.CheckType;

public class FoxGateCheck extends Event implements Cancellable {

    /**
     * Bukkit finds listeners through the static getHandlerList, so a single list serves every
     * instance of this event; getHandlers returns that same list.
     */
    private static final HandlerList handlers = new HandlerList();

    private final String username;
    private final String ip;
    private final String uuid;
    private final String isp;
    private final CheckType type;
    private boolean cancelled;
    private boolean detected;
    /**
     * The pre-login event a listener can act on to refuse the connection, stored exactly as passed
     * to the constructor.
     */
    private AsyncPlayerPreLoginEvent event;
    private String country;
    private String asn;

    public FoxGateCheck(String username, String ip, String uuid, String isp, CheckType type,
            String country, String asn, AsyncPlayerPreLoginEvent event) {
        // Passing true marks the event asynchronous, so Bukkit only accepts it when it is fired
        // off the server's main thread.
        super(true);

        this.username = username;
        this.ip = ip;
        this.uuid = uuid;
        this.type = type;
        this.isp = isp;
        this.event = event;
        this.country = country;
        this.asn = asn;
    }

    // Getters
    public String getUsername() {
        return this.username;
    }

    public String getIP() {
        return this.ip;
    }

    public String getUUID() {
        return this.uuid;
    }

    public String getISP() {
        return this.isp;
    }

    public CheckType getType() {
        return this.type;
    }

    public AsyncPlayerPreLoginEvent getEvent() {
        return this.event;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public boolean isDetected() {
        return this.detected;
    }

    // Setters
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setDetected(boolean detected) {
        this.detected = detected;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return this.country;
    }

    public void setASN(String asn) {
        this.asn = asn;
    }

    public String getASN() {
        return this.asn;
    }

    // Get the handlers list
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
