/*
 * Checks the YAML configuration wrapper against files written in a temporary folder. It covers how
 * getters convert a value or fall back on dotted paths, and that values set and saved survive a
 * reload. A getter for a missing or wrongly typed key gives the default, an empty list or null
 * rather than throwing.
 */
package prideria.foxgate.shared.yaml.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YamlConfigurationTest {
    @TempDir
    Path dir;

    @Test
    void readsDottedPathsAsTheCallersExpect() throws Exception {
        File file = dir.resolve("config.yml").toFile();
        Files.writeString(file.toPath(), "a:\n  n: 36\n  flag: true\n  list: [x, y]\n  text: hello\n  sub:\n    k: v\n");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);

        // An integer read as a string comes back as its text.
        assertEquals("36", config.getString("a.n", "0"));
        assertEquals("[x, y]", config.getString("a.list"));
        // A section is not a string, so the default is returned.
        assertEquals("def", config.getString("a.sub", "def"));
        assertEquals(List.of("x", "y"), config.getStringList("a.list"));
        // A scalar key gives an empty list, as a missing key does below, not null.
        assertTrue(config.getStringList("a.text").isEmpty());
        assertTrue(config.getStringList("a.missing").isEmpty());
        assertNull(config.getConfigurationSection("a.text"));
        assertEquals("v", config.getConfigurationSection("a").getString("sub.k"));
        // hello is not a number, so the default 7 comes back.
        assertEquals(7, config.getInt("a.text", 7));
        assertTrue(config.getBoolean("a.flag", false));
        // Deep keys come in file order, each nested key right after its parent and joined to it
        // with a dot.
        assertEquals(List.of("n", "flag", "list", "text", "sub", "sub.k"), List.copyOf(config.getConfigurationSection("a").getKeys(true)));
    }

    @Test
    void setAndSaveKeepTheValues() throws Exception {
        File file = dir.resolve("whitelist.yml").toFile();
        // whitelist.yml does not exist yet, and loading it still gives a config to set and save.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("names", List.of("Alice"));
        // A dotted path creates the deep section as it sets the list.
        config.set("deep.ips", List.of("10.0.*.*"));
        config.save(file);

        YamlConfiguration again = YamlConfiguration.loadConfiguration(file);
        assertEquals(List.of("Alice"), again.getStringList("names"));
        assertEquals(List.of("10.0.*.*"), again.getStringList("deep.ips"));
        // Setting null removes the key.
        again.set("deep.ips", null);
        assertNull(again.getString("deep.ips"));
    }
}
