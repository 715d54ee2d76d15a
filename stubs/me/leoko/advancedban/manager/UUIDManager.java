// Stands in for AdvancedBan's UUID manager: one UUID for each player name.
package me.leoko.advancedban.manager;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class UUIDManager {
	static final UUIDManager instance = new UUIDManager();

	public static UUIDManager get() { return instance; }

	public String getUUID(String name) { return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString(); }
}
