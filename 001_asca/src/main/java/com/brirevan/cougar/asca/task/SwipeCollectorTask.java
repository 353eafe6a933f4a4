package com.brirevan.cougar.asca.task;

import com.brirevan.cougar.asca.core.Constants;
import com.brirevan.cougar.asca.exception.loader.LoaderNotFoundException;
import com.brirevan.cougar.asca.exception.loader.SwipeFolderNotFoundException;
import com.brirevan.cougar.asca.loader.Context;
import com.brirevan.cougar.asca.loader.Result;
import com.brirevan.cougar.asca.loader.SwipeLoader;
import com.brirevan.cougar.asca.misc.LockProvider;
import com.brirevan.cougar.asca.model.Configuration;
import com.brirevan.cougar.asca.model.CursorInfo;
import com.brirevan.cougar.asca.service.AscaManager;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.BooleanUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Collects swipes from the customer system and uploades them in asca.
 *
 */
@Service
public class SwipeCollectorTask {

    private Logger log = LoggerFactory.getLogger(SwipeCollectorTask.class);

    /**
     * SYNC_FREQUENCY of 1 checks the swipe threshold on every run. SYNC_TIMEOUT of 12 runs at 30 s
     * each forces a sync about every 6 minutes if anything is pending.
     */
    private static final int SYNC_FREQUENCY = 1;
    private static final int MIN_SWIPES_TO_SYNC = 10;
    private static final int SYNC_TIMEOUT = 12;

    /**
     * These counters are static, so they are shared by all loads. They are reset only after a
     * successful sync.
     */
    private static int runCount = 0;
    private static int swipesSinceLastSync = 0;

    @Autowired
    private AscaManager ascaManager;

    @Autowired(required = false)
    private SwipeLoader loader;

    @Autowired
    private LockProvider lockProvider;

    @PostConstruct
    public void postConstruct() {
        Configuration config = ascaManager.getConfiguration();
        CursorInfo cursor = ascaManager.getCursorInfo();
        DateTime runDate = new DateTime(cursor.getRunDate()).withMillisOfDay(0);
        // If the runDate is before today...
        if (runDate.isBefore(DateTime.now().withMillisOfDay(0))) {
            // A value of 0 is treated as 14 days, the same default LongSweeperTask saves.
            int backSweepDays = config.getBackSweepDays() == 0 ? Constants.LongSweeper.DEFAULT_BACK_SWEEP_DAYS : config.getBackSweepDays();
            // If hte rundate is before X-days
            if (runDate.isBefore(DateTime.now().minusDays(backSweepDays))) {
                // A cursor older than the window restarts from today minus the window. Otherwise
                // the cursor moves back by the window. For example, with 14 days, a run date 3
                // days ago becomes 17 days ago.
                runDate = new DateTime();
                runDate = ascaManager.blankTimePart(runDate);
            }
            runDate = runDate.minusDays(backSweepDays);
            cursor.setRunDate(runDate.toDate());
            ascaManager.save(cursor);
        }
    }

    /**
     * Runs 30 seconds after the previous run completes.
     */
    @Scheduled(fixedDelay = 30 * 1000)
    public void run() {
        log.trace("Running SwipeCollectorTask");
        final CursorInfo cursor = ascaManager.getCursorInfo();
        try {
            lockProvider.doInLock(new LockProvider.LockCallback() {
                public void doInLock() {
                    // The cursor is read before taking the lock. Its date is truncated to
                    // midnight.
                    DateTime date = new DateTime(cursor.getRunDate()).withTime(0, 0, 0, 0);
                    Long position = cursor.getPosition();
                    load(date, position);
                }
            });
        } catch (Exception e) {
            log.error(e.toString(), e);
        }
    }

    private void load(DateTime date, Long position) {
        // A null cursor position throws NullPointerException on unboxing here.
        load(date, position.longValue(), false);
    }

