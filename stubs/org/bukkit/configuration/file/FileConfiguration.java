// Stands in for Bukkit's YAML configuration: the values read from a file.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileConfiguration {
	final Map<String, Object> values;

	public FileConfiguration(Map<String, Object> values) { this.values = values; }

	public Object get(String key) { return values.get(key); }

	/**
	 * A missing key gives the text "null" here, while Bukkit's getString gives null.
	 */
	public String getString(String key) { return String.valueOf(get(key)); }

	public boolean getBoolean(String key) { return Boolean.TRUE.equals(get(key)); }

	public List<String> getStringList(String key) {
		List<String> list = new ArrayList<>();
		if (get(key) instanceof List<?> items) for (Object item : items) list.add(String.valueOf(item));
		return list;
	}
}
