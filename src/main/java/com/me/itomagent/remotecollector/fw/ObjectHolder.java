/*
 * Static accessor that hands out the single shared ServerCommAPI instance.
 */
package com.me.itomagent.remotecollector.fw;

public class ObjectHolder {

	public static ServerCommAPI getServerCommAPI() {
		return ServerCommAPI.getInstance();
	}
}
