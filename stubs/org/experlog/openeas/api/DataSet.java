/* Stand-in for the org.experlog framework, written from its callers in com.solvarel. */
package org.experlog.openeas.api;

import java.sql.SQLException;

/** A set of DataObjects walked with next() and read with getTuple(). */
public interface DataSet
{
    public void open() throws SQLException;
    public void close() throws SQLException;
    /** Limits next() to the lines l to h, counted from 1. */
    public void setBoundaries(int l, int h) throws SQLException;
    public boolean next() throws SQLException;
    public boolean dataAvailable() throws SQLException;
    public DataObject getTuple() throws SQLException;
}
