package com.solvarel.shop;

import com.solvarel.base.ESClient;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Category;
import org.experlog.db.ESDbObject;
import org.experlog.util.ESCategory;

/**
 * This class has the representation of one product code within the application.<br>
 * By default, the structure of the table containing the products is defined within
 * the class ESProductFactory.<br>
 * The modification of one or more characteristic properties are implemented by
 * the Open/eServer development suite: the ESDbObject class provides the needed
 * properties for this class.<br>
 * @see	ESProductFactory,ESDbObject.
 */
public class ESProduct extends ESDbObject {

	Category logger = null; 
	/** 
     	* Creates a new instance of ESProduct, according to ResultSet.
     	* @param session current session handler.
     	* @param rs the ResultSet representing the product characteristics.
     	* @exception SQLException 
     	* @see java.sql.ResultSet
     	*/
    	protected ESProduct(ESClient session, ResultSet rs) throws SQLException 
    	{
        	super(session,"EProduct",rs);
		logger = ESCategory.getCategory(session.getStore().getShopName(), "solvarel.shop");
		logger.debug("ESProduct create a new Product");
    	}
	/**
	 * Save changes to the product, in the database.
	 * @exception SQLException 
	 */
    	public void saveChanges() throws SQLException
    	{
		String id = map_.getField("EProduct","ProdId");
		String val = get(id);
		saveChanges(id+"="+"'"+(val==null ? null : val.replace("'","''"))+"'");
    	}
}
