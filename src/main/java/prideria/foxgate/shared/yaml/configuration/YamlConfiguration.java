package prideria.foxgate.shared.yaml.configuration;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * A configuration read from and written to YAML.
 */
public class YamlConfiguration extends FileConfiguration {
    protected YamlConfiguration(Map<String, Object> map) {
        super(map);
    }

    /** Reads the file; a missing, empty or broken file gives an empty configuration. */
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        Map<String, Object> map = null;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            // A top-level list or scalar is not a Map and so gives an empty configuration.
            Object loaded = new Yaml().load(reader);
            if (loaded instanceof Map) {
                map = (Map<String, Object>) loaded;
            }
        } catch (Exception e) {
            // Left empty, as a file that holds nothing.
        }
        // Callers cannot tell a missing file from a broken one; both read as empty.
        return new YamlConfiguration(map == null ? new LinkedHashMap<>() : map);
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        // Block style writes nested maps as indented lines instead of {a: 1}.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        // Overwrites the file. Comments in the file are not loaded, so they are not written back.
        Files.writeString(file.toPath(), new Yaml(options).dump(map), StandardCharsets.UTF_8);
    }
}
