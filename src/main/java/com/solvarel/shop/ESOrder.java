package com.solvarel.shop;

import com.solvarel.base.ESClient;
import com.solvarel.base.ESStore;
import com.solvarel.util.Order;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.experlog.db.ESDbObject;

/**
 * An order: one row of the EOrder table.
 */
public class ESOrder extends ESDbObject implements Order
{
    protected ESOrder(ESClient session, ResultSet rs) throws SQLException
    {
	super(session,"EOrder",rs);
    }

    /** Returns a new order id at each call. */
    public static String makeOrdId() throws SQLException
    {
	return ESStore.makeId(null, true);
    }

    public void	saveChanges()
	throws SQLException
    {
	String id=map_.getField("EOrder","OrdId");
	super.saveChanges(id+"='"+session_.sqlEncode(get(id))+"'");
    }
}
