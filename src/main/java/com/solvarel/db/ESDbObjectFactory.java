package com.solvarel.db;

import java.sql.SQLException;

import org.experlog.db.ESDbObject;

/**
 * A factory of the rows of one table.
 */
public interface ESDbObjectFactory
{
    public ESDbObject getDbObject(String id) throws SQLException;
}
