/*
 * Starts a net-snmp snmpd on a free UDP loopback port with src/test/resources/snmpd.conf and
 * manually polls five SNMP devices: v1 and v2c with PUBLIC, v2c with a different encrypted
 * community that must fail fast, a v3 user with SHA and AES, and a router for the discovery check.
 * manualPoll takes exactly one message from the shared TestAgent queue and checks its moid, so a
 * poll that also causes a discovery message leaves it for the next read.
 */
package com.me.itomagent.minipoller.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.manageengine.itom.snmp.SnmpAPIUtil;
import com.me.itomagent.minipoller.TestAgent;
import com.me.itomagent.minipoller.poll.SpollDataCollector;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SnmpPollHandlerTest {

	/**
	 * An entry without its closing value: formatted appends the port after "snmpport": . Timeout 1
	 * and snmpRetries 0 keep an unanswered poll near one second, under the 2000 ms bound checked
	 * for device 3.
	 */
	private static final String DEVICE = "\"managed\": true, \"active\": true, \"monProtocol\": \"SNMP\", \"pollUsingIPAddress\": \"true\", \"ipAddress\": \"127.0.0.1\", \"period\": 60, \"timeout\": 1, \"snmpRetries\": 0, \"snmpport\": ";
	/**
	 * Encrypted in the openssl layout NFGSecurity reads and decrypted with the "test-key" cache
	 * key that TestAgent sets.
	 */
	private static final String PUBLIC = "U2FsdGVkX18Y4pvKh3ijmhc6STPLbtsW3STH2grImz0=";
	private static int port;
	private static Process snmpd;
	private static TestAgent agent;

	@BeforeAll
	static void startSnmpd() throws Exception {
		// Binding port 0 and closing picks a free UDP port to hand to snmpd.
		try (DatagramSocket free = new DatagramSocket(0)) {
			port = free.getLocalPort();
		}
		// -f keeps snmpd in the foreground so destroy stops it, -C skips the default config files
		// in favour of -c, and -Lo logs to the stream read below.
		ProcessBuilder builder = new ProcessBuilder("/usr/sbin/snmpd", "-f", "-C", "-c", "src/test/resources/snmpd.conf", "-Lo", "udp:127.0.0.1:" + port)
				.redirectErrorStream(true);
		// An empty MIBS loads no MIB modules, and a fresh persistent directory keeps snmpd's saved
		// state out of system directories.
		builder.environment().put("MIBS", "");
		builder.environment().put("SNMP_PERSISTENT_DIR", Files.createTempDirectory("snmpd").toString());
		snmpd = builder.start();
		BufferedReader log = new BufferedReader(new InputStreamReader(snmpd.getInputStream()));
		String line;
		// Reading up to the version banner holds the tests until snmpd is running; if it exits
		// first, line is null and the next assert fails.
		while ((line = log.readLine()) != null && !line.startsWith("NET-SNMP version")) {
		}
		assertNotNull(line, "snmpd did not start");
		// %1$s is DEVICE, %2$s is PUBLIC and %3$d is the port.
		agent = new TestAgent(("""
				[{"moid": 1, "version": "v1", "community": "%2$s", %1$s%3$d},
				{"moid": 2, "version": "v2", "community": "%2$s", %1$s%3$d},
				{"moid": 3, "version": "v2", "community": "U2FsdGVkX18ZUOfeYQVN8WhN8tAx9YbLPEzdvyrwzww=", %1$s%3$d},
				{"moid": 4, "version": "v3", "userName": "pollerv3", "securityLevel": 3, "authProtocol": "SHA", "authPwd": "U2FsdGVkX1+hiJN5nycpbnyroaJqJbRd0qa7sCHVSfI=",
				"privProtocol": "AES", "privPwd": "U2FsdGVkX19m3qDm3fJdISaExauBg8jJVJjdxvZviw4=", %1$s%3$d},
				{"moid": 5, "name": "router-5", "category": "router", "snmp": true, "version": "v2", "community": "%2$s", %1$s%3$d}]
				""").formatted(DEVICE, PUBLIC, port));
	}

	@AfterAll
	static void stopSnmpd() {
		snmpd.destroy();
	}

	private static JsonObject manualPoll(long moid) throws Exception {
		SpollDataCollector.getInstance().updateDeviceStatus(moid, new Properties());
		// A missing message gives null here and fails the test with an exception.
		JsonObject result = agent.next(5).getAsJsonObject("data");
		assertEquals(String.valueOf(moid), result.get("moid").getAsString());
		return result;
	}

	@Test
	void v1AndV2cDevicesAreUpWithTheirCommunityAndDownWithAWrongOne() throws Exception {
		assertEquals("true", manualPoll(1).get("result").getAsString());
		JsonObject v2 = manualPoll(2);
		assertEquals("true", v2.get("result").getAsString());
		assertNotNull(v2.get("responseTime"));

		long start = System.currentTimeMillis();
		JsonObject wrongCommunity = manualPoll(3);
		assertTrue(System.currentTimeMillis() - start < 2000);
		assertEquals("false", wrongCommunity.get("result").getAsString());
		assertNotNull(wrongCommunity.get("snmpErrorMsg"));
	}

	@Test
	void v3DeviceIsUpAndItsEngineIsKnownForTheNextPoll() throws Exception {
		assertEquals("true", manualPoll(4).get("result").getAsString());
		assertNotNull(SnmpAPIUtil.getInstance().getSnmpSession("DefaultSession").getEngineTable().getEntry("127.0.0.1", port));
		assertEquals("true", manualPoll(4).get("result").getAsString());
	}

	@Test
	void scheduledPollThatIsUpAsksTheDiscoveryFilterForThatDevice() throws Exception {
		manualPoll(1);
		// Runs a scheduled poll directly. The next queued message must be the discovery request,
		// so no result message is expected from this poll first.
		new SpollDataCollector(5L).run();
		JsonObject discovery = agent.next(5);
		assertEquals("DISCOVERYFILTER", discovery.get("streamType").getAsString());
		assertEquals("router-5", discovery.getAsJsonObject("data").get("name").getAsString());
	}
}
