/* Stand-in for the org.experlog framework, written from its callers in com.solvarel. */
package org.experlog.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.experlog.base.ESServletRequest;
import org.experlog.base.OpenClient;
import org.experlog.openeas.api.DataObject;
import org.experlog.util.ESDbMapper;

/**
 * One row of a table: its columns (by upper case name, so names match in any case) and values.
 */
public class ESDbObject implements DataObject
{
    protected OpenClient session_;
    protected ESDbMapper map_;
    private final String table_;
    private final Map<String, String> values_ = new LinkedHashMap<String, String>();

    /** Reads the current row of rs; with rs null, a new empty row of the table. */
    public ESDbObject(OpenClient session, String table, ResultSet rs) throws SQLException
    {
        session_ = session;
        map_ = session.getDbMapper();
        table_ = map_.getTable(table);
        if (rs != null) {
            read(rs, true);
            return;
        }
        Connection c = session.getConnection(null);
        try (Statement st = c.createStatement();
             ResultSet empty = st.executeQuery("SELECT * FROM " + table_ + " WHERE 1=0")) {
            read(empty, false);
        } finally {
            session.closeConnection(c, null);
        }
    }

    private void read(ResultSet rs, boolean withValues) throws SQLException
    {
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++)
            values_.put(md.getColumnName(i).toUpperCase(), withValues ? rs.getString(i) : null);
    }

    public String get(String name) throws SQLException
    {
        return values_.get(name.toUpperCase());
    }

    /** The value as a number, 0 when null. */
    public double getDouble(String name) throws SQLException
    {
        String v = get(name);
        return v == null ? 0. : Double.parseDouble(v);
    }

    public void set(String name, String value)
    {
        values_.put(name.toUpperCase(), value);
    }

    /** Takes the request parameters that name columns of the table. */
    public void setFromRequest(ESServletRequest req)
    {
        Enumeration en = req.getParameterNames();
        while (en.hasMoreElements()) {
            String name = (String) en.nextElement();
            if (values_.containsKey(name.toUpperCase()))
                set(name, req.getParameter(name));
        }
    }

    /** The INSERT statement of the row's non-null values, quoted with sqlEncode. */
    public String insertQuery()
    {
        StringBuffer cols = new StringBuffer();
        StringBuffer vals = new StringBuffer();
        for (Map.Entry<String, String> e : values_.entrySet()) {
            if (e.getValue() == null) continue;
            if (cols.length() > 0) { cols.append(','); vals.append(','); }
            cols.append(e.getKey());
            vals.append('\'').append(session_.sqlEncode(e.getValue())).append('\'');
        }
        return "INSERT INTO " + table_ + "(" + cols + ") VALUES(" + vals + ")";
    }

    /** Updates the row's columns where the given condition holds. */
    public void saveChanges(String where) throws SQLException
    {
        StringBuffer sql = new StringBuffer("UPDATE " + table_ + " SET ");
        for (Iterator<String> it = values_.keySet().iterator(); it.hasNext(); )
            sql.append(it.next()).append(it.hasNext() ? "=?," : "=?");
        Connection c = session_.getConnection(null);
        try (PreparedStatement st = c.prepareStatement(sql + " WHERE " + where)) {
            int i = 1;
            for (String v : values_.values())
                st.setString(i++, v);
            st.executeUpdate();
        } finally {
            session_.closeConnection(c, null);
        }
    }
}
