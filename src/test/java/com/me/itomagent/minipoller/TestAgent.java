package com.me.itomagent.minipoller;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.me.itomagent.centralserver.CentralServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A test's agent settings: its device file, the cache key "test-key", and the central-server stand-in on a
 * free loopback port, whose messages the test takes in the order they came.
 */
public class TestAgent {

	private final BlockingQueue<JsonObject> messages = new LinkedBlockingQueue<>();

	public TestAgent(String devicesJson) throws IOException {
		// Port 0 lets the system choose a free port. Each posted body must be a JSON object, or
		// parsing throws in the server's handler and nothing is queued.
		int port = CentralServer.start(0, message -> messages.add(JsonParser.parseString(message).getAsJsonObject())).getAddress().getPort();
		// These are JVM-wide properties, so the last TestAgent built sets the url, device file and
		// key for every poll after it.
		System.setProperty("minipoller.server.url", "http://localhost:" + port + "/minipoller");
		Path deviceFile = Files.createTempFile("devices", ".json");
		Files.writeString(deviceFile, devicesJson);
		System.setProperty("minipoller.devices", deviceFile.toString());
		System.setProperty("minipoller.cache.key", "test-key");
	}

	/** The next message, or null when none comes within the seconds given. */
	public JsonObject next(long seconds) throws InterruptedException {
		// Callers dereference the result at once, so a message that never arrives fails as a
		// NullPointerException.
		return messages.poll(seconds, TimeUnit.SECONDS);
	}
}
