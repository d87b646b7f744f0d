/*
 * Opens a connection to the first reachable GNS server for one cluster, then listens on it for the
 * life of that connection, turning FAN messages into FanTask objects on a queue that a consumer
 * drains. A caller invokes execute(), which submits this Runnable through DBConnectionTracker and
 * waits on a monitor for up to GNS_CONN_TIMEOUT ms; run() wakes it either when connecting fails or
 * when the server's init message arrives. The isGnsConnTimeout flag is shared by both sides: the
 * waiter sets it when it gives up, and the worker then closes any late connection and leaves its
 * loop. A TacLock held with this object as owner backs the lock, unlock and wait methods, and the
 * worker releases it when the link drops during TAC.
 */
package com.huawei.opengauss.jdbc.jdbc.ac.fan;

import com.huawei.opengauss.jdbc.core.SocketFactoryFactory;
import com.huawei.opengauss.jdbc.jdbc.ac.connection.GnsConnection;
import com.huawei.opengauss.jdbc.jdbc.ac.connection.GnsConnectionImpl;
import com.huawei.opengauss.jdbc.jdbc.ac.exception.ALTException;
import com.huawei.opengauss.jdbc.jdbc.ac.tac.TacLock;
import com.huawei.opengauss.jdbc.jdbc.ac.tac.TacTracker;
import com.huawei.opengauss.jdbc.log.Log;
import com.huawei.opengauss.jdbc.log.Logger;
import com.huawei.opengauss.jdbc.util.GT;
import com.huawei.opengauss.jdbc.util.HostSpec;
import com.huawei.opengauss.jdbc.util.PSQLException;
import com.huawei.opengauss.jdbc.util.PSQLState;
import com.huawei.opengauss.jdbc.util.ServerErrorMessage;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.SocketFactory;

/**
 * manage gns connect life cycle
 *
 */
public class GnsConnectThread implements Runnable {
    private static Log LOGGER = Logger.getLogger(GnsConnectThread.class.getName());
    /**
     * Milliseconds; it bounds each socket connect in makeGnsConnection and also the caller's total
     * wait in execute(), so with several servers the wait can end while later servers are still
     * being tried, which the timeout flag then handles.
     */
    private static final long GNS_CONN_TIMEOUT = 20000;
    private final Properties props;
    /**
     * The connection published to execute(); stays null on failure or when the caller already
     * timed out.
     */
    private GnsConnection gnsConnection;
    private Throwable resultException;
    private boolean isGnsConnTimeout;
    private final LinkedBlockingQueue<FanTask> fanTaskQueue = new LinkedBlockingQueue<>();
    /**
     * The worker's own connection, used by the main loop and the error handlers even when it is
     * not published.
     */
    private GnsConnection conn;
    private final List<HostSpec> gnsServers;
    private final TacLock tacLock = new TacLock();
    private final String altClusterId;
    private final Object lock = new Object();
    /**
     * Set by run() once a connect attempt has finished, success or failure; execute() stops
     * waiting as soon as it sees it.
     */
    private boolean hasResult = false;

    /**
     * GnsConnectThread
     *
     * @param props              props
     * @param gnsServers gnsServers
     * @param altClusterId       altClusterId
     */
    public GnsConnectThread(Properties props, List<HostSpec> gnsServers, String altClusterId) {
        this.props = props;
        this.gnsServers = gnsServers;
        this.altClusterId = altClusterId;
    }

    /**
     * run
     *
     */
    @Override
    public void run() {
        try {
            conn = makeGnsConnection();
            // Success sets hasResult but sends no notify; the waiter is woken later by the 'I'
            // init message in the main loop, or by its own deadline.
            hasResult = true;
        } catch (ALTException e) {
            conn = null;
            resultException = e;
            hasResult = true;
            // Failure wakes the waiter at once so execute() can rethrow resultException instead of
            // waiting out the full timeout.
            notifyGnsConnWaiter();
        }
        // If execute() already gave up, the late connection is closed rather than published, and
        // neither the heartbeat nor the main loop below starts.
        if (isGnsConnTimeout) {
            if (conn != null) {
                conn.close();
            }
        } else {
            gnsConnection = conn;
        }

        startHeartBeatTimer();

        try {
            startMainLoop();
        } catch (PSQLException e) {
            // Only when TacTracker does not report the GNS as closed within TAC is this treated as
            // a lasting failure: the connection is closed, the flag set and the error kept;
            // otherwise the TAC lock, if held by this thread, is released so waiters on it can
            // continue.
            if (!TacTracker.isGnsClosedInTac(altClusterId)) {
                close();
                resultException = e;
                LOGGER.warn(e.getServerErrorMessage());
            } else if (hasLock()) {
                unlock();
            }
        } catch (InterruptedException e) {
            close();
            resultException = e;
            LOGGER.warn("Interrupted while attempting to put fanTask.");
        } catch (IOException e) {
            // Same split as for PSQLException, here keyed by the connection's own cluster id; in
            // the TAC case the connection is also closed and dropped so nothing later reuses it.
            if (!TacTracker.isGnsClosedInTac(conn.getAltClusterId())) {
                close();
                resultException = e;
                LOGGER.warn("The communication link between the event listening thread "
                        + "and the GnsServer is disconnected.");
            } else {
                if (hasLock()) {
                    unlock();
                    LOGGER.info("Capture the reconnection flag: The gns is abnormal and the reconnection starts.");
                }

                conn.close();
                conn = null;
            }
        }
    }

