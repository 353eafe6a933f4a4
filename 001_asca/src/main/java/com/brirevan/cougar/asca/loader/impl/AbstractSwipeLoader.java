/*
 * Handles output files for swipe loaders. Load picks a fresh output file for the context's day,
 * opens a writer on it and passes both to the subclass hook that writes the swipes. If the hook
 * throws, the error is logged and every file for that day in the swipe directory is deleted. The
 * writer is always closed, and a file with no records is removed. Back sweeps return UNSUPPORTED
 * unless overridden.
 */
package com.brirevan.cougar.asca.loader.impl;

import com.brirevan.cougar.asca.loader.Context;
import com.brirevan.cougar.asca.loader.Result;
import com.brirevan.cougar.asca.loader.SwipeLoader;
import com.brirevan.cougar.asca.service.AscaManager;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Writer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSwipeLoader implements SwipeLoader {
    /**
     * Day suffix used both to name output files and to find a day's files for deletion, so both
     * uses must stay in step.
     */
    static private final DateTimeFormatter DATE_PART_PATTERN = DateTimeFormat.forPattern("dd-MM-yyyy");

    protected Logger logger = LoggerFactory.getLogger(getClass());

    protected AscaManager ascaManager;

    public AbstractSwipeLoader(AscaManager ascaManager) {
        this.ascaManager = ascaManager;
    }

    @Override
    public Result load(Context context) throws IOException {
        return load (context, false);
    }

    /**
     * getOutputFile runs outside the try, so its IOException reaches the caller, while exceptions
     * from the hook are caught and turned into a returned result.
     */
    protected Result load (Context context, boolean backSweep) throws IOException {

        Result result = new Result(Result.State.NONE);

        File file = getOutputFile(context);

        Writer writer = null;

        try {
            logger.debug("Creating writer for o/p file: [{}], for date: [{}]", file, context.getDate());
            writer = new FileWriter(file);

            result = load(context, writer, result, backSweep);
        } catch (Exception e) {
            final DateTime d = context.getDate();
            logger.error("Unable to process swipes for the date: {} {}", d, e.toString());

            // Delete the files for this date since an error was encountered.
            File swipeFilePath = context.getConfiguration().getSwipeFilePath();
            if (swipeFilePath.exists()) {
                // Make a select of the files to be deleted based on date
                File[] files = swipeFilePath.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // Matches any file ending in the day's suffix, such as
                        // "<millis>-dd-MM-yyyy.txt", including files from earlier runs for the
                        // same day.
                        return StringUtils.endsWith(name, DATE_PART_PATTERN.print(d) + ".txt");
                    }
                });

                for (File f : files) {
                    FileUtils.deleteQuietly(f);
                }
            }

            // The finally block still runs before this return, closing the writer and deleting the
            // file when the count is zero.
            return result;
        }
        finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (IOException e) {
                logger.error("Error while closing the writer for " + file, e);
            }

            // If no records were loaded, delete the file
            if (result.getCount() == 0)
                FileUtils.deleteQuietly(file);
        }

        return result;
    }

    public Result backSweep(Context context) throws IOException {
        return new Result(Result.State.UNSUPPORTED);
    }

    /**
     * Writes the day's swipes to the open writer and returns the result, whose count decides
     * whether the file is kept.
     */
    protected abstract Result load (Context context, Writer writer, Result result, boolean backSweep);

    protected File getOutputFile (Context context) throws IOException {
        File f;
        // Synchronized so concurrent calls on one loader cannot choose the same name; the loop
        // tries a new millisecond stamp while the name is taken.
        synchronized (this) {
            do {
                File swipeFilePath = context.getConfiguration().getSwipeFilePath();
                f = new File(swipeFilePath, DateTime.now().getMillis() + "-" + DATE_PART_PATTERN.print(context.getDate()) + ".txt");
            } while (f.exists());
        }
        return f;
    }
}
