/* Stand-in for the Velocity API (com.velocitypowered.api), not the real one: only the members FoxGate and bStats call. */
package com.velocitypowered.api.util;

/** The proxy's name, vendor and version. */
public final class ProxyVersion {
    private final String name;
    private final String vendor;
    private final String version;

    /**
     * Velocity throws on nulls; not here.
     */
    public ProxyVersion(String name, String vendor, String version) {
        this.name = name;
        this.vendor = vendor;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVendor() {
        return vendor;
    }

    public String getVersion() {
        return version;
    }
}
