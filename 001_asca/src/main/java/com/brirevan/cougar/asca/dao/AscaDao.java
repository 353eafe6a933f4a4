/*
 * Declares the persistence operations for swipes: saving any entity, listing recent swipes,
 * checking for one already stored, and deleting or counting swipes by cutoff or date range.
 */
package com.brirevan.cougar.asca.dao;

import com.brirevan.cougar.asca.model.Swipe;

import java.util.List;

import org.joda.time.DateTime;

public interface AscaDao {
    public void save(Object object);
    public List<Swipe> getSwipeList();
    public boolean isLoaded(Swipe swipe);
    public void removeOlderSwipes(DateTime cutoff);
    public long getReadSwipeCount(DateTime start, DateTime end);
    public void removeSwipes(DateTime start, DateTime end);
}
