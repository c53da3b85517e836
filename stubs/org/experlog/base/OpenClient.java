/* Stand-in for the org.experlog framework, written from its callers in com.solvarel. */
package org.experlog.base;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.experlog.util.ESDbMapper;

/**
 * The framework's client session: the application it belongs to, its database access, and the
 * cookies of its last request.
 */
public abstract class OpenClient
{
    /** When the last request was given to the cookie holder. */
    protected long lastRequest_;
    private final ClientCookie cookie_ = new ClientCookie();

    protected OpenClient(HttpServletRequest req)
    {
        cookie_.setCookie(req);
    }

    public abstract String getAppName();

    /** A connection of the data source dsn, null for the main one. */
    public abstract Connection getConnection(String dsn) throws SQLException;

    public abstract void closeConnection(Connection c, String dsn) throws SQLException;

    /** Runs an update statement on the main data source. */
    public abstract void updateDB(String sql) throws SQLException;

    public abstract ESDbMapper getDbMapper();

    /** The text as it may stand between single quotes in SQL. */
    public String sqlEncode(String s)
    {
        return s == null ? null : s.replace("'", "''");
    }

    public ClientCookie getCookie()
    {
        return cookie_;
    }

    /** The cookies of the client's last request. */
    public class ClientCookie
    {
        private final Hashtable values_ = new Hashtable();

        public String get(String name)
        {
            return (String) values_.get(name);
        }

        public void setCookie(HttpServletRequest req)
        {
            values_.clear();
            Cookie[] cookies = req.getCookies();
            for (int i = 0; cookies != null && i < cookies.length; i++)
                values_.put(cookies[i].getName(), cookies[i].getValue());
            lastRequest_ = System.currentTimeMillis();
        }
    }
}
