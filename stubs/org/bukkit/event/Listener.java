// Stands in for Bukkit's listener type.
package org.bukkit.event;

public interface Listener {
}
