// Stands in for Bukkit's book edit event.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.meta.BookMeta;

public class PlayerEditBookEvent extends Event {
	/**
	 * Final; Bukkit's event also has setNewBookMeta.
	 */
	final BookMeta newBookMeta;

	public PlayerEditBookEvent(Player player, BookMeta newBookMeta) {
		super(player);
		this.newBookMeta = newBookMeta;
	}

	public BookMeta getNewBookMeta() { return newBookMeta; }
}
