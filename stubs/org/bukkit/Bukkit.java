// Stands in for Bukkit's static access to the running server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
	static Server server;

	public static Server getServer() { return server; }

	public static PluginManager getPluginManager() { return server.getPluginManager(); }

	public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

	public static int getMaxPlayers() { return server.getMaxPlayers(); }
}
