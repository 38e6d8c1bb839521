package com.manageengine.itom.discovery.discoveryFilter;

import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-in for the maker's discovery-filter engine, which is not rebuilt: it knows a few categories, and
 * their handler returns the device's props without its credentials.
 */
public class DiscoveryFilterRegistry {

	private static final Set<String> CATEGORIES = Set.of("router", "switch", "firewall");
	private static final DiscoveryFilterHandler WITHOUT_CREDENTIALS = deviceProps -> {
		Properties filtered = new Properties();
		filtered.putAll(deviceProps);
		filtered.keySet().removeAll(List.of("community", "authPwd", "privPwd"));
		return filtered;
	};

	public static DiscoveryFilterHandler getHandler(String category) {
		return CATEGORIES.contains(category) ? WITHOUT_CREDENTIALS : null;
	}
}
