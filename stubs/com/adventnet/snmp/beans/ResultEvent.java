package com.adventnet.snmp.beans;

/**
 * Stand-in for the maker's SNMP result event: the poller only declares one, snmpGet answers synchronously.
 */
public class ResultEvent {
}
