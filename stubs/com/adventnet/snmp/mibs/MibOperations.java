package com.adventnet.snmp.mibs;

/**
 * Stand-in for the maker's MIB operations: the poller asks for numeric OIDs only, so no MIB is loaded.
 */
public class MibOperations {
}
