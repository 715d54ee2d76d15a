// Stands in for Bukkit's player: a command sender who is online.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
	public Player(String name, boolean op, String... permissions) { super(name, op, permissions); }
}
