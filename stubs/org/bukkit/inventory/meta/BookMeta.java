// Stands in for Bukkit's book meta: display name and pages.
package org.bukkit.inventory.meta;

import java.util.List;

public class BookMeta {
	final String displayName;
	final List<String> pages;

	public BookMeta(String displayName, List<String> pages) {
		this.displayName = displayName;
		this.pages = pages;
	}

	public String getDisplayName() { return displayName; }

	public List<String> getPages() { return pages; }
}
