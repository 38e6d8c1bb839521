/*
 * Any IOException, the timeout included, gives result false and no responseTime.
 */
package com.manageengine.itom.statuspoll;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

/**
 * Stand-in for the maker's TCP poll: a connect to the device's port.
 */
public class TCPPollHandler {

	private static final int CONNECT_TIMEOUT_MS = 5000;

	public Properties checkSocket(String host, int port) {
		Properties props = new Properties();
		long start = System.currentTimeMillis();
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
			props.setProperty("result", "true");
			props.setProperty("responseTime", String.valueOf(Math.max(1, System.currentTimeMillis() - start)));
		} catch (IOException e) {
			props.setProperty("result", "false");
		}
		return props;
	}
}
