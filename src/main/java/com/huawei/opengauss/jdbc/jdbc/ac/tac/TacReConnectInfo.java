/*
 * Pairs one PgConnection with the GUC parameters and advisory locks to restore on it; the
 * reconnect actuator reads all three when it rebuilds the connection. Both lists start empty, so a
 * new object reports zero sizes instead of failing.
 */
package com.huawei.opengauss.jdbc.jdbc.ac.tac;

import com.huawei.opengauss.jdbc.jdbc.PgConnection;
import com.huawei.opengauss.jdbc.jdbc.ac.reset.AdvisoryLock;
import com.huawei.opengauss.jdbc.jdbc.ac.reset.GucParam;

import java.util.ArrayList;
import java.util.List;

/**
 * Save the information required for reconnection
 */
public class TacReConnectInfo {
    private PgConnection pgConnection;
    /**
     * Starts empty; passing null to the setter makes toString throw NullPointerException, because
     * toString calls size on this list.
     */
    private List<GucParam> gucParams = new ArrayList<>();
    private List<AdvisoryLock> advisoryLocks = new ArrayList<>();

    public PgConnection getPgConnection() {
        return pgConnection;
    }

    public void setPgConnection(PgConnection pgConnection) {
        this.pgConnection = pgConnection;
    }

    public List<GucParam> getGucParams() {
        return gucParams;
    }

    public void setGucParams(List<GucParam> gucParams) {
        this.gucParams = gucParams;
    }

    public List<AdvisoryLock> getAdvisoryLocks() {
        return advisoryLocks;
    }

    public void setAdvisoryLocks(List<AdvisoryLock> advisoryLocks) {
        this.advisoryLocks = advisoryLocks;
    }

    @Override
    public String toString() {
        // Prints only the list sizes, not the list contents, so the saved parameter values do not
        // appear in the output.
        return "TacReConnectInfo{" + "pgConnection=" + pgConnection + ", gucParamsSize=" + gucParams.size()
                + ", advisoryLocksSize=" + advisoryLocks.size() + '}';
    }
}
