/*
 * Read-only holder of one device's settings: its getters return the fields unchanged, and
 * getProperties renders four SNMP transport settings as text. OpmSnmpRequestServer reads the same
 * values by field name to pick a host, decrypt the v3 passwords and time engine discovery.
 */
package com.me.itomagent.cache;

import java.util.Properties;

/**
 * A managed device as read from the device file. Community and passwords are held encrypted.
 * SnmpPollHandler copies every field by its name for OpmSnmpRequestServer.loadV3tables.
 */
public class DeviceCache {

	/**
	 * Boxed, so an absent id stays null rather than 0.
	 */
	private Long moid;
	private String name;
	private String category;
	private boolean managed;
	private boolean active;
	private boolean snmp;
	private String monProtocol;
	/**
	 * Kept as text: loadV3tables polls ipAddress only when this equals "true" ignoring case, and
	 * dnsName otherwise.
	 */
	private String pollUsingIPAddress;
	private String ipAddress;
	private String dnsName;
	private boolean ipv6;
	private boolean dllPoll;
	private int portNumber;
	/**
	 * The boxed Integers below stay null when unset; loadV3tables unboxes snmpport and timeout, so
	 * a v3 device needs both.
	 */
	private Integer period;
	/**
	 * In seconds: loadV3tables multiplies it by 1000, and the tests use 1.
	 */
	private Integer timeout;
	private Integer snmpRetries;
	private Integer snmpport;
	private String version;
	private String community;
	private Integer securityLevel;
	private String userName;
	/**
	 * loadV3tables maps only MD5 and SHA here, and DES and AES for privProtocol; any other name
	 * gives a null protocol.
	 */
	private String authProtocol;
	private String authPwd;
	private String privProtocol;
	private String privPwd;
	/**
	 * The only field with a default, so a device without a context name gives "" rather than null.
	 */
	private String contextName = "";
	private String contextEngineID;

	public Long getMoID() {
		return moid;
	}

	public String getName() {
		return name;
	}

	public String getCategory() {
		return category;
	}

	public boolean isManaged() {
		return managed;
	}

	public boolean getActive() {
		return active;
	}

	public boolean isSNMP() {
		return snmp;
	}

	public String getMonProtocol() {
		return monProtocol;
	}

	public String getPollUsingIPAddress() {
		return pollUsingIPAddress;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getDnsName() {
		return dnsName;
	}

	public boolean isIPV6() {
		return ipv6;
	}

	public boolean isDllPoll() {
		return dllPoll;
	}

	public int getPortNumber() {
		return portNumber;
	}

	public Integer getPeriod() {
		return period;
	}

	public Integer getTimeout() {
		return timeout;
	}

	public Integer getSnmpRetries() {
		return snmpRetries;
	}

	public Integer getSnmpport() {
		return snmpport;
	}

	public String getVersion() {
		return version;
	}

	public String getCommunity() {
		return community;
	}

	public Integer getSecurityLevel() {
		return securityLevel;
	}

	public String getUserName() {
		return userName;
	}

	public String getAuthProtocol() {
		return authProtocol;
	}

	public String getAuthPwd() {
		return authPwd;
	}

	public String getPrivProtocol() {
		return privProtocol;
	}

	public String getPrivPwd() {
		return privPwd;
	}

	public String getContextName() {
		return contextName;
	}

	public String getContextEngineID() {
		return contextEngineID;
	}

	/**
	 * String.valueOf writes a null field as the text "null", so the key is present either way.
	 * Example: version v2, snmpport 161, timeout 1, snmpRetries 0 give version=v2, port=161,
	 * timeout=1, retries=0.
	 */
	public Properties getProperties() {
		Properties props = new Properties();
		props.setProperty("version", String.valueOf(version));
		props.setProperty("port", String.valueOf(snmpport));
		props.setProperty("timeout", String.valueOf(timeout));
		props.setProperty("retries", String.valueOf(snmpRetries));
		return props;
	}
}
