// Stand-in for ViaProxy's plugin base class, not the real one.
package net.raphimc.viaproxy.plugins;

import java.io.File;

public abstract class ViaProxyPlugin {
    private File dataFolder;
    private String version;

    /** Called by the host before onEnable, with the plugin's folder and its viaproxy.yml version. */
    public final void init(File dataFolder, String version) {
        this.dataFolder = dataFolder;
        this.version = version;
    }

    public abstract void onEnable();

    public File getDataFolder() {
        return dataFolder;
    }

    public String getVersion() {
        return version;
    }
}
