package com.manageengine.itom.statuspoll;

import java.util.regex.Pattern;

/**
 * Stand-in for the maker's ping patterns: they match ping's output once its white space is removed.
 */
public class PingPatternsHandler {

	public static boolean useDLLv4Global = false;
	private static PingPatternsHandler pingPatternsHandler = null;

	public int retries = 3;
	public String unix_matcher = "min/avg/max";
	public Pattern unix_PacketLossPattern = Pattern.compile("(\\d+)(\\.\\d+)?%packetloss");
	public Pattern windows_ResponseTimePattern = Pattern.compile("Average=(\\d+)ms");
	public Pattern windows_PacketLossPattern = Pattern.compile("\\((\\d+)%loss\\)");

	public synchronized static PingPatternsHandler getInstance() {
		if (pingPatternsHandler == null) {
			pingPatternsHandler = new PingPatternsHandler();
		}
		return pingPatternsHandler;
	}
}
