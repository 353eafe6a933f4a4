package com.brirevan.cougar.asca.task;

import com.brirevan.cougar.asca.core.Constants;
import com.brirevan.cougar.asca.loader.SwipeLoader;
import com.brirevan.cougar.asca.misc.LockProvider;
import com.brirevan.cougar.asca.model.Configuration;
import com.brirevan.cougar.asca.service.AscaManager;

import java.util.concurrent.ScheduledFuture;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;

/**
 * This task will run long sweeps every night to ensure the no other missed processes are getting into the system.
 *
 */
@Service("longSweeperTask")
public class LongSweeperTask implements Runnable {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private TaskScheduler taskScheduler;

	@Autowired
	private AscaManager ascaManager;

	@Autowired
	private SwipeLoader loader;

	@Autowired
	private SwipeCollectorTask collector;

	@Autowired
	private LockProvider lockProvider;

	private ScheduledFuture<?> future;

	@PostConstruct
	public void postConstruct() {
		Configuration config = ascaManager.getConfiguration();
		// Zero means unset. The defaults are a sweep time 30 minutes from now (as millis of day)
		// and a 14-day window, saved so later starts reuse them.
		if (config.getBackSweepScheduleTime() == 0) {
			config.setBackSweepScheduleTime(DateTime.now().plusMinutes(Constants.LongSweeper.DEFAULT_SCHEDULE_MINUTES).getMillisOfDay());
		}
		if (config.getBackSweepDays() == 0) {
			config.setBackSweepDays(Constants.LongSweeper.DEFAULT_BACK_SWEEP_DAYS);
		}
		ascaManager.save(config);
		scheduleTask();
	}

	private void scheduleTask() {
		Configuration config = ascaManager.getConfiguration();
		// Today at the configured time of day, moved to tomorrow if that time has passed.
		DateTime scheduledTime = DateTime.now().withMillisOfDay(config.getBackSweepScheduleTime());
		if (scheduledTime.isBefore(DateTime.now())) {
			scheduledTime = scheduledTime.plusDays(1);
		}
		logger.info("Scheduling long sweeper with start: {}, interval: {} seconds.", scheduledTime, Constants.LongSweeper.PERIOD);
		// Repeats every 24 hours (86,400,000 ms).
		future = taskScheduler.scheduleAtFixedRate(this, scheduledTime.toDate(), Constants.LongSweeper.PERIOD * 1000);
	}

	public void run() {

		if (!ascaManager.isConfigured()) {
			logger.info("Skipping taks since repository is not yet configured!!!");
			return;
		}

		logger.info("Running long sweeper");
		try {
			lockProvider.doInLock(new LockProvider.LockCallback() {
				public void doInLock() {
					Configuration config = ascaManager.getConfiguration();
					int backSweepDays = config.getBackSweepDays();
					DateTime toDateParam = DateTime.now().withMillisOfDay(0);
					// Covers backSweepDays whole days before today through today. For example, 14
					// sweeps from today minus 14 days up to today.
					DateTime fromDateParam = toDateParam.withMillisOfDay(0).minusDays(backSweepDays);
					processSwipesForDateRange(fromDateParam, toDateParam, false);
				}
			});
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}

	}

	/**
	 * Cancels without interrupting a sweep in progress, then schedules again from the current
	 * configured time.
	 */
	public void rescheduleTask() {
		future.cancel(false);
		scheduleTask();
	}

	/**
	 * Walks days backwards from toDateParam down to fromDateParam inclusive. till is one day
	 * before fromDateParam so that day itself is processed.
	 */
	public synchronized void processSwipesForDateRange(DateTime fromDateParam, DateTime toDateParam,
			boolean isCommandFetcherSync) {
		DateTime from = toDateParam;
		DateTime till = fromDateParam.minusDays(1);

		DateTime datetime = from;
		while (datetime.isAfter(till)) {

			DateTime end;
			// For today the window ends five minutes before now; for other days it spans a full
			// day.
			if (datetime.equals(DateTime.now().withMillisOfDay(0))) {
				end = DateTime.now().minusMinutes(5);
			} else {
				end = datetime.plusDays(1);
			}

			logger.debug("Processing swipes from {} to {}", datetime, end);
			try {
				int actual = loader.getActualSwipeCount(datetime, end);
				// IGNORE_SWIPES means the loader cannot count swipes for that day.
				if (actual == Constants.IGNORE_SWIPES) {
					logger.info("Ignoring long swipe since it is not supported by the loader for {}. ", datetime);
					datetime = datetime.minusDays(1).withMillisOfDay(0);
					continue;
				}
				long readCount = 0;
				// With isCommandFetcherSync, readCount stays 0, so any day with at least one
				// actual swipe is reloaded.
				if (!isCommandFetcherSync) {
					readCount = ascaManager.getReadSwipeCount(datetime, end);
				}
				logger.debug("Swipe counts actual: {}, read: {} for {}", actual, readCount, datetime);
				// Position 0 makes the collector remove the day's stored swipes before reloading
				// it.
				if (actual > readCount) {
					collector.load(datetime, 0l, true);
				}
			} catch (Exception e) {
				// A failure on one day is logged, and the loop still moves to the previous day.
				logger.warn("Error while processing: " + datetime, e);
			}
			datetime = datetime.minusDays(1).withMillisOfDay(0);
		}
	}
}
