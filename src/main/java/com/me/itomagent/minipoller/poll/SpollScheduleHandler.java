/*
 * Keeps one repeating SpollDataCollector task per managed device on a shared pool named
 * "spoll_data_poll". taskMap maps each moid to its ScheduledFuture, so isDeviceInScheduler, add
 * and remove all work from that one map. Each task first runs 60 seconds after scheduling and then
 * every device period, given in seconds. PollDataHandler.getInstance() runs before scheduling so
 * the bulk queue that collectors write to exists first.
 */
package com.me.itomagent.minipoller.poll;

import com.me.itomagent.cache.DeviceCache;
import com.me.itomagent.cache.DeviceCacheHandler;
import com.me.itomagent.remotecollector.scheduler.ScheduleManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

public class SpollScheduleHandler {
	private static ScheduleManager pollScheduler;
	private static SpollScheduleHandler handler;
	
    /**
     * Static, so the moid-to-task map is shared by every caller.
     */
    private static Map<Long, ScheduledFuture<?> > taskMap = new ConcurrentHashMap<>();

	private SpollScheduleHandler() {
		initializeSchedulers();
	}

	public static SpollScheduleHandler getInstance() {
		if (handler == null) {
			synchronized (SpollScheduleHandler.class) {			    
				// The null check is repeated inside the class lock, so only one instance is
				// created when threads race.
				handler = (handler == null) ? new SpollScheduleHandler() : handler;
			}
		}
		return handler;
	}

	private void initializeSchedulers() {
		if(pollScheduler == null) {
			int core_pool = 6;
			try {
				// The pool size comes from the "spoll" system property; a non-numeric value keeps
				// the default of 6.
				core_pool = Integer.parseInt(System.getProperty("spoll", "6"));
			}catch(NumberFormatException e) {}
			pollScheduler = new ScheduleManager("spoll_data_poll", core_pool);
		}
	}

	/**
	 * Schedules every managed device from the cache. Unlike addDeviceToScheduler, it does not
	 * check taskMap first, and put keeps only the newest future for a moid.
	 */
	public void startScheduler() {
		List<DeviceCache> devices = DeviceCacheHandler.getInstance().getAllDevices();
    	try {
    		for (DeviceCache device : devices) {
    			if(!device.isManaged()){
    				continue;
    			}
    			SpollDataCollector collector = new SpollDataCollector(device.getMoID());
                PollDataHandler.getInstance();
    			// The period is in seconds; for example, 300 becomes a 300000 ms interval.
    			ScheduledFuture<?> future = pollScheduler.scheduleAtFixedRate(collector, 60 * 1000, device.getPeriod().intValue() * 1000);
    			taskMap.put(device.getMoID(), future);    			
    		}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}		
	}
	
	public void addDeviceToScheduler(Long moid) {
		DeviceCache device = DeviceCacheHandler.getInstance().getDevice(moid);
		// Missing, unmanaged or already-scheduled devices are ignored, so repeated calls for one
		// moid schedule it once.
		if(device == null || !device.isManaged() || isDeviceInScheduler(device.getMoID())){
			return;
		}
		SpollDataCollector collector = new SpollDataCollector(device.getMoID());
        PollDataHandler.getInstance();
		ScheduledFuture<?> future = pollScheduler.scheduleAtFixedRate(collector, 60*1000, device.getPeriod().intValue()*1000);
		taskMap.put(device.getMoID(), future);		
	}
	
	public void addDevicesToScheduler(List<String> moidList) {
		for(String moid : moidList) {
			addDeviceToScheduler(Long.valueOf(moid));
		}
	}

	public boolean isDeviceInScheduler(Long moid) {
		return taskMap.containsKey(moid);
	}

	public void removeDeviceFromScheduler(Long moid) {
		try {
			ScheduledFuture<?> task = taskMap.get(moid);
			if(task != null) {
				// cancel(true) may interrupt a poll in progress. Removing the key lets
				// addDeviceToScheduler schedule the device again later.
				task.cancel(true);
				taskMap.remove(moid);
			}
    	} catch (Exception e) {
    		throw new RuntimeException(e);
    	}	
	}

	public void removeDevicesFromScheduler(List<Long> moidList) {
		for(Long moid : moidList) {
			removeDeviceFromScheduler(moid);
		}
	}
}