    public void load(DateTime dt, long position, boolean backSweep) {

        log.debug("Running swipe collector for [{}] with position [{}].", dt, position);

        if (loader == null) {
            log.debug("Skipping task since loader is not present!");
            return;
        }

        Configuration config = ascaManager.getConfiguration();
        if (!ascaManager.isConfigured()) {
            log.debug("Skipping task since system is not yet configured!");
            return;
        }

        CursorInfo cursor = ascaManager.getCursorInfo();
        if (!BooleanUtils.toBooleanDefaultIfNull(cursor.getRunScheduler(), false)) {
            log.trace("Skipping task since scheduler is disabled.");
            return;
        }

        try {
            DateTime today = DateTime.now().withTime(0, 0, 0, 0);
            // Position 0 means the day is loaded from its start. Stored swipes in [dt, dt + 1 day)
            // are removed first, so a reload does not keep earlier copies.
            if (position == 0) {
                ascaManager.removeSwipes(dt, dt.plusDays(1));
            }
            load(config, dt, position, backSweep);
            runCount++;
            // Only forward loads of a past day advance the cursor, and only while dt is still the
            // cursor's date. The next day starts at position 0. Today is never advanced past.
            if (!backSweep && dt.isBefore(today)) {
                DateTime cdt = new DateTime(cursor.getRunDate());
                if (dt.equals(cdt)) {
                    cursor.setPosition(0l);
                    dt = dt.plusDays(1);
                    cursor.setRunDate(dt.toDate());
                    ascaManager.save(cursor);
                }
            }

            log.debug("Checking upload condition");
            // Syncs when more than 10 swipes are pending, or on every 12th run if at least one
            // swipe is pending.
            if ((runCount % SYNC_FREQUENCY == 0 && swipesSinceLastSync > MIN_SWIPES_TO_SYNC)
                    || (runCount % SYNC_TIMEOUT == 0 && swipesSinceLastSync > 0)) {
                log.debug("Synching swipes");
                try {
                    ascaManager.sync();
                    cursor.setSyncError(null);
                    cursor.setLastSyncCount(swipesSinceLastSync);
                    swipesSinceLastSync = 0;
                    runCount = 0;
                } catch (Exception e) {
                    log.error(e.toString(), e);
                    // A failed sync still records the sync date along with the error text.
                    // runCount is not reset after a failure.
                    cursor.setSyncError("System error (contact support).");
                }
                cursor.setLastSyncDate(DateTime.now().toDate());
                ascaManager.save(cursor);

            }

        } catch (LoaderNotFoundException e) {
            log.error("Unable to find a loader...", e);
        } catch (SwipeFolderNotFoundException e) {
            log.error("Swipe folder not found: " + e.getMessage(), e);
        } catch (Exception e) {
            log.error("Error while processing for date: " + dt.toDate(), e);
        }
    }

    protected Result load(Configuration config, DateTime dt, long position, boolean backSweep) throws IOException {

        DateTime start = DateTime.now();

        Context context = new Context();
        context.setConfiguration(config);
        context.setDate(dt);
        context.setPosition(position);

        log.debug("Running swipe collector [{}] for [{}].", loader.getClass(), dt);
        Result result = backSweep ? loader.backSweep(context) : loader.load(context);

        int swipesProcessed = result.getCount();
        // Backsweeps never move the cursor, but their count still adds to swipesSinceLastSync.
        if (!backSweep && swipesProcessed > 0) {
            CursorInfo cursor = ascaManager.getCursorInfo();
            cursor.setPosition((cursor.getPosition() == null ? 0 : cursor.getPosition()) + swipesProcessed);
            cursor.setLastSwipeCount(swipesProcessed);
            cursor.setLastSwipeDate(result.getLastSwipeDate());
            ascaManager.save(cursor);
        }
        swipesSinceLastSync += swipesProcessed;

        DateTime end = DateTime.now();
        long diff = (end.getMillis() - start.getMillis());
        String msg = "Processing [date: {}, pos: {}, backsweep: {}] took {} milliseconds.";
        Object[] params = {dt, position, backSweep, diff};
        // The log level rises with duration: warn above 7.5 s, info above 4 s, otherwise debug.
        if (diff > 7500) {
            log.warn(msg, params);
        } else if (diff > 4000) {
            log.info(msg, params);
        } else {
            log.debug(msg, params);
        }

        return result;
    }

    /**
     * Fires at minute 0 of every third hour. It reloads yesterday and then today from position 0,
     * which clears each day's stored swipes first.
     */
    @Scheduled(cron = "0 0 */3 * * ?") // every 3 hrs
    public void backSweep() {
        try {
            lockProvider.doInLock(new LockProvider.LockCallback() {
                public void doInLock() {
                    log.debug("Running medium sweeper scheduled for every 3 hrs");
                    DateTime dt = DateTime.now().withTime(0, 0, 0, 0).minusDays(1);
                    load(dt, 0, true);
                    load(dt.plusDays(1), 0, true);
                }
            });
        } catch (Exception e) {
            log.error(e.toString(), e);
        }
    }
}
