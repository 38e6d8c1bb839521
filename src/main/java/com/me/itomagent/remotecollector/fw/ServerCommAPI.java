/*
 * Posts messages to a central server as JSON over HTTP through one lazily created shared instance.
 * Each sendData call puts the delivery fields and the payload into an ordered map. It serializes
 * the map with Gson without HTML escaping and posts it synchronously to the URL read from the
 * system property. Any status other than 200 is treated as a failure.
 */
package com.me.itomagent.remotecollector.fw;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The agent's link to its central server: each message, with all its arguments, is posted as JSON
 * to the URL of the setting "minipoller.server.url".
 */
public class ServerCommAPI {

	private static ServerCommAPI serverCommAPI = null;
	private final HttpClient client = HttpClient.newHttpClient();
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	private ServerCommAPI() {
	}

	public synchronized static ServerCommAPI getInstance() {
		if (serverCommAPI == null) {
			serverCommAPI = new ServerCommAPI();
		}
		return serverCommAPI;
	}

	public void sendData(Object data, int priority, int persist, String dataType, String streamType, String source) throws IOException, InterruptedException {
		// Same as the full form, with no user properties.
		sendData(data, priority, persist, dataType, streamType, source, null);
	}

	public void sendData(Object data, int priority, int persist, String dataType, String streamType, String source, Properties userProps) throws IOException, InterruptedException {
		Map<String, Object> message = new LinkedHashMap<>();
		message.put("priority", priority);
		message.put("persist", persist);
		message.put("dataType", dataType);
		message.put("streamType", streamType);
		message.put("source", source);
		message.put("userProps", userProps);
		message.put("data", data);
		// The URL is read on every send, so changing the property redirects later messages without
		// a restart.
		String url = System.getProperty("minipoller.server.url", "http://localhost:8060/minipoller");
		HttpRequest request = HttpRequest.newBuilder(URI.create(url))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(gson.toJson(message))).build();
		// Blocks until the whole response body arrives; an interrupt surfaces as
		// InterruptedException.
		HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
		// Any other status, including other 2xx codes, is thrown as an IOException naming the URL,
		// the status and the stream type.
		if (response.statusCode() != 200) {
			throw new IOException("Central server at " + url + " answered " + response.statusCode() + " to " + streamType);
		}
	}
}
