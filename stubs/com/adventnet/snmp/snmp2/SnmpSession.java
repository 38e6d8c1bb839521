package com.adventnet.snmp.snmp2;

import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.OctetString;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.io.IOException;

/**
 * Stand-in for the maker's SNMP session, handed on to SNMP4J: a UDP session with the USM of its v3 users
 * and the engine table of its v3 targets.
 */
public class SnmpSession extends Snmp {

	static {
		SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthMD5());
		SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthSHA());
		SecurityModels.getInstance().addSecurityModel(new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0));
	}

	private final SnmpEngineTable engineTable = new SnmpEngineTable();

	public SnmpSession() throws IOException {
		super(new DefaultUdpTransportMapping());
		listen();
	}

	public SnmpEngineTable getEngineTable() {
		return engineTable;
	}
}
