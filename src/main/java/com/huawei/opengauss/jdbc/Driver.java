package com.huawei.opengauss.jdbc;

import com.huawei.opengauss.jdbc.jdbc.PgConnection;
import com.huawei.opengauss.jdbc.jdbc.ac.connection.GnsConnectionResult;
import com.huawei.opengauss.jdbc.jdbc.ac.exception.ALTException;
import com.huawei.opengauss.jdbc.jdbc.ac.exception.ALTUncaughtExceptionHandler;
import com.huawei.opengauss.jdbc.jdbc.ac.fan.FanTaskProcessingThread;
import com.huawei.opengauss.jdbc.jdbc.ac.fan.GnsConnectThread;
import com.huawei.opengauss.jdbc.jdbc.ac.tac.TacTracker;
import com.huawei.opengauss.jdbc.jdbc.ac.util.StringUtil;
import com.huawei.opengauss.jdbc.log.Log;
import com.huawei.opengauss.jdbc.log.Logger;
import com.huawei.opengauss.jdbc.util.GT;
import com.huawei.opengauss.jdbc.util.HostSpec;
import com.huawei.opengauss.jdbc.util.PSQLException;
import com.huawei.opengauss.jdbc.util.PSQLState;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The JDBC driver, for URLs of the form
 * jdbc:opengauss://host[:port][,host[:port]...]/database[?key=value&amp;...].
 */
public class Driver implements java.sql.Driver {
    private static Log LOGGER = Logger.getLogger(Driver.class.getName());
    private static final String URL_PREFIX = "jdbc:opengauss://";
    private static final int DEFAULT_PORT = 5432;

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        Properties props = parseURL(url, info);
        if (props == null) {
            return null;
        }
        return new PgConnection(getURLHostSpecs(props), GetUser(props), GetDatabase(props), props, url);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public java.util.logging.Logger getParentLogger() {
        return java.util.logging.Logger.getLogger("com.huawei.opengauss.jdbc");
    }

    /**
     * Parses a URL into connection properties.
     *
     * @param url the URL
     * @param defaults the properties that the URL's values go over, may be null
     * @return a new Properties with the defaults' values and, over them, PGHOST and PGPORT (comma
     *         lists in host order), PGDBNAME and each URL parameter; null for a URL of another form
     * @throws PSQLException for a port that is not a number
     */
    public static Properties parseURL(String url, Properties defaults) throws PSQLException {
        if (url == null || !url.startsWith(URL_PREFIX)) {
            return null;
        }
        Properties props = new Properties();
        if (defaults != null) {
            for (String name : defaults.stringPropertyNames()) {
                props.setProperty(name, defaults.getProperty(name));
            }
        }
        String rest = url.substring(URL_PREFIX.length());
        int questionMark = rest.indexOf('?');
        String path = questionMark < 0 ? rest : rest.substring(0, questionMark);
        int slash = path.indexOf('/');
        StringBuilder hosts = new StringBuilder();
        StringBuilder ports = new StringBuilder();
        for (String server : (slash < 0 ? path : path.substring(0, slash)).split(",")) {
            HostSpec hostSpec = parseHostSpec(server);
            hosts.append(hosts.length() == 0 ? "" : ",").append(hostSpec.getHost());
            ports.append(ports.length() == 0 ? "" : ",").append(hostSpec.getPort());
        }
        props.setProperty(PGProperty.PG_HOST.getName(), hosts.toString());
        props.setProperty(PGProperty.PG_PORT.getName(), ports.toString());
        props.setProperty(PGProperty.PG_DBNAME.getName(), slash < 0 ? "" : decode(path.substring(slash + 1)));
        if (questionMark >= 0) {
            for (String param : rest.substring(questionMark + 1).split("&")) {
                int equals = param.indexOf('=');
                if (!param.isEmpty()) {
                    props.setProperty(equals < 0 ? param : param.substring(0, equals),
                            equals < 0 ? "" : decode(param.substring(equals + 1)));
                }
            }
        }
        return props;
    }

    /**
     * Parses host[:port], with port 5432 when it is left out.
     */
    private static HostSpec parseHostSpec(String server) throws PSQLException {
        int colon = server.lastIndexOf(':');
        if (colon < 0) {
            return new HostSpec(server, DEFAULT_PORT);
        }
        String port = server.substring(colon + 1);
        try {
            return new HostSpec(server.substring(0, colon), Integer.parseInt(port));
        } catch (NumberFormatException e) {
            throw new PSQLException(GT.tr("Invalid port number: {0}", port), PSQLState.INVALID_PARAMETER_VALUE);
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Returns the hosts of the parsed URL.
     *
     * @param props the properties that parseURL gave
     * @return the hosts with their ports, in the order of the URL; none when PGHOST is not set
     */
    public static HostSpec[] getURLHostSpecs(Properties props) {
        String hosts = PGProperty.PG_HOST.get(props);
        String ports = PGProperty.PG_PORT.get(props);
        if (hosts == null || ports == null) {
            return new HostSpec[0];
        }
        String[] hostList = hosts.split(",");
        String[] portList = ports.split(",");
        HostSpec[] hostSpecs = new HostSpec[hostList.length];
        for (int i = 0; i < hostList.length; i++) {
            hostSpecs[i] = new HostSpec(hostList[i], Integer.parseInt(portList[i]));
        }
        return hostSpecs;
    }

    /**
     * Returns the user of the connection.
     *
     * @param props the connection properties
     * @return the user, "" when none is set
     */
    public static String GetUser(Properties props) {
        return PGProperty.USER.get(props);
    }

    /**
     * Returns the database of the connection.
     *
     * @param props the properties that parseURL gave
     * @return the database of the URL
     */
    public static String GetDatabase(Properties props) {
        return PGProperty.PG_DBNAME.get(props);
    }

    /**
     * Opens the GNS session of the connection's cluster, and starts handling its events.
     *
     * @param props the connection properties, with altClusterId and gnsServers
     * @return whether the session was opened and the cluster's nodes received
     */
    public static synchronized GnsConnectionResult makeGnsConnection(Properties props) {
        String altClusterId = props.getProperty("altClusterId");
        List<HostSpec> gnsServers = new ArrayList<>();
        try {
            String servers = PGProperty.GNS_SERVERS.get(props);
            for (String server : StringUtil.isEmpty(servers) ? new String[0] : servers.split(",")) {
                gnsServers.add(parseHostSpec(server));
            }
            GnsConnectThread gnsConnectThread = new GnsConnectThread(props, gnsServers, altClusterId);
            gnsConnectThread.execute();
            TacTracker.addGnsConnectThread(gnsConnectThread, altClusterId);
            FanTaskProcessingThread fanTaskProcessingThread = new FanTaskProcessingThread(
                    "FanTaskProcessingThread-" + altClusterId, gnsConnectThread.getFanTaskQueue());
            fanTaskProcessingThread.setDaemon(true);
            fanTaskProcessingThread.setUncaughtExceptionHandler(new ALTUncaughtExceptionHandler());
            fanTaskProcessingThread.start();
            TacTracker.activeTacCluster(altClusterId);
            return new GnsConnectionResult(true);
        } catch (ALTException | PSQLException e) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("Can't open the gns session of " + altClusterId + ", gnsServers " + gnsServers + ": "
                        + e.getMessage());
            }
            return new GnsConnectionResult(false);
        }
    }
}
