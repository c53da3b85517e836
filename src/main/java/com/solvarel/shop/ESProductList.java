package com.solvarel.shop;

import com.solvarel.base.ESClient;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class has the representation of a list of product codes within the application.<br>
 * By default, the structure of the table containing the products is defined within
 * the class ESProductFactory.<br>
 * Moving within the product list is rather standard: from one item to the next using
 * the method next(); and closing one list releasing all related resources using the method
 * close().<br>
 * @see	ESProductFactory, java.sql.ResultSet.
 */
public class ESProductList
{
    ESClient session_;
    ResultSet rs_;
    Connection con_ = null;
    /**
     * Constructor for the ESProductList, setting the session handler and the
     * related ResultSet.
     * @param c the session handler
     * @param r the ResultSet representing the product changes.
     * @param con the jdbc connection instance for this session
     */
    protected ESProductList(ESClient c, ResultSet r, Connection con)
    {
        session_= c;
        rs_     = r;
	con_	= con;
    }
    /**
     * Retrieves the product at the next location the list.
     * @return the next product in the list, <b>null</b> if none exist.
     * @exception SQLException 
     * @see ResultSet
     */
    public ESProduct next() throws SQLException
    { 
      if(!rs_.next()) return null;
      return new ESProduct(session_,rs_); 
    }
    /**
     * Close the current product list and release any database resources.
     */
    public void close() throws SQLException
    {
	Statement st = rs_.getStatement();
	rs_.close();
	if(st!=null) st.close();
	session_.closeConnection(con_,null);
    }

}
