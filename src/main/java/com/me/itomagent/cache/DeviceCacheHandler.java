/*
 * Loads the managed devices from a JSON array file on first use and serves them by MoID. The
 * lazily created single instance reads the file named by the system property, or conf/devices.json
 * if the property is unset, and keeps the devices in file order.
 */
package com.me.itomagent.cache;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The managed devices, read once from the JSON device file of the setting "minipoller.devices".
 */
public class DeviceCacheHandler {

	private static DeviceCacheHandler deviceCacheHandler = null;
	private final Map<Long, DeviceCache> devices = new LinkedHashMap<>();

	private DeviceCacheHandler() {
		Path deviceFile = Path.of(System.getProperty("minipoller.devices", "conf/devices.json"));
		try (Reader reader = Files.newBufferedReader(deviceFile)) {
			for (DeviceCache device : new Gson().fromJson(reader, DeviceCache[].class)) {
				// If two devices share a MoID, the later one replaces the earlier one but keeps
				// its place in iteration order.
				devices.put(device.getMoID(), device);
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read the device file " + deviceFile, e);
		}
	}

	public synchronized static DeviceCacheHandler getInstance() {
		if (deviceCacheHandler == null) {
			deviceCacheHandler = new DeviceCacheHandler();
		}
		return deviceCacheHandler;
	}

	public DeviceCache getDevice(Long moid) {
		return devices.get(moid);
	}

	public List<DeviceCache> getAllDevices() {
		// Returns a new list, so callers can reorder or trim it without changing the cache.
		return new ArrayList<>(devices.values());
	}
}
