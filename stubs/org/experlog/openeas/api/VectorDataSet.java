/* Stand-in for the org.experlog framework, written from its callers in com.solvarel. */
package org.experlog.openeas.api;

import java.sql.SQLException;
import java.util.Vector;

/** A DataSet over the DataObjects of a Vector; a null Vector starts an empty one. */
public class VectorDataSet implements DataSet
{
    private final Vector vector_;
    private int idx_ = -1;
    private int high_ = -1;

    public VectorDataSet(Vector v)
    {
        vector_ = (v == null ? new Vector() : v);
    }

    public Vector getVector()
    {
        return vector_;
    }

    public void open() throws SQLException
    {
        idx_ = -1;
        high_ = -1;
    }

    public void close() throws SQLException
    {
        open();
    }

    public void setBoundaries(int l, int h) throws SQLException
    {
        idx_ = Math.max(l, 1) - 2;
        high_ = h - 1;
    }

    public boolean next() throws SQLException
    {
        if ((high_ >= 0 && idx_ >= high_) || idx_ + 1 >= vector_.size())
            return false;
        idx_++;
        return true;
    }

    public boolean dataAvailable() throws SQLException
    {
        return !vector_.isEmpty();
    }

    public DataObject getTuple() throws SQLException
    {
        return (idx_ < 0 || idx_ >= vector_.size()) ? null : (DataObject) vector_.elementAt(idx_);
    }
}
