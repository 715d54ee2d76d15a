// Stands in for Bukkit's command sender: a name, op and granted permissions; messages are printed.
package org.bukkit.command;

import java.util.List;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;

public class CommandSender {
	final String name;
	final boolean op;
	final List<String> permissions;

	public CommandSender(String name, boolean op, String... permissions) {
		this.name = name;
		this.op = op;
		this.permissions = List.of(permissions);
	}

	public String getName() { return name; }

	public boolean isOp() { return op; }

	public boolean hasPermission(String permission) { return op || permissions.contains(permission); }

	public void sendMessage(String text) { Bukkit.getServer().out.println("[to " + name + "] " + ChatColor.stripColor(text)); }
}
