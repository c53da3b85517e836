/* Stand-in for the org.experlog framework, written from its callers in com.solvarel. */
package org.experlog.util;

import java.sql.Connection;
import java.sql.SQLException;

/** The JDBC connections of a shop; a null data source name is the main one. */
public interface ConnectionPool
{
    public void setShopConfig(AppConfiguration conf, String name);
    public Connection getConnection(String dsn) throws SQLException;
    /** Gives back a connection taken with getConnection; null is ignored. */
    public void closeConnection(Connection c, String dsn) throws SQLException;
}
