package com.huawei.opengauss.jdbc.jdbc.ac.reset;

/**
 * One advisory lock held by a session, as the advisory-lock query of TacReConnectUtil reads it, so
 * that it can be taken again on a rebuilt connection.
 */
public class AdvisoryLock {
    private final String sessionId;

    private final String classId;

    private final String objId;

    private final String mode;

    /**
     * One row of the advisory-lock query.
     *
     * @param sessionId the backend that holds the lock
     * @param classId the high 32 bits of the lock key
     * @param objId the low 32 bits of the lock key
     * @param mode the lock mode, ExclusiveLock or ShareLock
     */
    public AdvisoryLock(String sessionId, String classId, String objId, String mode) {
        this.sessionId = sessionId;
        this.classId = classId;
        this.objId = objId;
        this.mode = mode;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getClassId() {
        return classId;
    }

    public String getObjId() {
        return objId;
    }

    public String getMode() {
        return mode;
    }
}
