/*
 * Checks SpollDataCollector's manual poll and discovery-filter request, and SpollScheduleHandler's
 * add and remove, on four devices: ICMP router-1, two TCP devices on a loopback port that stays
 * open, and an unmanaged one. Every test reads the one TestAgent queue, so each must take every
 * message it causes, or a later test reads it instead.
 */
package com.me.itomagent.minipoller.poll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.me.itomagent.minipoller.TestAgent;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SpollDataCollectorTest {

	/**
	 * Kept open until close runs, so the TCP devices stay up for every test.
	 */
	private static ServerSocket open;
	private static TestAgent agent;

	@BeforeAll
	static void devices() throws Exception {
		open = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// %<d reuses the previous argument, so devices 2 and 3 share the open port.
		agent = new TestAgent("""
				[{"moid": 1, "name": "router-1", "category": "router", "snmp": true, "version": "v2", "managed": true, "active": true, "monProtocol": "ICMP", "pollUsingIPAddress": "true", "ipAddress": "127.0.0.1", "period": 60},
				{"moid": 2, "managed": true, "active": true, "monProtocol": "TCP", "pollUsingIPAddress": "true", "ipAddress": "127.0.0.1", "portNumber": %d, "period": 60},
				{"moid": 3, "name": "printer-3", "category": "printer", "snmp": true, "version": "v2", "managed": true, "active": true, "monProtocol": "TCP", "pollUsingIPAddress": "true", "ipAddress": "127.0.0.1", "portNumber": %<d, "period": 60},
				{"moid": 4, "managed": false, "active": true, "monProtocol": "ICMP", "pollUsingIPAddress": "true", "ipAddress": "127.0.0.1", "period": 60}]
				""".formatted(open.getLocalPort()));
	}

	@AfterAll
	static void close() throws Exception {
		open.close();
	}

	@Test
	void manualPollSendsTheResultWithTheCallersPropsAndNothingForAnUnknownDevice() throws Exception {
		Properties userProps = new Properties();
		userProps.setProperty("requestId", "42");
		// Moid 99 is in no entry and is expected to send nothing, so the first message read must
		// be device 2's.
		SpollDataCollector.getInstance().updateDeviceStatus(99L, userProps);
		SpollDataCollector.getInstance().updateDeviceStatus(2L, userProps);

		JsonObject message = agent.next(10);
		assertEquals("MANUALPOLL", message.get("source").getAsString());
		assertEquals("UPDATESTATUS", message.get("streamType").getAsString());
		assertEquals("2", message.getAsJsonObject("data").get("moid").getAsString());
		assertEquals("true", message.getAsJsonObject("data").get("result").getAsString());
		// The caller's props come back unchanged under "userProps".
		assertEquals("42", message.getAsJsonObject("userProps").get("requestId").getAsString());
	}

	@Test
	void upResultAsksTheDiscoveryFilterOfTheDevicesCategoryWhereOneIsKnown() throws Exception {
		// Only device 1's category, router, has a handler in DiscoveryFilterRegistry; printer has
		// none, so the queue holds two results and one DISCOVERYFILTER message, in that order.
		SpollDataCollector.getInstance().updateDeviceStatus(3L, new Properties());
		SpollDataCollector.getInstance().updateDeviceStatus(1L, new Properties());

		assertEquals("3", agent.next(10).getAsJsonObject("data").get("moid").getAsString());
		assertEquals("1", agent.next(10).getAsJsonObject("data").get("moid").getAsString());
		JsonObject discovery = agent.next(10);
		assertEquals("DISCOVERYFILTER", discovery.get("streamType").getAsString());
		assertEquals("router-1", discovery.getAsJsonObject("data").get("name").getAsString());
		assertEquals("router", discovery.getAsJsonObject("data").get("category").getAsString());
		// With pollUsingIPAddress "true", hostName is expected to be the ipAddress.
		assertEquals("127.0.0.1", discovery.getAsJsonObject("data").get("hostName").getAsString());
	}

	@Test
	void schedulerAddsEachKnownManagedDeviceOnceAndRemovesIt() {
		SpollScheduleHandler scheduler = SpollScheduleHandler.getInstance();
		// The list mixes a duplicate, an unmanaged device and an unknown id; only device 1 is
		// expected to be scheduled. Ids go in as strings here but come out as Long.
		scheduler.addDevicesToScheduler(List.of("1", "1", "4", "99"));
		assertTrue(scheduler.isDeviceInScheduler(1L));
		assertFalse(scheduler.isDeviceInScheduler(4L));
		assertFalse(scheduler.isDeviceInScheduler(99L));

		scheduler.removeDevicesFromScheduler(List.of(1L));
		assertFalse(scheduler.isDeviceInScheduler(1L));
		// A collector for an unknown moid must return without throwing.
		new SpollDataCollector(99L).run();
	}
}
