package com.huawei.opengauss.jdbc;

import java.util.Properties;

/**
 * The connection properties that the driver reads, each with its name and default.
 */
public enum PGProperty {
    /**
     * Whether the connection takes part in ALT (GNS session, FAN events, FCF, TAC).
     */
    ENABLE_ALT("enableAlt", "false"),
    /**
     * The ALT level: "C" for FCF, "P" for TAC.
     */
    ALT_LEVEL("altLevel", null),
    /**
     * The cluster's GNS, as host:port[,host:port].
     */
    GNS_SERVERS("gnsServers", null),
    USER("user", ""),
    PASSWORD("password", ""),
    /**
     * The hosts of the URL, comma separated.
     */
    PG_HOST("PGHOST", null),
    /**
     * The ports of the URL, comma separated, in host order.
     */
    PG_PORT("PGPORT", null),
    /**
     * The database of the URL.
     */
    PG_DBNAME("PGDBNAME", null);

    private final String name;

    private final String defaultValue;

    PGProperty(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the value of this property.
     *
     * @param properties the connection properties
     * @return the value, or the default when it is not set
     */
    public String get(Properties properties) {
        return properties.getProperty(name, defaultValue);
    }

    /**
     * Returns the value of this property as a boolean.
     *
     * @param properties the connection properties
     * @return true when the value, or the default, is "true" in any case
     */
    public boolean getBoolean(Properties properties) {
        return Boolean.parseBoolean(get(properties));
    }
}
