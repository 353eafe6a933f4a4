package com.brirevan.cougar.asca.loader;

import java.io.IOException;

import org.joda.time.DateTime;

public interface SwipeLoader {

    Result load(Context context) throws IOException;

    /**
     * AbstractSwipeLoader subclasses report UNSUPPORTED here unless they override it.
     */
    Result backSweep(Context context) throws IOException;

    /**
     * This verifies the actual expected number of swipe count for the given from
     * and to date.
     */
    int getActualSwipeCount(DateTime fromDate, DateTime toDate) throws Exception;
}
