package com.huawei.opengauss.jdbc.core;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the driver's own queries on a session, outside any transaction of the application: they
 * never begin one.
 */
public class SetupQueryRunner {
    /**
     * Runs a query and returns its rows.
     *
     * @param executor the session
     * @param sql the query
     * @param wantResults whether the query returns rows
     * @return the rows, each column's text in the session encoding and null for SQL NULL; an empty
     *         list when no results are wanted
     * @throws SQLException if the query fails
     */
    public static List<byte[][]> runForList(QueryExecutor executor, String sql, boolean wantResults)
            throws SQLException {
        List<byte[][]> rows = new ArrayList<>();
        if (!wantResults) {
            executor.getConnection().execSQLUpdate(sql);
            return rows;
        }
        try (ResultSet resultSet = executor.getConnection().execSQLQuery(sql);
             Statement statement = resultSet.getStatement()) {
            int columnCount = resultSet.getMetaData().getColumnCount();
            while (resultSet.next()) {
                byte[][] row = new byte[columnCount][];
                for (int i = 0; i < columnCount; i++) {
                    // A column in text format gives its text as the server sent it.
                    row[i] = resultSet.getBytes(i + 1);
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
