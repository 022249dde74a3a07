// Stand-in for the Bukkit API's PluginDescriptionFile: name, main class, version and commands of plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name, main, version;
    private final Set<String> commands;

    public PluginDescriptionFile(InputStream stream) {
        Map<?, ?> yaml = new Yaml().load(stream);
        // A missing name, main or version becomes the text "null"; Bukkit throws
        // InvalidDescriptionException instead.
        name = String.valueOf(yaml.get("name"));
        main = String.valueOf(yaml.get("main"));
        version = String.valueOf(yaml.get("version"));
        Object cmds = yaml.get("commands");
        commands = cmds instanceof Map<?, ?> m ? Set.copyOf(m.keySet().stream().map(String::valueOf).toList()) : Set.of();
    }

    public String getName() { return name; }
    public String getMain() { return main; }
    public String getVersion() { return version; }
    public Set<String> getCommands() { return commands; }
}
