/*
 * Handles the sync command. Inside the lock from LockProvider, each request in the payload
 * supplies fromDate and toDate strings, which are parsed, truncated to midnight and handed to the
 * long sweeper for that range. A null or empty payload does nothing, and any exception that
 * reaches this method is logged rather than thrown.
 */
package com.brirevan.cougar.asca.service.impl;

import com.brirevan.cougar.asca.misc.LockProvider;
import com.brirevan.cougar.asca.service.CommandExecutor;
import com.brirevan.cougar.asca.task.LongSweeperTask;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 
 * Handle sync commands.
 *
 */
@Service("syncCommandExecutor")
public class SyncCommandExecutor implements CommandExecutor {

	@Autowired
	private LockProvider lockProvider;

	@Autowired
	private LongSweeperTask longSweeperTask;

	private Logger logger = LoggerFactory.getLogger(getClass());

	private static final String SYNC = "sync";

	/**
	 * @see com.brirevan.cougar.asca.service.CommandExecutor#execute(java.util.List)
	 */
	@Override
	public void execute(final List<Map<String, Object>> payLoad) {
		if (CollectionUtils.isNotEmpty(payLoad)) {
			logger.info("Running 'sync' command executor");
			try {
				lockProvider.doInLock(new LockProvider.LockCallback() {
					// Run the task in lock
					@Override
					public void doInLock() {
						for (Map<String, Object> request : payLoad) {
							// String.valueOf turns a missing key into the text "null", which
							// DateTime.parse rejects, so every request needs both dates. Example:
							// "2020-05-10T14:30" becomes 00:00 on the 10th.
							DateTime toDateParam = DateTime.parse(String.valueOf(request.get("toDate"))).withMillisOfDay(0);
							DateTime fromDateParam = DateTime.parse(String.valueOf(request.get("fromDate"))).withMillisOfDay(0);
							longSweeperTask.processSwipesForDateRange(fromDateParam, toDateParam, true);
						}
					}
				});
			} catch (Exception e) {
				logger.error(e.toString(), e);
			}
		}
	}

	/**
	 * @see com.brirevan.cougar.asca.service.CommandExecutor#getSupportedCommand()
	 */
	@Override
	public String getSupportedCommand() {
		return SYNC;
	}

}
