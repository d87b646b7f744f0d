package com.huawei.opengauss.jdbc.jdbc.ac.tac;

import com.huawei.opengauss.jdbc.jdbc.ac.exception.ALTException;

import java.util.Objects;

/**
 * A lock class used for TAC. The lock is held by the 'lockedFor' object
 * and can only be released by that same object.
 */
public class TacLock {
    /**
     * null means unlocked. Any other value is the holder, compared by identity, not by equals.
     */
    private Object lockedFor = null;

    /**
     * Wait until the lock is released. A locked connection should not be used.
     *
     * @param timeMillis time out value of each single wait
     * @throws ALTException if interrupted while waiting
     */
    public synchronized void waitOnLock(long timeMillis) throws ALTException {
        // The loop rechecks after every return from wait, because wait can return on timeout, on
        // notifyAll or spuriously. With timeMillis 0 each wait blocks until notified.
        while (lockedFor != null) {
            try {
                wait(timeMillis);
            } catch (InterruptedException ie) {
                throw new ALTException("Interrupted while waiting to obtain lock on database connection, lockedFor is "
                        + lockedFor, ie.getCause());
            }
        }
    }

    /**
     * wait until the lock is released
     *
     * @throws ALTException if interrupted while waiting
     */
    public synchronized void waitOnLock() throws ALTException {
        waitOnLock(0);
    }

    /**
     * Releases the lock held by the given object and wakes up waiting threads.
     *
     * @param holder The object that holds the lock
     * @throws ALTException if the given object does not hold the lock
     */
    public synchronized void unlock(Object holder) throws ALTException {
        // Identity comparison. unlock(null) on an unlocked lock passes and simply wakes the
        // waiters.
        if (lockedFor != holder) {
            throw new ALTException("Tried to break lock on database connection, current lockedFor is :" + lockedFor);
        }

        lockedFor = null;
        notifyAll();
    }

    public synchronized void lock(Object object) {
        // Does not wait for a current holder; it overwrites whatever object holds the lock.
        this.lockedFor = object;
    }

    /**
     * A convenience method to check if a given object holds the lock on this data structure.
     *
     * @param holder An Object that wants to know if it holds the lock
     * @return true If this is the object that locks this connection, otherwise false.
     */
    public synchronized boolean hasLock(Object holder) {
        return (lockedFor == holder);
    }

    @Override
    public String toString() {
        return "TacLock{" + "lockedFor=" + lockedFor + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TacLock)) {
            return false;
        }
        return false;
    }

    @Override
    public synchronized int hashCode() {
        return Objects.hash(lockedFor);
    }
}
