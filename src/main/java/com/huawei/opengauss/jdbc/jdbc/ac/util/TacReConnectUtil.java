/*
 * Reads the session's user-level GUC settings and the advisory locks over an existing connection,
 * producing GucParam and AdvisoryLock lists for reconnection. Each query runs through
 * SetupQueryRunner.runForList on the connection's query executor. Each row's columns are then
 * decoded with the executor's encoding, in the same order as the select list. An SQL failure
 * returns an empty list after a warning, and a row whose decoding fails is dropped on its own
 * without affecting the others.
 */
package com.huawei.opengauss.jdbc.jdbc.ac.util;

import com.huawei.opengauss.jdbc.core.QueryExecutor;
import com.huawei.opengauss.jdbc.core.SetupQueryRunner;
import com.huawei.opengauss.jdbc.jdbc.PgConnection;
import com.huawei.opengauss.jdbc.jdbc.ac.reset.AdvisoryLock;
import com.huawei.opengauss.jdbc.jdbc.ac.reset.GucParam;
import com.huawei.opengauss.jdbc.log.Log;
import com.huawei.opengauss.jdbc.log.Logger;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Queries session state (GUC parameters and advisory locks) used when reconnecting.
 *
 */
public class TacReConnectUtil {
    private static Log LOGGER = Logger.getLogger(TacReConnectUtil.class.getName());

    /**
     * Only parameters with context 'user' and source 'session' are returned. The column order
     * name, setting, vartype is the order transToGucParams decodes and passes to GucParam.
     */
    private static final String QUERY_GUC_PARAM = "select name,setting,vartype from pg_settings "
            + "where context = 'user' and source = 'session'";

    /**
     * Selects every advisory lock in pg_locks without filtering by session. Each lock's sessionid
     * is kept, so callers can tell which session holds it.
     */
    private static final String QUERY_ADVISORY_LOCK = "select "
            + "sessionid, classid, objid, mode from pg_locks where locktype='advisory'";

    /**
     * Queries the GUC parameters set in the current session.
     *
     * @param pgConnection PgConnection
     * @return the GUC parameters, empty on failure
     */
    public static List<GucParam> queryGUCParams(PgConnection pgConnection) {
        try {
            List<byte[][]> gucParams =
                    SetupQueryRunner.runForList(pgConnection.tacGetQueryExecutor(), QUERY_GUC_PARAM, true);

            // The executor is fetched again for decoding; a null executor makes the result empty.
            return transToGucParams(gucParams, pgConnection.tacGetQueryExecutor());
        } catch (SQLException se) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("can't query guc params: " + se.getMessage());
            }
            // Failure yields a fresh mutable list, never null, so callers can iterate it without a
            // null check.
            return new ArrayList<>();
        }
    }

    /**
     * Queries the advisory locks.
     *
     * @param pgConnection PgConnection
     * @return the advisory locks, empty on failure
     */
    public static List<AdvisoryLock> queryAdvisoryLock(PgConnection pgConnection) {
        try {
            List<byte[][]> advisoryLocks =
                    SetupQueryRunner.runForList(pgConnection.tacGetQueryExecutor(), QUERY_ADVISORY_LOCK, true);

            return transToAdvisoryLock(advisoryLocks, pgConnection.tacGetQueryExecutor());
        } catch (SQLException se) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("can't query advisory locks: " + se.getMessage());
            }
            // As with GUC params, a failed query returns an empty list, so the caller cannot tell
            // "no locks" apart from "query failed".
            return new ArrayList<>();
        }
    }

    private static List<GucParam> transToGucParams(List<byte[][]> gucParams,
                                                   QueryExecutor queryExecutor) {
        // Null rows or a null executor give an empty list instead of an exception.
        if (gucParams == null || queryExecutor == null) {
            return new ArrayList<>();
        }
        List<GucParam> result = new ArrayList<>();
        for (byte[][] gucParam : gucParams) {
            try {
                // Columns are taken from the front of the deque, so decoding order must match the
                // select order of QUERY_GUC_PARAM.
                ArrayDeque<byte[]> params = transByteArrayToQueue(gucParam);
                String name = queryExecutor.getEncoding().decode(params.pollFirst());
                String setting = queryExecutor.getEncoding().decode(params.pollFirst());
                String varType = queryExecutor.getEncoding().decode(params.pollFirst());
                result.add(new GucParam(name, setting, varType));
            } catch (IOException e) {
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("can't encode guc param");
                }
            }
        }
        return result;
    }

    private static List<AdvisoryLock> transToAdvisoryLock(List<byte[][]> advisoryLocks,
                                                          QueryExecutor queryExecutor) {
        if (advisoryLocks == null || queryExecutor == null) {
            return new ArrayList<>();
        }
        List<AdvisoryLock> result = new ArrayList<>();
        for (byte[][] advisoryLock : advisoryLocks) {
            try {
                ArrayDeque<byte[]> locks = transByteArrayToQueue(advisoryLock);
                // The four columns are polled in the QUERY_ADVISORY_LOCK order: sessionid,
                // classid, objid, mode.
                String sessionId = queryExecutor.getEncoding().decode(locks.pollFirst());
                String classId = queryExecutor.getEncoding().decode(locks.pollFirst());
                String objId = queryExecutor.getEncoding().decode(locks.pollFirst());
                String mode = queryExecutor.getEncoding().decode(locks.pollFirst());
                result.add(new AdvisoryLock(sessionId, classId, objId, mode));
            } catch (IOException e) {
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("can't encode advisory lock");
                }
            }
        }
        return result;
    }

    /**
     * Copies one row's column arrays into a deque, keeping their order. It is used for both GUC
     * rows and advisory lock rows.
     */
    private static ArrayDeque<byte[]> transByteArrayToQueue(byte[][] advisoryLock) {
        ArrayDeque<byte[]> arrayDeque = new ArrayDeque<>();
        Collections.addAll(arrayDeque, advisoryLock);
        return arrayDeque;
    }
}
