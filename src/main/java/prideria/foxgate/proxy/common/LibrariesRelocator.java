package prideria.foxgate.proxy.common;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import me.lucko.jarrelocator.JarRelocator;

/**
 * Moves the packages of a downloaded library under prideria.foxgate.shared, so that they never
 * meet the copies of the same libraries that the host or other plugins carry.
 */
public enum LibrariesRelocator {
    INSTANCE;

    private static final String PREFIX = "prideria.foxgate.shared.";
    /**
     * Each entry also covers its subpackages; adding a library here changes where its classes must
     * be looked up.
     */
    private static final String[] PACKAGES = {
        "com.google.gson", "net.kyori", "com.zaxxer.hikari", "com.maxmind", "com.mysql", "org.mariadb",
        "org.postgresql", "org.h2", "org.firebirdsql", "org.slf4j", "org.apache.commons.io",
        "org.apache.commons.compress"
    };

    /**
     * Writes the relocated copy of in to out and returns out. On any failure out is removed, so
     * the caller loads the jar as it is.
     */
    public File relocateJar(File in, File out, boolean verbose) {
        try {
            Map<String, String> rules = new LinkedHashMap<>();
            for (String pkg : PACKAGES) {
                // Example: com.google.gson becomes prideria.foxgate.shared.com.google.gson.
                rules.put(pkg, PREFIX + pkg);
            }
            new JarRelocator(in, out, rules).run();
            if (verbose) {
                SharedFunctions.logger.info("Relocated " + in.getName() + " to " + out.getName());
            }
        } catch (Throwable e) {
            SharedFunctions.logger.warning("Could not relocate " + in.getName() + ": " + e);
            out.delete();
        }
        // After a failure, out is returned even though the file no longer exists.
        return out;
    }
}
