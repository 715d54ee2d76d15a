// Stands in for a Bukkit server: its players, plug-ins, scheduler and console.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
	public final File pluginsFolder;
	public final PrintStream out;
	public final Map<String, Player> players = new ConcurrentHashMap<>();
	public int maxPlayers = 20;
	final PluginManager pluginManager;
	final BukkitScheduler scheduler = new BukkitScheduler();
	final CommandSender console = new CommandSender("CONSOLE", true);

	public Server(File pluginsFolder, PrintStream out, String... enabledPlugins) {
		this.pluginsFolder = pluginsFolder;
		this.out = out;
		pluginManager = new PluginManager(enabledPlugins);
		// Unlike Bukkit.setServer, which refuses a second server, each new Server here replaces
		// the last.
		Bukkit.server = this;
	}

	public Collection<Player> getOnlinePlayers() { return players.values(); }

	public int getMaxPlayers() { return maxPlayers; }

	public PluginManager getPluginManager() { return pluginManager; }

	public BukkitScheduler getScheduler() { return scheduler; }

	public CommandSender getConsoleSender() { return console; }

	/**
	 * Only the plugin.yml label matches; Bukkit also honours aliases and command permissions.
	 */
	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		out.println(sender.getName() + " ran /" + commandLine);
		String[] words = commandLine.split(" ");
		JavaPlugin owner = pluginManager.getCommandOwner(words[0]);
		return owner != null && owner.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
	}
}
