// Stands in for Bukkit's player events: the player who caused one and its cancel flag.
package org.bukkit.event;

import org.bukkit.entity.Player;

public abstract class Event {
	final Player player;
	boolean cancelled;

	protected Event(Player player) { this.player = player; }

	public Player getPlayer() { return player; }

	public boolean isCancelled() { return cancelled; }

	public void setCancelled(boolean cancel) { cancelled = cancel; }
}
