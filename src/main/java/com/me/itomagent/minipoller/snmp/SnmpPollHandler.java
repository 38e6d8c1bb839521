/*
 * Performs one SNMP GET of a single OID as soon as a handler is constructed, times the round trip
 * and passes a success or failure result to the collector. The constructor stores the device
 * settings and calls send, which builds a target on a shared session, configures it through
 * fillDetails (and setVersionThree for v3), issues the GET and turns the outcome into properties
 * with setProps before calling processPollResponse. Target resources are released in a finally
 * block whether or not the call fails.
 */
package com.me.itomagent.minipoller.snmp;

import com.adventnet.snmp.beans.ResultEvent;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.manageengine.itom.snmp.OpmSnmpRequestServer;
import com.manageengine.itom.snmp.SnmpAPIUtil;
import com.me.itomagent.cache.DeviceCache;
import com.me.itomagent.cache.DeviceCacheHandler;
import com.me.itomagent.minipoller.poll.SpollDataCollector;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SnmpPollHandler {
    
    private Properties deviceProps;
    private Properties userProps;
    private SpollDataCollector collector;
    long requestStartTime=0;
    long responseTime = 0;
    
    ResultEvent evt = null;
     long moid;
    /**
     * The only OID requested; its value is never read, only whether a non-empty result came back.
     */
    private static final SnmpOID[] OIDS_LIST = new SnmpOID[]{
        new SnmpOID(".1.3.6.1.2.1.1.2.0")};
    
    private static Logger logger =Logger.getLogger(SnmpPollHandler.class.getName());
   
    /**
     * The poll runs synchronously inside construction, so new returns only after the GET finishes
     * and the collector has been called, and any failure surfaces from new as a RuntimeException.
     */
    public SnmpPollHandler(Properties deviceProps,long moid,Properties userProps,SpollDataCollector collector) {
        this.deviceProps = deviceProps;
        this.collector = collector;
        this.moid = moid;
        this.userProps = userProps;
        send(OIDS_LIST);
    }    
    
     private void send(SnmpOID[] oidsList) {
        SnmpTarget snmpTarget = null;
        try{
        SnmpSession newSession = SnmpAPIUtil.getInstance().getSnmpSession("DefaultSession");
        snmpTarget = new SnmpTarget(newSession, new MibOperations());
        fillDetails(snmpTarget);
        snmpTarget.setSnmpOIDList(oidsList);
        requestStartTime = System.currentTimeMillis();
        String result = snmpTarget.snmpGet();
        // Wall-clock milliseconds for the whole snmpGet call, including any timeouts and retries
        // it makes.
        responseTime=System.currentTimeMillis() - requestStartTime;
        
        Properties respProp = new Properties();
        // A literal "null" or "NULL" string or an empty one counts as failure just like a real
        // null, and the target's error string becomes the message.
        if (result == null || result.equals("null") || result.equals("NULL") ||  result.isEmpty()) {
            String errMsg = snmpTarget.getErrorString();
            respProp=setProps(errMsg,responseTime);
            logger.log(Level.SEVERE, "SNMPSpollDataCollector:send:: reqID is -1  for the device :: {0}", deviceProps.get("targetHost"));
        }else{
            respProp=setProps(null,responseTime);
        }

        // parseBoolean gives false when isManualPoll is absent, so a missing flag means a
        // scheduled poll.
        collector.processPollResponse(respProp, moid, Boolean.parseBoolean((String) deviceProps.get("isManualPoll"))
                ,userProps);
        
        }catch(Exception x){
            throw new RuntimeException(x);
        }finally{
            if(snmpTarget != null){
                snmpTarget.releaseResources();
            }
        }
    }
   
     /**
      * Casts require targetHost, community and version as String and timeout, retries and port as
      * Integer; a missing version throws NullPointerException, which send wraps in
      * RuntimeException.
      */
     private void fillDetails(SnmpTarget snmpTarget) {
        snmpTarget.setTargetHost((String) deviceProps.get("targetHost"));
        snmpTarget.setTimeout((Integer) deviceProps.get("timeout"));
        snmpTarget.setRetries((Integer) deviceProps.get("retries"));
        snmpTarget.setTargetPort((Integer) deviceProps.get("port"));
        snmpTarget.setCommunity((String) deviceProps.get("community"));
        snmpTarget.setSendTimeoutEvents(true);
        if(((String)deviceProps.get("version")).equalsIgnoreCase("v3") ){
                setVersionThree(snmpTarget);
        }else if(((String)deviceProps.get("version")).equalsIgnoreCase("v2")){
            // "v2" maps to 1 and anything else, such as "v1", to 0, following SNMP's on-wire
            // numbering where v1 is 0, v2c is 1 and v3 is 3.
            snmpTarget.setSnmpVersion(1);
        }else{
            snmpTarget.setSnmpVersion(0);
        }
        
    }
    /**
     * Exceptions here are printed and swallowed, so the GET still goes ahead with whatever
     * settings were applied before the error.
     */
    public void setVersionThree(SnmpTarget snmpTarget){
        try{
        snmpTarget.setSnmpVersion(3);
        
        snmpTarget.setPrincipal((String) deviceProps.get("userName"));
        String contextName = (String) deviceProps.get("contextName");
        snmpTarget.setContextName(contextName == null ? "" : contextName);

        String contextEngineID = (String) deviceProps.get("contextEngineID");
        // An absent or empty context engine ID leaves the target's own default in place.
        if (contextEngineID != null && !contextEngineID.equals("")) {
            snmpTarget.setContextID(contextEngineID);
        }
        snmpTarget.setV3DatabaseFlag(false);              
        
        // No engine entry for this target yet: load the v3 tables from the cached device fields
        if(snmpTarget.getSnmpEngineTable().getEntry(snmpTarget.getTargetHost(),snmpTarget.getTargetPort())== null){
    
            DeviceCache devicecache = DeviceCacheHandler.getInstance().getDevice(moid);

            if(devicecache != null){           
                // Reflection copies every declared field of DeviceCache, private ones included,
                // into properties keyed by field name; Properties rejects null values, so a null
                // field throws, is printed, and that key is left out.
                Field[] fields = DeviceCache.class.getDeclaredFields();
                Properties cacheProps = new Properties();
                for(Field field : fields)
                {

                    field.setAccessible(true);
                    try {

                        cacheProps.put(field.getName(), field.get(devicecache));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                OpmSnmpRequestServer.getInstance().loadV3tables(cacheProps);
            }
        }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
     /**
      * Success yields result "true" plus responseTime; failure yields result "false" plus
      * snmpErrorMsg and no responseTime.
      */
     private Properties setProps(String errorMsg,long responseTime){
        Properties respProp = new Properties();
         if (errorMsg != null) {
            respProp.setProperty("result", "false");
            respProp.setProperty("snmpErrorMsg", errorMsg);
             String[] args = new String[]{(String) deviceProps.get("targetHost"), errorMsg};
            logger.log(Level.SEVERE, "SNMPSpollDataCollector:Could not get proper response from {0} = {1}", args);
            
        } else {
            respProp.setProperty("result", "true");
            // A reply measured as 0 ms is reported as 1 so success always carries a positive time,
            // e.g. 0 becomes "1" while 37 stays "37".
            responseTime = responseTime == 0 ? 1 : responseTime;
            respProp.setProperty("responseTime",responseTime + "");
            String[] args = new String[]{(String) deviceProps.get("targetHost"), responseTime + ""};
            logger.log(Level.INFO, "SNMPSpollDataCollector:Response got from {0}. Response time : {1}", args);
           }
        return respProp;
     }
}
