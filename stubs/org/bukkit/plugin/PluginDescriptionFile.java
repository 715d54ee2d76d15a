// Stands in for Bukkit's plugin.yml description.
package org.bukkit.plugin;

import java.io.InputStream;

import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile extends FileConfiguration {
	/**
	 * No key is checked here, while Bukkit rejects a plugin.yml without name, version or main.
	 */
	public PluginDescriptionFile(InputStream yaml) { super(new Yaml().load(yaml)); }

	public String getName() { return getString("name"); }

	public String getVersion() { return getString("version"); }
}
