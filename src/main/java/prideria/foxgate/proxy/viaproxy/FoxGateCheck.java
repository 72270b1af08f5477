package prideria.foxgate.proxy.viaproxy;

import net.raphimc.viaproxy.plugins.events.ConnectEvent;
import net.raphimc.viaproxy.plugins.events.types.EventCancellable;

import prideria.foxgate.api.CheckType;

/**
 * 
 * WARNING:
 * 
 * Cancelling the Check won't avoid the player to count in the Limiter.
 * 
 */

public class FoxGateCheck extends EventCancellable {
    
    /**
     * Identity fields are fixed at creation; only country, ASN, detected and cancelled can change
     * while listeners run.
     */
    private final String username;
    private final String ip;
    private final String uuid;
    private final String isp;

    private final CheckType type;

    /**
     * Cancellation is kept in this field; isCancelled and setCancelled here return and set only
     * this value.
     */
    private boolean cancelled;
    private boolean detected;

    private ConnectEvent event;
    private String country;
    private String asn;

    /**
     * EventConstructor
     * 
     * @param username The username (duplicate) of the event (ConnectEvent).
     * @param ip The IP (duplicate) of the player.
     * @param uuid The uuid (duplicate) of the player.
     * @param isp The ISP obtained by checking the IP.
     * @param type The type of the check (useful in API handler)
     * @param country The Country code of the player.
     * @param asn The ASN of the player.
     * @param event The ConnectEvent (original event)
     */
    public FoxGateCheck(String username, String ip, String uuid, String isp, CheckType type, String country, String asn, ConnectEvent event) {
        this.username = username;
        this.ip = ip;
        this.uuid = uuid;
        this.isp = isp;
        this.type = type;
        this.event = event;
        this.country = country;
        this.asn = asn;
    }

    /**
     * Get the username
     * 
     * @return The Username
     */
    public String getUsername() {
        return username;
    }

    /**
     * Get the IP
     * 
     * @return The IP
     */
    public String getIP() {
        return ip;
    }

    /**
     * Get the UUID (Java Edition format)
     * 
     * @return The uuid of the player
     */
    public String getUUID() {
        return uuid;
    }
    
    /**
     * Get the ISP
     * 
     * @return The ISP
     */
    public String getISP() {
        return isp;
    }

    /**
     * Get the CheckType
     * 
     * @return The Check Type
     */
    public CheckType getType() {
        return type;
    }

    /**
     * Get the ViaProxy ConnectEvent (original event triggered).
     * 
     * @return The original event
     */
    public ConnectEvent getEvent() {
        return event;
    }

    /**
     * Check if the event is cancelled
     * 
     * @return true if the event is cancelled, or otherwise
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Check if the user is detected as suspicious
     * 
     * @return True of the user is detected or otherwise
     */
    public boolean isDetected() {
        return detected;
    }

    /**
     * Cancel the event
     * 
     * @param cancelled true for cancel or otherwise
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Set the user as safe or detected
     * 
     * @param detected True for mark the user as detected, false for safe
     */
    public void setDetected(boolean detected) {
        this.detected = detected;
    }

    /**
     * Changes the Country code of the User
     */
    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Get the Country code of the User
     */
    public String getCountry() {
        return country;
    }

    /**
     * Changes the ASN of the User
     */
    public void setASN(String asn) {
        this.asn = asn;
    }

    /**
     * Get the ASN of the User
     */
    public String getASN() {
        return asn;
    }

}
