/*
 * Runs MiniPoller.main end to end against TestAgent's local HTTP receiver, with five devices:
 * ICMP, a TCP port that accepts, a TCP port that refuses, an inactive one and an unmanaged one. It
 * checks that the refusing device is sent alone as DEVICE_DOWNPOLL, that the two up devices come
 * together in a later DEVICE_BULKPOLL after one failed send, and which devices are scheduled.
 */
package com.me.itomagent.minipoller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.me.itomagent.minipoller.poll.SpollScheduleHandler;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MiniPollerTest {

	@Test
	void pollsEachManagedDeviceAndReportsDownAtOnceAndUpInBulk() throws Exception {
		int closedPort;
		// Binding port 0 and closing at once yields a port that was just free, so connecting to it
		// is expected to be refused (device 3, and the failing server URL).
		try (ServerSocket closed = new ServerSocket(0)) {
			closedPort = closed.getLocalPort();
		}
		// Left open for the whole test; the loopback listener's backlog completes TCP connects for
		// device 2 without accept ever being called.
		try (ServerSocket open = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			TestAgent agent = new TestAgent("""
					[{"moid": 1, "managed": true, "active": true, "monProtocol": "ICMP", "pollUsingIPAddress": "true", "ipAddress": "127.0.0.1", "period": 600},
					{"moid": 2, "managed": true, "active": true, "monProtocol": "TCP", "pollUsingIPAddress": "true", "ipAddress": "127.0.0.1", "portNumber": %d, "period": 600},
					{"moid": 3, "managed": true, "active": true, "monProtocol": "TCP", "pollUsingIPAddress": "true", "ipAddress": "127.0.0.1", "portNumber": %d, "period": 600},
					{"moid": 4, "managed": true, "active": false, "monProtocol": "ICMP", "pollUsingIPAddress": "true", "ipAddress": "127.0.0.1", "period": 600},
					{"moid": 5, "managed": false, "active": true, "monProtocol": "ICMP", "pollUsingIPAddress": "true", "ipAddress": "127.0.0.1", "period": 600}]
					""".formatted(open.getLocalPort(), closedPort));
			MiniPoller.main(new String[0]);
			assertFalse(SpollScheduleHandler.getInstance().isDeviceInScheduler(5L));

			// next returns null after 75 s, and down.get then throws, failing the test.
			JsonObject down = agent.next(75);
			assertEquals("DEVICE_DOWNPOLL", down.get("streamType").getAsString());
			assertEquals("3", down.getAsJsonObject("data").get("moid").getAsString());
			assertEquals("false", down.getAsJsonObject("data").get("result").getAsString());

			// the central server is down for the first bulk: its results come with the next one
			String serverUrl = System.getProperty("minipoller.server.url");
			System.setProperty("minipoller.server.url", "http://localhost:" + closedPort + "/minipoller");
			Thread.sleep(45_000);
			// Restored after the sleep so the next bulk reaches the receiver.
			System.setProperty("minipoller.server.url", serverUrl);

			JsonObject bulk = agent.next(40);
			assertEquals("DEVICE_BULKPOLL", bulk.get("streamType").getAsString());
			Map<String, JsonObject> results = new HashMap<>();
			for (JsonElement item : bulk.getAsJsonArray("data")) {
				results.put(item.getAsJsonObject().get("moid").getAsString(), item.getAsJsonObject());
			}
			// Device 3 went down, 4 is inactive and 5 unmanaged, so only 1 and 2 are expected.
			assertEquals(Set.of("1", "2"), results.keySet());
			assertEquals("true", results.get("1").get("result").getAsString());
			assertEquals("0", results.get("1").get("packetLoss").getAsString());
			assertTrue(Integer.parseInt(results.get("1").get("responseTime").getAsString()) > 0);
			assertEquals("true", results.get("2").get("result").getAsString());
			assertFalse(SpollScheduleHandler.getInstance().isDeviceInScheduler(4L));
			assertTrue(SpollScheduleHandler.getInstance().isDeviceInScheduler(1L));
		}
	}
}
