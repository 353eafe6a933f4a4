package com.brirevan.cougar.asca.task;

import com.brirevan.cougar.asca.model.Configuration;
import com.brirevan.cougar.asca.service.AscaManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;

import javax.annotation.PostConstruct;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Cleans up the old swipe history form the local database.
 */
@Service
public class HistoryCleanupTask implements Runnable {

	/**
	 * Values are in seconds. The first cleanup runs 3 hours (10,800 s) after startup, then every
	 * 86,400 s.
	 */
	private static final int START_DELAY = 3 * 60 * 60;
	private static final int PERIOD = 24 * 60 * 60;

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private TaskScheduler taskScheduler;

	@Autowired
	private AscaManager ascaManager;

	@PostConstruct
	public void postConstruct() {
		DateTime startTime = DateTime.now();
		startTime = startTime.plusSeconds(START_DELAY);
		logger.info("Scheduling history cleaner with start: {}, interval: {} seconds.", startTime, PERIOD);
		// scheduleAtFixedRate takes milliseconds: 86,400 * 1000 = 86,400,000.
		taskScheduler.scheduleAtFixedRate(this, startTime.toDate(), PERIOD * 1000);
	}

	public void run() {
		DateTime time = DateTime.now();
		// The cutoff is midnight at the start of the day 30 days ago, so swipes are removed only
		// in whole days.
		time = time.minusDays(30).withMillisOfDay(0);
		logger.info("Executing history cleanup, time: {}.", time);
		ascaManager.removeOlderSwipes(time);
	}

	/**
	 * This runs independently of run(), one day after the previous doneCleaner call finishes.
	 */
	@Scheduled(fixedDelay = (PERIOD * 1000))
	public void doneCleaner() throws IOException {

		logger.info("Running done cleaner...");
		Configuration configuration = ascaManager.getConfiguration();
		if(configuration != null && configuration.isProvisioned()) {
			File doneDir = configuration.getDoneDir();
			// Only .txt files last modified more than 7 days ago are archived.
			final long zipCutOff = DateTime.now().minusDays(7).getMillis();
			synchronized(doneDir.getAbsolutePath()) {
				File[] toZip = doneDir.listFiles(new FileFilter() {
					public boolean accept(File file) {
						return StringUtils.endsWith(file.getName(), ".txt") && file.lastModified() < zipCutOff;
					}
				});

				if (toZip != null && toZip.length > 0) {
					File zip;
					// The archive is named after the current millis. The loop repeats until the
					// name is unused, so an existing archive is never overwritten.
					do {
						zip = new File(configuration.getArchiveDir(), DateTime.now().getMillis() + ".zip");
					} while (zip.exists());
					try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(zip)) {
						for (File file : toZip) {
							ZipArchiveEntry entry = new ZipArchiveEntry(file.getName());
							entry.setSize(file.length());
							zos.putArchiveEntry(entry);
							try (FileInputStream is = new FileInputStream(file)) {
								zos.write(IOUtils.toByteArray(is));
							}
							zos.closeArchiveEntry();
						}
					}
					// Originals are deleted only after the zip stream closed without an exception.
					// A failure while zipping leaves them in place.
					for (File file : toZip) {
						FileUtils.deleteQuietly(file);
					}
				}

				// Archives last modified more than two months ago are deleted.
				final long zipDeleteCutOff = DateTime.now().minusMonths(2).getMillis();
				File[] zipsToDelete = configuration.getArchiveDir().listFiles(new FileFilter() {
					public boolean accept(File file) {
						return StringUtils.endsWith(file.getName(), ".zip") && file.lastModified() < zipDeleteCutOff;
					}
				});
				for (File file : zipsToDelete) {
					FileUtils.deleteQuietly(file);
				}
			}
		}


	}

}
