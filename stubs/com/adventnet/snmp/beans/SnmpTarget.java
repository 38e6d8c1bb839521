/*
 * snmpGet sends one GET through the shared session: a UserTarget for version 3, using the engine
 * ID from the session's engine table and a security level taken from the USM user, otherwise a
 * CommunityTarget. No response, a report, an error status or an exception each gives null with the
 * reason in getErrorString.
 */
package com.adventnet.snmp.beans;

import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpEngineTable;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpSession;

import org.snmp4j.AbstractTarget;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.UsmUserEntry;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

import java.net.InetAddress;

/**
 * Stand-in for the maker's SNMP target bean: a synchronous GET, handed on to SNMP4J.
 * Versions are numbered as SNMP4J numbers them: 0 = v1, 1 = v2c, 3 = v3. The timeout is in seconds.
 */
public class SnmpTarget {

	private final SnmpSession session;
	private String targetHost;
	private int targetPort = 161;
	private int timeout = 5;
	private int retries;
	private String community;
	private int snmpVersion;
	private String principal;
	private String contextName = "";
	private String contextID;
	private SnmpOID[] oidList;
	private String errorString;

	public SnmpTarget(SnmpSession session, MibOperations mibOperations) {
		this.session = session;
	}

	public void setTargetHost(String targetHost) {
		this.targetHost = targetHost;
	}

	public String getTargetHost() {
		return targetHost;
	}

	public void setTargetPort(int targetPort) {
		this.targetPort = targetPort;
	}

	public int getTargetPort() {
		return targetPort;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	public void setCommunity(String community) {
		this.community = community;
	}

	// A request that times out is always reported: snmpGet returns null and getErrorString tells why.
	public void setSendTimeoutEvents(boolean sendTimeoutEvents) {
	}

	public void setSnmpVersion(int snmpVersion) {
		this.snmpVersion = snmpVersion;
	}

	public void setPrincipal(String principal) {
		this.principal = principal;
	}

	public void setContextName(String contextName) {
		this.contextName = contextName;
	}

	public void setContextID(String contextID) {
		this.contextID = contextID;
	}

	// The v3 users are held in the session's USM only, never in a database.
	public void setV3DatabaseFlag(boolean v3DatabaseFlag) {
	}

	public void setSnmpOIDList(SnmpOID[] oidList) {
		this.oidList = oidList;
	}

	public SnmpEngineTable getSnmpEngineTable() {
		return session.getEngineTable();
	}

	public String getErrorString() {
		return errorString;
	}

	public String snmpGet() {
		errorString = null;
		try {
			UdpAddress address = new UdpAddress(InetAddress.getByName(targetHost), targetPort);
			AbstractTarget<UdpAddress> target;
			PDU pdu;
			if (snmpVersion == 3) {
				UsmUserEntry user = session.getUSM().getUserTable().getUser(new OctetString(principal));
				target = new UserTarget<>(address, new OctetString(principal), getSnmpEngineTable().getEntry(targetHost, targetPort),
						user == null ? SecurityLevel.NOAUTH_NOPRIV : securityLevel(user.getUsmUser()));
				ScopedPDU scopedPDU = new ScopedPDU();
				scopedPDU.setContextName(new OctetString(contextName));
				if (contextID != null) {
					scopedPDU.setContextEngineID(OctetString.fromHexString(contextID));
				}
				pdu = scopedPDU;
			} else {
				target = new CommunityTarget<>(address, new OctetString(community));
				pdu = new PDU();
			}
			target.setVersion(snmpVersion);
			target.setTimeout(timeout * 1000L);
			target.setRetries(retries);
			for (SnmpOID oid : oidList) {
				pdu.add(new VariableBinding(oid));
			}
			ResponseEvent<UdpAddress> event = session.send(pdu, target);
			PDU response = event.getResponse();
			if (response == null) {
				errorString = event.getError() != null ? event.getError().getMessage() : "Request timed out to " + targetHost;
				return null;
			}
			if (response.getType() == PDU.REPORT) {
				errorString = "Report " + response.get(0);
				return null;
			}
			if (response.getErrorStatus() != PDU.noError) {
				errorString = response.getErrorStatusText();
				return null;
			}
			return response.get(0).getVariable().toString();
		} catch (Exception e) {
			errorString = e.getMessage();
			return null;
		}
	}

	private static int securityLevel(UsmUser user) {
		if (user.getPrivacyProtocol() != null) {
			return SecurityLevel.AUTH_PRIV;
		}
		return user.getAuthenticationProtocol() != null ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.NOAUTH_NOPRIV;
	}

	// The session is shared by every target: a target holds nothing to release.
	public void releaseResources() {
	}
}
