/*
 * Customer record backed by the ECustomer table and built from a result-set row. saveChanges
 * writes it back, matching on the column mapped to CustId.
 */
package com.solvarel.shop;

import com.solvarel.base.ESClient;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Category;
import org.experlog.db.ESDbObject;
import org.experlog.util.ESCategory;

/**
 * This is a customer object.
 *
 */

public class ESCustomer extends ESDbObject
{
    Category logger;
    protected ESCustomer(ESClient session, ResultSet rs) throws SQLException
    { 
	super(session,"ECustomer",rs);
	logger = ESCategory.getCategory(session.getStore().getShopName(), "solvarel.shop");
	logger.debug("ESCustomer create a new customer");
    }

    public void	saveChanges()
	throws SQLException
    {
	String id=map_.getField("ECustomer","CustId");
	// The key value is SQL-encoded by the session and always quoted as a string literal in the
	// where clause.
	super.saveChanges(id+"='"+session_.sqlEncode(get(id))+"'");
    }
}
