/*
 * A name's first request opens its session; an open failure throws UncheckedIOException.
 */
package com.manageengine.itom.snmp;

import com.adventnet.snmp.snmp2.SnmpSession;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's SNMP API utility: one open session by name.
 */
public class SnmpAPIUtil {

	private static SnmpAPIUtil snmpAPIUtil = null;
	private final Map<String, SnmpSession> sessions = new ConcurrentHashMap<>();

	public synchronized static SnmpAPIUtil getInstance() {
		if (snmpAPIUtil == null) {
			snmpAPIUtil = new SnmpAPIUtil();
		}
		return snmpAPIUtil;
	}

	public SnmpSession getSnmpSession(String name) {
		return sessions.computeIfAbsent(name, sessionName -> {
			try {
				return new SnmpSession();
			} catch (IOException e) {
				throw new UncheckedIOException("Cannot open the SNMP session " + sessionName, e);
			}
		});
	}
}
