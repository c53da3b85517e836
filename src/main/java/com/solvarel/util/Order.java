package com.solvarel.util;

import java.sql.SQLException;

/**
 * An order, as a cart keeps its preorder.
 */
public interface Order
{
    public String get(String attname) throws SQLException;
    public void set(String attname, String value);
    public void saveChanges() throws SQLException;
}
