package com.adventnet.snmp.snmp2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's SNMPv3 engine table: the engine ID of each v3 target, by host and port.
 */
public class SnmpEngineTable {

	private final Map<String, byte[]> engineIDs = new ConcurrentHashMap<>();

	public byte[] getEntry(String host, int port) {
		return engineIDs.get(host + ":" + port);
	}

	public void addEntry(String host, int port, byte[] engineID) {
		engineIDs.put(host + ":" + port, engineID);
	}
}
