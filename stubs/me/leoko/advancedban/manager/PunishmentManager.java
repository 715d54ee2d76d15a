// Stands in for AdvancedBan's punishment manager: the mutes on this server, by UUID.
package me.leoko.advancedban.manager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PunishmentManager {
	static final PunishmentManager instance = new PunishmentManager();
	public final Set<String> mutes = ConcurrentHashMap.newKeySet();

	public static PunishmentManager get() { return instance; }

	public String getMute(String uuid) { return mutes.contains(uuid) ? uuid : null; }
}
