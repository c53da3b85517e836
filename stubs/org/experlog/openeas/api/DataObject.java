/* Stand-in for the org.experlog framework, written from its callers in com.solvarel. */
package org.experlog.openeas.api;

import java.sql.SQLException;

/** One record whose attributes are read by name. */
public interface DataObject
{
    public String get(String name) throws SQLException;
}
