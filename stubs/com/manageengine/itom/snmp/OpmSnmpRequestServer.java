/*
 * The host is ipAddress when pollUsingIPAddress equals "true" ignoring case, else dnsName.
 * Passwords are decrypted with the cache key, and an unmapped protocol name gives null. The engine
 * ID is stored only when discovery returns one.
 */
package com.manageengine.itom.snmp;

import com.adventnet.nfg.utils.NFGSecurity;
import com.adventnet.snmp.snmp2.SnmpSession;

import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the maker's SNMP request server: loads a device's SNMPv3 user, from the device's cached
 * fields, into the poller's session and records the device's engine in the session's engine table.
 */
public class OpmSnmpRequestServer {

	private static final Map<String, OID> AUTH_PROTOCOLS = Map.of("MD5", AuthMD5.ID, "SHA", AuthSHA.ID);
	private static final Map<String, OID> PRIV_PROTOCOLS = Map.of("DES", PrivDES.ID, "AES", PrivAES128.ID);
	private static OpmSnmpRequestServer opmSnmpRequestServer = null;

	public synchronized static OpmSnmpRequestServer getInstance() {
		if (opmSnmpRequestServer == null) {
			opmSnmpRequestServer = new OpmSnmpRequestServer();
		}
		return opmSnmpRequestServer;
	}

	public void loadV3tables(Properties cacheProps) throws IOException {
		String host = (String) ("true".equalsIgnoreCase((String) cacheProps.get("pollUsingIPAddress")) ? cacheProps.get("ipAddress") : cacheProps.get("dnsName"));
		int port = (Integer) cacheProps.get("snmpport");
		SnmpSession session = SnmpAPIUtil.getInstance().getSnmpSession("DefaultSession");
		session.getUSM().addUser(new UsmUser(new OctetString((String) cacheProps.get("userName")),
				AUTH_PROTOCOLS.get(cacheProps.get("authProtocol")), decrypted(cacheProps, "authPwd"),
				PRIV_PROTOCOLS.get(cacheProps.get("privProtocol")), decrypted(cacheProps, "privPwd")));
		byte[] engineID = session.discoverAuthoritativeEngineID(new UdpAddress(InetAddress.getByName(host), port),
				(Integer) cacheProps.get("timeout") * 1000L);
		if (engineID != null) {
			session.getEngineTable().addEntry(host, port, engineID);
		}
	}

	private static OctetString decrypted(Properties cacheProps, String key) {
		String encrypted = (String) cacheProps.get(key);
		return encrypted == null ? null
				: new OctetString(NFGSecurity.getInstance().decryptWithKey(NFGSecurity.getInstance().getCacheEncryptioNKey(), encrypted));
	}
}
