/* Stand-in for the org.experlog framework, written from its callers in com.solvarel. */
package org.experlog.util;

/**
 * Maps logical table and field names to physical ones, from the keys "dbmap.Table" and
 * "dbmap.Table.Field" of a configuration; a name without such a key is kept.
 */
public class ESDbMapper
{
    private final AppConfiguration conf_;

    public ESDbMapper(AppConfiguration conf)
    {
        conf_ = conf;
    }

    public String getTable(String table)
    {
        return conf_.props_.getProperty("dbmap." + table, table);
    }

    public String getField(String table, String field)
    {
        return conf_.props_.getProperty("dbmap." + table + "." + field, field);
    }
}
