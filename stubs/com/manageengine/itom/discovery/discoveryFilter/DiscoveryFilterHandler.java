package com.manageengine.itom.discovery.discoveryFilter;

import java.util.Properties;

/**
 * Stand-in for the maker's discovery-filter handler of one device category.
 */
public interface DiscoveryFilterHandler {

	Properties applyFilter(Properties deviceProps);
}
