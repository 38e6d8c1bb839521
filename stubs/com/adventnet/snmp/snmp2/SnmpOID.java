package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.OID;

/**
 * Stand-in for the maker's SNMP OID, handed on to SNMP4J's OID.
 */
public class SnmpOID extends OID {

	public SnmpOID(String oid) {
		super(oid);
	}
}
