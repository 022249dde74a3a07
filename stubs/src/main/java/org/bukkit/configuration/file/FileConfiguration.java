// Stand-in for the Bukkit API's FileConfiguration: a YAML file read with SnakeYAML, keys as strings.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends MemorySection {
    public FileConfiguration(File file) {
        super(new LinkedHashMap<>());
        if (!file.exists()) return;
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            Object root = new Yaml().load(reader);
            if (root instanceof Map<?, ?> m) map.putAll(stringKeys(m));
        } catch (IOException e) {
            // Read errors throw here; Bukkit's YamlConfiguration.loadConfiguration logs them and
            // returns an empty configuration.
            throw new IllegalStateException("Cannot load " + file, e);
        }
    }

    private static Map<String, Object> stringKeys(Map<?, ?> source) {
        Map<String, Object> result = new LinkedHashMap<>();
        source.forEach((k, v) -> result.put(String.valueOf(k), v instanceof Map<?, ?> m ? stringKeys(m) : v));
        return result;
    }
}