    private void startHeartBeatTimer() {
        if (!isGnsConnTimeout) {
            if (conn != null) {
                conn.startHeartBeatTimerTask();
            }
        }
    }

    private void startMainLoop() throws IOException, PSQLException, InterruptedException {
        // Runs until the timeout flag is set, by execute() or close(), or the connection is gone;
        // each message starts with a one-character type that decides how the rest is read.
        while (!isGnsConnTimeout && conn != null) {
            char msgType = conn.receiveMsgType();
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(" <=BE MsgType[" + msgType + "]");
            }

            switch (msgType) {
                case 'R':
                    // The value after 'R' is read with receiveInt8 and discarded, keeping the
                    // stream aligned on the next type character.
                    conn.receiveInt8();
                    continue;

                case 'F':
                    FanTask fanTask = conn.receiveFanMsg();
                    // Each FAN event is stamped with this thread's cluster id and has its remote
                    // host filled in before queuing; the default LinkedBlockingQueue is unbounded,
                    // so put only waits if interrupted, which throws InterruptedException.
                    fanTask.setAltClusterId(altClusterId);
                    DBConnectionTracker.fillRemoteHost(fanTask);
                    LOGGER.info(fanTask);
                    fanTaskQueue.put(fanTask);
                    continue;

                case 'H':
                    conn.receiveHeartBeatRes();
                    continue;

                case 'E':
                    ServerErrorMessage serverErrorMessage = conn.receiveErrorMsg();
                    throw new PSQLException(serverErrorMessage);

                case 'I':
                    // The init message completes setup in this order: it seeds
                    // DBConnectionTracker, then wakes execute(), then releases any reconnect
                    // process waiting for GNS init.
                    InitDBConnMsg fanInitMsg = conn.receiveInitMsg();
                    fanInitMsg.setAltClusterId(altClusterId);
                    DBConnectionTracker.initDbConnManager(fanInitMsg);
                    notifyGnsConnWaiter();
                    TacTracker.unlockReConnectProcessWhenGnsInit(altClusterId);
                    continue;

                default:
                    // Any other type character means the stream is out of step; the PSQLException
                    // leaves the loop through the handler in run().
                    throw new PSQLException(GT.tr("Connect to cmServer protocol error.  Session setup failed."),
                            PSQLState.PROTOCOL_VIOLATION);
            }
        }
    }

    /**
     * Besides closing, it sets the timeout flag so the main loop stops; conn must be non-null when
     * this is called.
     */
    void close() {
        conn.close();
        isGnsConnTimeout = true;
    }

    private void notifyGnsConnWaiter() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * execute
     *
     * @return GnsConnection
     * @throws ALTException ALTException
     */
    public GnsConnection execute() throws ALTException {
        // The monitor is taken before the task is submitted, so the worker's notify cannot arrive
        // before this thread is waiting; wait() releases the monitor meanwhile.
        synchronized (lock) {
            DBConnectionTracker.executeTask(this);

            long timeoutTime = System.currentTimeMillis() + GNS_CONN_TIMEOUT;
            // The loop re-checks hasResult and the deadline, so an early wake-up does not end the
            // wait; e.g. started at t ms, it gives up once the clock passes t + 20000.
            while (!hasResult && System.currentTimeMillis() < timeoutTime) {
                try {
                    lock.wait(GNS_CONN_TIMEOUT);
                } catch (InterruptedException ie) {
                    isGnsConnTimeout = true;
                    throw new ALTException("Interrupted while attempting to connect " + altClusterId,
                            ie.getCause());
                }
            }

            // Without a published connection, a stored ALTException is rethrown as is, any other
            // stored exception is wrapped with the server list in the message, and with none
            // stored the wait timed out, so the flag is set for the worker to discard a late
            // connection.
            if (gnsConnection == null) {
                if (resultException != null) {
                    if (resultException instanceof ALTException) {
                        throw (ALTException) resultException;
                    }

                    throw new ALTException("Something unusual has occurred to cause the gnsServer"
                            + " connection to fail. gns hostSpecs is " + gnsServers,
                            resultException.getCause());
                }

                isGnsConnTimeout = true;
                throw new ALTException("Connection attempt timed out. gns hostSpecs is " + gnsServers);
            }

            return gnsConnection;
        }
    }

    /**
     * Tries the servers in list order and returns the first one that connects and whose first
     * message type is not 'E'; a value is then read with receiveInt8 before the connection is
     * returned.
     */
    private GnsConnection makeGnsConnection() throws ALTException {
        SocketFactory socketFactory;
        try {
            socketFactory = SocketFactoryFactory.getSocketFactory(props);
        } catch (PSQLException e) {
            throw new ALTException(e.getMessage(), e.getCause());
        }

        ALTException exception = null;
        for (HostSpec hostSpec: gnsServers) {
            GnsConnection connection = new GnsConnectionImpl(altClusterId, hostSpec, props);
            try {
                connection.connect(socketFactory, (int) GnsConnectThread.GNS_CONN_TIMEOUT);

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("connect to gns:" + hostSpec);
                }

                char type = connection.receiveMsgType();
                // An 'E' reply moves on to the next server without recording an exception, so if
                // every server answers 'E', or the list is empty, the generic no-gns error below
                // is thrown.
                if (type == 'E') {
                    connection.close();
                    continue;
                }

                connection.receiveInt8();
                return connection;
            } catch (ALTException ace) {
                LOGGER.warn(ace.getMessage());
                // Only the last recorded failure is kept; e.g. with servers A and B, if A throws
                // IOException and B answers 'E', the exception built from A's error is thrown
                // after the loop.
                exception = new ALTException(ace.getMessage(), ace.getCause());
            } catch (IOException ie) {
                LOGGER.warn(ie.getMessage());
                connection.close();
                exception = new ALTException(ie.getMessage(), ie.getCause());
            }
        }

        if (exception != null) {
            throw exception;
        }

        LOGGER.warn("No gns is available. Check whether the IP address and port number are correct.");
        throw new ALTException("No gns is available. Check whether " + gnsServers + " are correct.");
    }

    /**
     * getFanTaskQueue
     *
     * @return LinkedBlockingQueue<FanTask>
     */
    public LinkedBlockingQueue<FanTask> getFanTaskQueue() {
        return fanTaskQueue;
    }

    /**
     * waitOnLock
     *
     * @throws ALTException ALTException
     */
    public void waitOnLock() throws ALTException {
        tacLock.waitOnLock();
    }

    /**
     * waitOnLock
     *
     * @param timeMillis timeMillis
     * @throws ALTException ALTException
     */
    public void waitOnLock(long timeMillis) throws ALTException {
        tacLock.waitOnLock(timeMillis);
    }

    /**
     * lock
     *
     */
    public void lock() {
        // Locks tacLock with this object as owner; unlock and hasLock check against the same
        // owner.
        tacLock.lock(this);
    }

    /**
     * unlock
     *
     */
    public void unlock() {
        try {
            // A failed unlock is only logged, so callers such as the error handlers in run() carry
            // on.
            tacLock.unlock(this);
        } catch (ALTException e) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn(e.getMessage());
            }
        }
    }

    /**
     * hasLock
     *
     */
    public boolean hasLock() {
        return tacLock.hasLock(this);
    }

    /**
     * getProps
     *
     */
    public Properties getProps() {
        return props;
    }

    /**
     * toString
     *
     */
    @Override
    public String toString() {
        return "GnsConnectThread{"
                + ", isGnsConnTimeout=" + isGnsConnTimeout
                + ", gnsServers=" + gnsServers
                + ", altClusterId='" + altClusterId + '\''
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
        if (!(o instanceof GnsConnectThread)) {
            return false;
        }
        GnsConnectThread that = (GnsConnectThread) o;
        return isGnsConnTimeout == that.isGnsConnTimeout && Objects.equals(props, that.props)
                && Objects.equals(gnsConnection, that.gnsConnection)
                && Objects.equals(resultException, that.resultException)
                && Objects.equals(fanTaskQueue, that.fanTaskQueue)
                && Objects.equals(conn, that.conn) && Objects.equals(gnsServers, that.gnsServers)
                && Objects.equals(tacLock, that.tacLock) && Objects.equals(altClusterId, that.altClusterId);
    }

    /**
     * hashCode
     *
     */
    @Override
    public int hashCode() {
        return Objects.hash(props, gnsConnection, resultException, isGnsConnTimeout, fanTaskQueue,
                GNS_CONN_TIMEOUT, conn, gnsServers, tacLock, altClusterId);
    }
}
