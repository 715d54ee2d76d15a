// Stands in for BanManager's API: the players muted on this server.
package me.confuser.banmanager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class BmAPI {
	public static final Set<String> muted = ConcurrentHashMap.newKeySet();

	public static boolean isMuted(Player player) { return muted.contains(player.getName()); }
}
