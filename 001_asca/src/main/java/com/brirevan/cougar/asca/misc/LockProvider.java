/*
 * Runs callbacks one at a time under a single fair, reentrant lock shared by every caller of this
 * Spring component. A caller either waits as long as it takes or gives up after a timeout given in
 * seconds.
 */
package com.brirevan.cougar.asca.misc;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LockProvider {

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Fair mode gives the lock to waiting threads roughly in the order they arrived. Reentrancy
	 * lets a callback call doInLock again on the same thread without deadlocking.
	 */
	private ReentrantLock lock = new ReentrantLock(true);

	public interface LockCallback {
		void doInLock() throws Exception;
	}

	/**
	 * Will block till to get the lock
	 */
	public boolean doInLock(LockCallback callback) throws Exception {
		return doInLock(callback, 0);
	}


	/**
	 * @param timeout
	 *            in seconds
	 */
	public boolean doInLock(LockCallback callback, long timeout) throws Exception {
		logger.debug("Trying to acquire lock....");
		boolean locked = false;
		try {
			// A timeout of zero or less falls through to an unbounded lock(). A positive timeout
			// returns false, without running the callback, if the wait runs out.
			if (timeout > 0) {
				if (!lock.tryLock(timeout, TimeUnit.SECONDS)) {
					return false;
				}
			} else {
				lock.lock();
			}
			locked = true;
			callback.doInLock();
			return true;
		} finally {
			logger.debug("Releasing lock...");
			// The flag stops the finally block from unlocking a lock this thread never acquired,
			// such as after a timed-out tryLock. An exception from the callback still propagates
			// after the unlock.
			if (locked) {
				lock.unlock();
			}
		}
	}

}
