/*
 * Exercises the driver's entry points against a live database named by the inherited system
 * properties, and also URL parsing that needs no server. Connections are opened straight through
 * DriverManager, so the shared teardown holds none of them and gns stays null. Which host a
 * connection reached is read from the port that the server itself reports.
 */
package com.huawei.opengauss.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.opengauss.jdbc.jdbc.PgConnection;
import com.huawei.opengauss.jdbc.util.HostSpec;

import org.junit.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class DriverTest extends AltTestSupport {
    @Test
    public void connectionRunsQueriesAndTransactionsThenCloses() throws SQLException {
        Connection connection = DriverManager.getConnection(plainUrl(HOST + ":" + PORT), USER, "");
        // unwrap to the driver's connection class must hand back the very object that
        // DriverManager returned, not a wrapper.
        assertTrue(connection.unwrap(PgConnection.class) == connection);
        Statement statement = connection.createStatement();
        statement.execute("create temp table driver_test(x int)");
        connection.setAutoCommit(false);
        assertEquals(1, statement.executeUpdate("insert into driver_test values (1)"));
        // Autocommit is off, so the rollback discards row 1 and only row 2, committed below,
        // remains; string_agg over the table then yields exactly "2".
        connection.rollback();
        statement.executeUpdate("insert into driver_test values (2)");
        connection.commit();
        assertEquals("2", query(connection, "select string_agg(x::text, ',') from driver_test"));

        connection.close();
        assertTrue(connection.isClosed());
        try {
            connection.createStatement().execute("select 1");
            fail("a statement ran on a closed connection");
        } catch (SQLException expected) {
            // closed
        }
    }

    @Test
    public void connectsToTheSecondHostWhenTheFirstRefuses() throws SQLException {
        // Port 1 refuses, so the driver moves on to the second listed host, and the server there
        // reports PORT2.
        try (Connection connection = DriverManager.getConnection(plainUrl(HOST + ":1," + HOST + ":" + PORT2), USER, "")) {
            assertEquals(String.valueOf(PORT2), query(connection, "show port"));
        }
    }

    @Test
    public void badPortFailsAndOtherUrlFormsAreNotTaken() throws SQLException {
        try {
            DriverManager.getConnection("jdbc:opengauss://" + HOST + ":abc/" + DATABASE, USER, "");
            fail("a port that is not a number was accepted");
        } catch (SQLException expected) {
            // 22023 is the SQLState of PSQLState.INVALID_PARAMETER_VALUE.
            assertEquals("22023", expected.getSQLState());
        }
        String otherForm = "jdbc:postgresql://" + HOST + ":" + PORT + "/" + DATABASE;
        assertFalse(new Driver().acceptsURL(otherForm));
        // A URL of another scheme is declined with null rather than an exception, so DriverManager
        // can offer it to other drivers.
        assertNull(new Driver().connect(otherForm, new Properties()));
    }

    @Test
    public void parseURLRules() throws SQLException {
        Properties defaults = new Properties();
        defaults.setProperty("user", "fromDefaults");
        defaults.setProperty("altLevel", "C");
        Properties props = Driver.parseURL("jdbc:opengauss://h1,h2:5433/db%201?altLevel=P&gnsServers=g:1,g:2", defaults);
        assertEquals("h1,h2", props.getProperty("PGHOST"));
        // h1 has no port of its own and gets 5432, so PGPORT lists one port per host, in host
        // order.
        assertEquals("5432,5433", props.getProperty("PGPORT"));
        assertEquals("db 1", Driver.GetDatabase(props));
        assertEquals("fromDefaults", Driver.GetUser(props));
        // A URL parameter overrides the same key in defaults, and user, absent from the URL, comes
        // from defaults.
        assertEquals("P", props.getProperty("altLevel"));
        assertEquals("g:1,g:2", props.getProperty("gnsServers"));
        HostSpec[] hostSpecs = Driver.getURLHostSpecs(props);
        assertEquals(new HostSpec("h2", 5433), hostSpecs[1]);
        assertEquals("C", defaults.getProperty("altLevel"));

        assertNull(Driver.parseURL("jdbc:postgresql://h1/db", defaults));
        try {
            Driver.parseURL("jdbc:opengauss://h1:5432,h2:x/db", defaults);
            fail("a port that is not a number was accepted");
        } catch (SQLException expected) {
            // bad port
        }
    }
}
