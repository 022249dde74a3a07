// Stand-in for the Bukkit API's ConfigurationSection.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    String getString(String path, String def);
    boolean getBoolean(String path, boolean def);
}
