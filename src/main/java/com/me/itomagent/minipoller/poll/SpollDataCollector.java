/*
 * Runs one status poll for one device and routes the result onward. A scheduled instance is built
 * per moid and run() re-reads the device cache on every run. A manual poll goes through
 * updateDeviceStatus, usually on the getInstance singleton, which sets the moid, isManualPoll and
 * userProps fields before dispatching. The device's monitor protocol picks an ICMP, TCP or SNMP
 * probe, and the ICMP and TCP probes hand their property set to processPollResponse. Up results
 * from scheduled polls are queued for PollDataHandler's bulk send, while down results and manual
 * polls are sent at once. Up results also trigger processDiscoveryFilter for SNMP devices.
 */
package com.me.itomagent.minipoller.poll;

import com.adventnet.nfg.utils.NFGSecurity;
import com.manageengine.itom.discovery.discoveryFilter.DiscoveryFilterHandler;
import com.manageengine.itom.discovery.discoveryFilter.DiscoveryFilterRegistry;
import com.manageengine.itom.snmp.OpmSnmpRequestServer;
import com.manageengine.itom.statuspoll.OpManagerPingHandler;
import com.manageengine.itom.statuspoll.PingPatternsHandler;
import com.manageengine.itom.statuspoll.TCPPollHandler;
import com.me.itomagent.cache.DeviceCache;
import com.me.itomagent.cache.DeviceCacheHandler;
import com.me.itomagent.minipoller.snmp.SnmpPollHandler;
import com.me.itomagent.remotecollector.fw.ObjectHolder;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpollDataCollector implements Runnable {

	private static Logger logger = Logger.getLogger("pollerout");
	private DeviceCache deviceCache;
	private Long moid;
	private boolean isManualPoll = false;
	private Properties userProps;
	private TCPPollHandler tcpPollHandler = new TCPPollHandler();
	private static SpollDataCollector spollDataCollector = null;
	/**
	 * Set only by the no-argument constructor; instances built with a moid leave it null.
	 */
	public OpmSnmpRequestServer reqSvr = null;

	public SpollDataCollector() {
		reqSvr = OpmSnmpRequestServer.getInstance();
	}

	public synchronized static SpollDataCollector getInstance() {
		if (spollDataCollector == null) {
			spollDataCollector = new SpollDataCollector();
		}
		return spollDataCollector;
	}

	/**
	 * Constructor used by SpollScheduleHandler, one instance per scheduled device.
	 */
	public SpollDataCollector(Long moid) {
		this.moid = moid;
		this.isManualPoll = false;
	}

	@Override
	public void run() {
		deviceCache = DeviceCacheHandler.getInstance().getDevice(moid);		
		// A device that is gone, unmanaged or inactive cancels its own scheduled task instead of
		// being polled.
		if(deviceCache == null || !deviceCache.isManaged() || !deviceCache.getActive()){
				SpollScheduleHandler.getInstance().removeDeviceFromScheduler(moid);
		}
		else {
		// An unrecognised protocol string is skipped without polling or logging.
		switch(deviceCache.getMonProtocol()) {
			case "ICMP":
				getPingResponse();
				break;
			case "TCP":
				getTCPResponse();
				break;
			case "SNMP":
				getSNMPResponse();
				break;
			default:
				break;
		}		
		}		
	}
	
	/**
	 * Runs only for SNMP devices with a category that has a registered DiscoveryFilterHandler. It
	 * fills the device's properties with the host, the decrypted community and, for v3, the
	 * security settings, then passes them to the handler's applyFilter. A non-empty result is
	 * tagged with category and name and sent as a discovery request.
	 */
	private void processDiscoveryFilter() {
		Properties prop = new Properties();
		if (deviceCache.isSNMP() && deviceCache.getCategory() != null) {
			DiscoveryFilterHandler handler = DiscoveryFilterRegistry.getHandler(deviceCache.getCategory().toLowerCase());
			if (handler != null) {
				// Poll by IP address only when the device flag is the string "true" (any case);
				// otherwise the DNS name is used.
				String IP = (deviceCache.getPollUsingIPAddress().equalsIgnoreCase("true")) ? deviceCache.getIpAddress() : deviceCache.getDnsName();
				Properties moProp = deviceCache.getProperties();
				moProp.setProperty("hostName", IP);
				String community = deviceCache.getCommunity();
				if (community != null) {
					community = NFGSecurity.getInstance().decryptWithKey(NFGSecurity.getInstance().getCacheEncryptioNKey(), community);
					moProp.setProperty("community", community);
				}
				// The v3 credentials are added only when the stored version string equals "v3",
				// ignoring case.
				if(((String) moProp.get("version")).equalsIgnoreCase("v3")) {
					moProp.setProperty("securityLevel", String.valueOf(deviceCache.getSecurityLevel()));
					if (deviceCache.getAuthProtocol() != null) {
						moProp.setProperty("authProtocol", deviceCache.getAuthProtocol());
						moProp.setProperty("authPwd", NFGSecurity.getInstance().decryptWithKey(
								NFGSecurity.getInstance().getCacheEncryptioNKey(), deviceCache.getAuthPwd()));
					}
					if (deviceCache.getPrivProtocol() != null) {
						moProp.setProperty("privPwd", NFGSecurity.getInstance().decryptWithKey(
								NFGSecurity.getInstance().getCacheEncryptioNKey(), deviceCache.getPrivPwd()));
						moProp.setProperty("privProtocol", deviceCache.getPrivProtocol());
					}
					moProp.setProperty("userName", deviceCache.getUserName());
					moProp.setProperty("contextName", deviceCache.getContextName());
					if (deviceCache.getContextEngineID() != null) {
						moProp.setProperty("contextEngineID", deviceCache.getContextEngineID());
					}
				}
				prop = handler.applyFilter(moProp);
			}else{
				logger.log(Level.SEVERE, "No handler found for {0}", deviceCache.getCategory());
			}
			// When no handler exists, prop is still the empty Properties created above, so nothing
			// is sent.
			if(prop != null && !prop.isEmpty()) {
				prop.put("category", deviceCache.getCategory());
				prop.put("name", deviceCache.getName());
				logger.log(Level.FINE, "processDiscoveryFilter : filterProps --- {0}", prop.toString());
				try {
					ObjectHolder.getServerCommAPI().sendData(prop, 5, 1, "DISCOEVRY_REQUEST", "DISCOVERYFILTER", "TOPOLOGY");
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "processDiscoveryFilter Exception occurred", ex);
				}
			}
		}
	}

	/**
	 * Builds the ping target, runs the platform ping through OpManagerPingHandler, fills in
	 * response time and packet loss from its output, then passes the result to
	 * processPollResponse.
	 */
	private void getPingResponse() {
		try {
			String dnsName = deviceCache.getDnsName();
			String IPAdress = "";
			Properties props = new Properties();
			// The global DLL flag applies to IPv4 devices only; an IPv6 device never uses it.
			boolean isDLLv4Global = (deviceCache.isIPV6()) ? false : PingPatternsHandler.useDLLv4Global;
			if (deviceCache.getPollUsingIPAddress().equalsIgnoreCase("true")) {
				dnsName = deviceCache.getIpAddress();
				IPAdress = dnsName;
			} else if ((deviceCache.isDllPoll() || isDLLv4Global) && OpManagerPingHandler.isAvailMonDllLoaded && !deviceCache.isIPV6()) {
				dnsName = deviceCache.getDnsName();
				if (!deviceCache.isIPV6()) {
					InetAddress hostname = InetAddress.getByName(dnsName);
					IPAdress = hostname.getHostAddress();
				} else {
					try {
						// get IPAddresses from DNS name
						InetAddress[] addrs = InetAddress.getAllByName(dnsName);
						for (InetAddress addr : addrs) {
							if (addr instanceof Inet6Address) {
								IPAdress = addr.getHostAddress();
								break;
							}
						}

					} catch (Exception e) {
						String[] arr = new String[] { dnsName, e.getMessage() };
						logger.log(Level.SEVERE, "Ipv6 cannot be resolved from dnsname = {0} | exception msg: {1}", arr);
					}
				}
			}
			props.setProperty("ipAddress", IPAdress);
			Properties pingProps = OpManagerPingHandler.getExecPingProps(dnsName, PingPatternsHandler.getInstance().retries, deviceCache.isIPV6(), deviceCache.isDllPoll(), props, true);
			pingProps = getPacketLossAndResponseTime(pingProps);
			processPollResponse(pingProps, deviceCache.getMoID(), isManualPoll, userProps);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "getPingResponse Exception occurred", e);
		}
	}

	private void getTCPResponse() {
		try {
			String dnsName = deviceCache.getDnsName();
			if (deviceCache.getPollUsingIPAddress().equalsIgnoreCase("true")) {
				dnsName = deviceCache.getIpAddress();
			}
			// checkSocket returns the property set that processPollResponse reads, including its
			// "result" key.
			Properties prop = tcpPollHandler.checkSocket(dnsName, deviceCache.getPortNumber());
			processPollResponse(prop, deviceCache.getMoID(), isManualPoll, userProps);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "getTCPResponse Exception occurred", e);
		}
	}

	private void getSNMPResponse() {
		try {

			String targetHost = (deviceCache.getPollUsingIPAddress().equalsIgnoreCase("true")) ? deviceCache.getIpAddress()
					: deviceCache.getDnsName();
			Properties props = getSnmpPollHandlerProps(targetHost);

			// The SNMP poll runs inside SnmpPollHandler, which receives this collector along with
			// the moid and userProps.
			new SnmpPollHandler(props, deviceCache.getMoID(), userProps, this);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "getSNMPResponse Exception occurred", e);
		}
	}

	/**
	 * Copies the probe's string properties into a map and stamps it with "moid" and "polledtime"
	 * (epoch milliseconds). A null or empty result is dropped. Boolean.parseBoolean returns false
	 * for a missing "result", so such a poll is handled as down.
	 */
	public void processPollResponse(Properties prop, long moid, boolean isManual, Properties userProps) {
		if (prop != null && !prop.isEmpty()) {
			Map<String, String> props = new HashMap<String, String>();
			for (String s : prop.stringPropertyNames()) {
				props.put(s, prop.getProperty(s));
			}
			props.put("moid", String.valueOf(moid));
			long polledTime = System.currentTimeMillis();
			props.put("polledtime", String.valueOf(polledTime));
			if (isManual) {
				try {
					// Manual polls are sent right away with the caller's userProps. The discovery
					// filter then runs only if the device answered.
					ObjectHolder.getServerCommAPI().sendData(props, 6, 0, "POLL_DATA", "UPDATESTATUS", "MANUALPOLL", userProps);
					if (Boolean.parseBoolean(prop.getProperty("result"))) {
					    processDiscoveryFilter();
					}
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "Exception occured in processpollresponse manual poll", ex);
				}
			} else {
				if (Boolean.parseBoolean(prop.getProperty("result"))) {
					// Up results from scheduled polls wait in the bulk queue, which
					// PollDataHandler flushes every 30 seconds. Down results go out immediately
					// below.
					PollDataHandler.getInstance().addToQueue("spoll_bulk_data", props);
					processDiscoveryFilter();
				} else {
					try {
						ObjectHolder.getServerCommAPI().sendData(props, 4, 1, "POLL_DATA", "DEVICE_DOWNPOLL", "SPOLL");
					} catch (Exception ex) {
						logger.log(Level.SEVERE, "processPollResponse Exception occurred", ex);
					}
				}
			}
		}
	}
  
	/**
	 * Builds the connection settings handed to SnmpPollHandler, decrypting the community and, for
	 * v3, the auth and priv passwords with the cache encryption key.
	 */
	private Properties getSnmpPollHandlerProps(String deviceIP) {
		Properties prop = new Properties();
		prop.put("targetHost", deviceIP);
		prop.put("timeout", deviceCache.getTimeout());
		prop.put("retries", deviceCache.getSnmpRetries());
		prop.put("port", deviceCache.getSnmpport());
		prop.put("version", deviceCache.getVersion());
		// Passed as a string so SnmpPollHandler can tell a manual poll from a scheduled one.
		prop.put("isManualPoll", String.valueOf(isManualPoll));
		String community = deviceCache.getCommunity();
		if (community != null) {
			community = NFGSecurity.getInstance().decryptWithKey(NFGSecurity.getInstance().getCacheEncryptioNKey(), community);
			prop.put("community", community);
		}
		// The cast assumes getVersion returns a String.
		if (((String)prop.get("version")).equalsIgnoreCase("v3")) {
			prop.put("securityLevel", deviceCache.getSecurityLevel());
			if (deviceCache.getAuthProtocol() != null) {
				prop.put("authProtocol", deviceCache.getAuthProtocol());
				prop.put("authPwd", NFGSecurity.getInstance().decryptWithKey(
						NFGSecurity.getInstance().getCacheEncryptioNKey(), deviceCache.getAuthPwd()));
			}
			if (deviceCache.getPrivProtocol() != null) {
				prop.put("privPwd", NFGSecurity.getInstance().decryptWithKey(
						NFGSecurity.getInstance().getCacheEncryptioNKey(), deviceCache.getPrivPwd()));
				prop.put("privProtocol", deviceCache.getPrivProtocol());
			}
			prop.put("userName", deviceCache.getUserName());
			prop.put("contextName", deviceCache.getContextName());
			if (deviceCache.getContextEngineID() != null) {
				prop.put("contextEngineID", deviceCache.getContextEngineID());
			}
		}
		return prop;
	}
	
	/**
	 * Parses ping output, with all whitespace removed, into "responseTime" and "packetLoss", and
	 * keeps any value the ping handler already set. Without an "output" property the props come
	 * back unchanged.
	 */
	private Properties getPacketLossAndResponseTime(Properties apProps) {
		int t = -1;
		String devices_Output = apProps.getProperty("output");
		if (devices_Output == null) {
			return apProps;
		}
		int packetLoss = -1;
		Pattern pt;

		String matchStat = devices_Output.replaceAll("\\s+", "");

		String osname = System.getProperty("os.name");
		if (osname.startsWith("Windows")) {
			// On Windows, response time is parsed only for a successful ping that has no
			// responseTime yet.
			if (apProps.containsKey("result") && "true".equalsIgnoreCase(apProps.getProperty("result"))) {
				if (!apProps.containsKey("responseTime")) {
					pt = PingPatternsHandler.getInstance().windows_ResponseTimePattern;
					t = getDeviceOutputForPingResponse(matchStat, pt);
				}
			}
			if (!apProps.containsKey("packetLoss")) {
				pt = PingPatternsHandler.getInstance().windows_PacketLossPattern;
				packetLoss = getDeviceOutputForPingResponse(matchStat, pt);
			}
		} else {
			Pattern p = Pattern.compile(PingPatternsHandler.getInstance().unix_matcher.replaceAll("\\s", ""));
			Matcher m = p.matcher(matchStat);
			// Captures three slash-separated numbers followed by a unit, such as 0.5/2.6/4.0ms,
			// and group 2 is the middle number. Each number needs at least two digit characters to
			// match.
			p = Pattern.compile("(\\d+\\.?\\d+)/(\\d+\\.?\\d+)/(\\d+\\.?\\d+)\\w+");
			Matcher m1 = p.matcher(matchStat);
			p = Pattern.compile("((\\d+(\\.\\d+)?)/)+(\\d+(\\.\\d+)?)(\\w+)");
			Matcher m2 = p.matcher(matchStat);
			// All three patterns must match and result must be "true"; otherwise t stays -1 and no
			// response time is written.
			if (m.find() && m1.find() && m2.find() && "true".equalsIgnoreCase(apProps.getProperty("result"))) {
				try {
					float f = Float.parseFloat(m1.group(2));
					String units = m2.group();
					Pattern unitFinderPattern = Pattern.compile("[a-z]+$");
					Matcher unitMatcher = unitFinderPattern.matcher(units);
					String unit = unitMatcher.find() ? unitMatcher.group() : "";
					// Microsecond output is scaled down. For example, 120/450/900usec gives f =
					// 450, multiplier 1000 and round(0.45) = 0, which the line below raises to 1.
					// With "ms", 2.6 rounds to 3.
					int multiplier = unit.equals("ms") || unit.equals("msec") ? 1 : unit.equals("usec") ? 1000 : 1;
					t = Math.round(f / multiplier);
				} catch (Exception e) {
					e.printStackTrace();
					t = -1;
				}
			}
			if (!apProps.containsKey("packetLoss")) {
				pt = PingPatternsHandler.getInstance().unix_PacketLossPattern;
				packetLoss = getDeviceOutputForPingResponse(matchStat, pt);
			}
		}
		// A measured 0 becomes 1, so a device that answered never reports 0 ms.
		t = (t == 0) ? 1 : t;
		if (t != -1) {
			apProps.setProperty("responseTime", String.valueOf(t));
		}
		// A failed ping always reports -1, overriding any parsed or earlier value.
		if (apProps.containsKey("result") && "false".equalsIgnoreCase(apProps.getProperty("result"))) {
			apProps.setProperty("responseTime", "-1");
		}
		if (packetLoss != -1) {
			apProps.setProperty("packetLoss", String.valueOf(packetLoss));
		}
		return apProps;
	}
	
	/**
	 * Returns pattern group 1 as an int. No match or a non-integer group gives -1, the value
	 * callers treat as not found.
	 */
	private int getDeviceOutputForPingResponse(String output, Pattern pt) {
		int toReturn = -1;
		try {
			Matcher m = pt.matcher(output);
			toReturn = m.find() ? Integer.parseInt(m.group(1)) : -1;
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return toReturn;
	}
	
	/**
	 * Entry point for on-demand polls. Unlike run(), an unusable device is only logged and stays
	 * in the scheduler. The instance fields set here are what the probes and processPollResponse
	 * read.
	 */
	public void updateDeviceStatus(Long moid, Properties userProps) {
		this.moid = moid;
		deviceCache = DeviceCacheHandler.getInstance().getDevice(moid);
		if (deviceCache == null || !deviceCache.isManaged() || !deviceCache.getActive()) {
			logger.log(Level.SEVERE, "Device with MOID {0} is not managed or not active or empty.", moid);
			return;
		}	
		this.isManualPoll = true;
		this.userProps = userProps;
		
		switch(deviceCache.getMonProtocol()) {
			case "ICMP":
				getPingResponse();
				break;
			case "TCP":
				getTCPResponse();
				break;
			case "SNMP":
				getSNMPResponse();
				break;
			default:
				break;
		}
	}
}
