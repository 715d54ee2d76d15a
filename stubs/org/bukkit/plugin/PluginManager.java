// Stands in for Bukkit's plug-in manager: loads the plug-in, registers listeners and calls events.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
	final List<String> enabledPlugins;
	final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
	final Map<Method, Listener> handlers = new LinkedHashMap<>();

	public PluginManager(String... enabledPlugins) { this.enabledPlugins = List.of(enabledPlugins); }

	/**
	 * Loads only the plugin.yml on the class path, while Bukkit loads jars from the plugins
	 * folder.
	 */
	public void load() throws ReflectiveOperationException {
		PluginDescriptionFile description = new PluginDescriptionFile(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
		JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main")).getDeclaredConstructor().newInstance();
		plugins.put(description.getName(), plugin);
		plugin.onEnable();
	}

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class)) handlers.put(method, listener);
		}
	}

	/**
	 * Runs handlers in registration order; Bukkit also honours EventPriority and ignoreCancelled.
	 */
	public void callEvent(Event event) throws ReflectiveOperationException {
		for (Map.Entry<Method, Listener> handler : handlers.entrySet()) {
			if (handler.getKey().getParameterTypes()[0].isInstance(event)) handler.getKey().invoke(handler.getValue(), event);
		}
	}

	public boolean isPluginEnabled(String name) { return enabledPlugins.contains(name) || plugins.containsKey(name); }

	public JavaPlugin getPlugin(String name) { return plugins.get(name); }

	public JavaPlugin getCommandOwner(String label) {
		for (JavaPlugin plugin : plugins.values()) {
			if (plugin.getDescription().get("commands") instanceof Map<?, ?> commands && commands.containsKey(label)) return plugin;
		}
		return null;
	}
}
