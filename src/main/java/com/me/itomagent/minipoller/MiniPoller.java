/*
 * Entry point that starts the poll scheduler of the shared SpollScheduleHandler.
 */
package com.me.itomagent.minipoller;

import com.me.itomagent.minipoller.poll.SpollScheduleHandler;

public class MiniPoller {

	public static void main(String[] args) {
		SpollScheduleHandler.getInstance().startScheduler();
	}
}
