package com.manageengine.itom.statuspoll;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the maker's ping handler: runs the system's ping. The maker's Windows DLL is not loaded here.
 */
public class OpManagerPingHandler {

	public static boolean isAvailMonDllLoaded = false;

	public static Properties getExecPingProps(String host, int retries, boolean isIPv6, boolean isDll, Properties props, boolean withOutput)
			throws IOException, InterruptedException {
		Process ping = new ProcessBuilder("ping", isIPv6 ? "-6" : "-4", "-c", String.valueOf(retries), "-W", "1", host)
				.redirectErrorStream(true).start();
		try (InputStream in = ping.getInputStream()) {
			String output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (withOutput) {
				props.setProperty("output", output);
			}
		}
		props.setProperty("result", String.valueOf(ping.waitFor() == 0));
		return props;
	}
}
