/* Stand-in for the org.experlog framework, written from its callers in com.solvarel. */
package org.experlog.util;

import java.sql.SQLException;
import java.util.Properties;

/**
 * The configuration of one application (a store), read from its Properties.
 * The session timeout is the "timeout" key in seconds (default 1800), the client limit the
 * "maxclients" key (default 1000).
 */
public class AppConfiguration
{
    final Properties props_;
    private final String name_;

    public AppConfiguration(String name, Properties props, boolean onWindows, String conffile, String basedir)
    {
        name_ = name;
        props_ = props;
    }

    public String getName()
    {
        return name_;
    }

    /** The value of the key, or null. */
    public String get(String key) throws SQLException
    {
        return props_.getProperty(key);
    }

    /** The value of the key as a number, 0 when missing. */
    public double getDouble(String key)
    {
        String v = props_.getProperty(key);
        return v == null ? 0. : Double.parseDouble(v.trim());
    }

    public int getTimeout()
    {
        return Integer.parseInt(props_.getProperty("timeout", "1800").trim());
    }

    public int getMaxClients()
    {
        return Integer.parseInt(props_.getProperty("maxclients", "1000").trim());
    }
}
