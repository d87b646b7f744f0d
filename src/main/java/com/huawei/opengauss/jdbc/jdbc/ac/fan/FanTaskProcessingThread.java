/*
 * Runs as a dedicated thread that drains a shared queue of FanTask events one at a time and routes
 * each by its event type to DBConnectionTracker or TacTracker. For every task taken, the event is
 * dispatched first and only then may the GNS thread lock for the task's cluster be released, so
 * the unlock step always follows the handling. The queue comes from the creator. The thread ends
 * when the volatile closed flag is set and the loop next checks it, or when a blocked take is
 * interrupted.
 */
package com.huawei.opengauss.jdbc.jdbc.ac.fan;

import com.huawei.opengauss.jdbc.jdbc.ac.enums.FanEventType;
import com.huawei.opengauss.jdbc.jdbc.ac.enums.MasterStatus;
import com.huawei.opengauss.jdbc.jdbc.ac.tac.TacTaskProcessingThread;
import com.huawei.opengauss.jdbc.jdbc.ac.tac.TacTracker;
import com.huawei.opengauss.jdbc.log.Log;
import com.huawei.opengauss.jdbc.log.Logger;

import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * FanTaskProcessingThread
 *
 */
public class FanTaskProcessingThread extends Thread {
    private static Log LOGGER = Logger.getLogger(FanTaskProcessingThread.class.getName());
    private final LinkedBlockingQueue<FanTask> linkedBlockingQueue;
    /**
     * Volatile so that stop(true) called from another thread is seen by the loop; it is checked
     * only between tasks, so a thread blocked in take() keeps waiting until a task arrives or it
     * is interrupted.
     */
    private volatile boolean isClosed;

    /**
     * fan task processing thread construction method
     *
     * @param threadName thread name
     * @param queue queue
     */
    public FanTaskProcessingThread(String threadName, LinkedBlockingQueue<FanTask> queue) {
        super(threadName);
        this.linkedBlockingQueue = queue;
        this.isClosed = false;
    }

    /**
     * stop the thread
     *
     * @param isClosed whether to stop
     */
    public void stop(boolean isClosed) {
        this.isClosed = isClosed;
    }

    /**
     * run thread
     *
     */
    @Override
    public void run() {
        while (!isClosed) {
            FanTask fanTask;
            try {
                fanTask = linkedBlockingQueue.take();
            } catch (InterruptedException e) {
                // An interrupt while waiting ends the thread at once, without handling any further
                // queued task.
                return;
            }
            dealWithFanTask(fanTask);
            unlockGnsThread(fanTask);
        }
    }

    private void dealWithFanTask(FanTask fanTask) {
        // Event types not listed below match no case and are ignored; for them only the unlock
        // step runs.
        switch (fanTask.getFanEventType()) {
            case TAC_SHUT_DOWN_ALL:
            case TAC_SHUT_DOWN_NODE:
            case TAC_SHUT_DOWN_DN:
            case TAC_SWITCHER_OVER:
                if (fanTask.getFanEventType() == FanEventType.FAN_DOWN
                        && DBConnectionTracker.isAltDist(fanTask.getAltClusterId())
                        && fanTask.getPriStatus() == MasterStatus.MASTER_DN_NOT_INVALID) {
                    break;
                } else {
                    // The TAC work is wrapped in a TacTaskProcessingThread and handed to
                    // DBConnectionTracker.executeTask, so this loop does not run it and can go on
                    // to the next event.
                    TacTaskProcessingThread tacTaskProcessingThread = new TacTaskProcessingThread(fanTask);
                    DBConnectionTracker.executeTask(tacTaskProcessingThread);
                }
                break;

            // Plain node down and node up events are skipped for clusters that DBConnectionTracker
            // reports as distributed, while the FAN_CN_ variants are passed on without that check.
            case NODE_DOWN:
                if (DBConnectionTracker.isAltDist(fanTask.getAltClusterId())) {
                    break;
                } else {
                    DBConnectionTracker.nodeDown(fanTask);
                }
                break;
            case FAN_CN_DOWN:
                DBConnectionTracker.nodeDown(fanTask);
                break;
            case NODE_UP:
                if (DBConnectionTracker.isAltDist(fanTask.getAltClusterId())) {
                    break;
                } else {
                    DBConnectionTracker.nodeUp(fanTask);
                }
                break;
            case FAN_CN_UP:
                DBConnectionTracker.nodeUp(fanTask);
                break;
            case TAC_TIMEOUT:
                // A TAC timeout acts per cluster, keyed only by the task's alt cluster id.
                TacTracker.startStopTac(fanTask.getAltClusterId());
                break;
        }
    }

    /**
     * Picks the distributed or the ordinary test by the same isAltDist check used in dispatch, and
     * releases the GNS thread lock for the cluster only when TacTracker's isDistTacReConnFan or
     * isTacReConnFan accepts this task.
     */
    private void unlockGnsThread(FanTask fanTask) {
        if (DBConnectionTracker.isAltDist(fanTask.getAltClusterId())) {
            if (TacTracker.isDistTacReConnFan(fanTask)) {
                TacTracker.unlockGnsThread(fanTask.getAltClusterId());
                LOGGER.info("distributed scenario unlocked successfully");
            }
        } else {
            if (TacTracker.isTacReConnFan(fanTask)) {
                TacTracker.unlockGnsThread(fanTask.getAltClusterId());
            }
        }
    }

    /**
     * toString
     *
     */
    @Override
    public String toString() {
        return "FanTaskProcessingThread{"
                + "isClosed=" + isClosed
                + '}';
    }

    /**
     * equals
     *
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FanTaskProcessingThread)) {
            return false;
        }
        FanTaskProcessingThread that = (FanTaskProcessingThread) o;
        // Equality and hash rest on the queue and the closed flag, so two threads on the same
        // queue with the same flag value compare equal.
        return isClosed == that.isClosed && Objects.equals(linkedBlockingQueue, that.linkedBlockingQueue);
    }

    /**
     * hashCode
     *
     */
    @Override
    public int hashCode() {
        return Objects.hash(linkedBlockingQueue, isClosed);
    }
}
