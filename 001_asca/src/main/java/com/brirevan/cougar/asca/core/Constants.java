/*
 * Groups shared string and integer constants: keys for input file types, a database type key,
 * limits on swipes, and the settings of the long sweeper.
 */
package com.brirevan.cougar.asca.core;

public class Constants {
    public static final String FILE_TYPE_FIXED_WIDTH = "fixed-width";
    public static final String FILE_TYPE_CSV = "csv";
    public static final String FILE_TYPE_JDBC = "jdbc";
    public static final String FILE_TYPE_EXCEL = "excel";

    public static final String DB_TYPE_MSACCESS = "msaccess";

    public static final int IGNORE_SWIPES = -1;
    public static final int MAX_SWIPE_FILE_COUNT = 5000;

    /**
     * Inner class that holds only compile-time constants, so its values are read as
     * Constants.LongSweeper.X without any instance.
     */
    public class LongSweeper {
        public static final int START_DELAY = 1;
        public static final int PERIOD = 24 * 60 * 60;
        public static final int DEFAULT_BACK_SWEEP_DAYS = 14;
        public static final int DEFAULT_SCHEDULE_MINUTES = 30;
    }
}
