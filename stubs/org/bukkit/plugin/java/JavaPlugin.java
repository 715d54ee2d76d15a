// Stands in for Bukkit's JavaPlugin: its server, plugin.yml, data folder, config.yml and logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.Yaml;

public class JavaPlugin {
	final Server server = Bukkit.getServer();
	final PluginDescriptionFile description = new PluginDescriptionFile(getResource("plugin.yml"));
	final File dataFolder = new File(server.pluginsFolder, description.getName());
	final File configFile = new File(dataFolder, "config.yml");
	FileConfiguration config;

	public void onEnable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

	public Server getServer() { return server; }

	public PluginDescriptionFile getDescription() { return description; }

	public File getDataFolder() { return dataFolder; }

	public Logger getLogger() { return Logger.getLogger(description.getName()); }

	public FileConfiguration getConfig() {
		if (config == null) reloadConfig();
		return config;
	}

	/**
	 * Merges the saved file into the bundled defaults as one map and throws on read errors; Bukkit
	 * keeps defaults apart and logs such errors.
	 */
	public void reloadConfig() {
		Map<String, Object> values = new Yaml().load(getResource("config.yml"));
		if (configFile.exists()) try (InputStream saved = new FileInputStream(configFile)) {
			values.putAll(new Yaml().<Map<String, Object>>load(saved));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		config = new FileConfiguration(values);
	}

	public void saveDefaultConfig() {
		try {
			dataFolder.mkdirs();
			if (!configFile.exists()) Files.copy(getResource("config.yml"), configFile.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Package-private here, while Bukkit's getResource is public.
	 */
	InputStream getResource(String name) { return getClass().getClassLoader().getResourceAsStream(name); }
}
