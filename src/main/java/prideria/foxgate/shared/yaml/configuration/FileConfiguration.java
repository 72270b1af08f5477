/*
 * Root section of a configuration file: keeps the parent's dotted-path access and leaves writing
 * the whole map to a subclass's save.
 */
package prideria.foxgate.shared.yaml.configuration;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * The root section of a configuration file.
 */
public abstract class FileConfiguration extends ConfigurationSection {
    protected FileConfiguration(Map<String, Object> map) {
        super(map);
    }

    public abstract void save(File file) throws IOException;
}
