/*
 * Carries one player's check on Velocity as a plain object. Velocity's Checker fires it from its
 * LoginEvent handler and waits on fire; Checker's onPlayerCheck skips it if cancelled and
 * otherwise stores EventRun's result through setDetected. Identity, ISP, type and the login are
 * fixed, while country and ASN can be replaced.
 */
package prideria.foxgate.proxy.velocity;

import com.velocitypowered.api.event.connection.LoginEvent;

import prideria.foxgate.api.CheckType;

/**
 * Velocity event fired for one player's check. Listeners may cancel it, mark the player as
 * detected, or fill in country and ASN after it is built.
 */
public class FoxGateCheck {
    private final String username;
    private final String ip;
    private final String uuid;
    private final String isp;
    private final CheckType type;
    /**
     * Starts false; a set flag makes Checker's onPlayerCheck return without running EventRun.
     */
    private boolean cancelled;
    /**
     * Starts false; Checker's onPlayerCheck sets it from EventRun.
     */
    private boolean detected;
    /**
     * Has no setter, so it stays the login given to the constructor.
     */
    private LoginEvent event;
    /**
     * Checker builds the check with "N/A" here and in asn.
     */
    private String country;
    private String asn;

    /**
     * Arguments are stored as given; both flags start false.
     */
    public FoxGateCheck(String username, String ip, String uuid, String isp, CheckType type,
            String country, String asn, LoginEvent event) {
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

    public LoginEvent getEvent() {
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
}
