package com.solvarel.shop;

import com.solvarel.base.ESClient;
import com.solvarel.db.ESDbObjectFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Category;
import org.experlog.base.ESServletRequest;
import org.experlog.db.ESDbObject;
import org.experlog.util.ESCategory;
import org.experlog.util.ESDbMapper;

/**
 * This class provides methods aimed to the creation and/or  modification of one or more products, into
 * the database associated with the shop.<p>
 *
 * This is the <i>preferred</i> method for the database access (either generic queries both 
 * specific) within the GUI of the shop: it provides a set of methods for the database
 * manipulations. The creation of the product is implemented by the ESProduct class.
 * @see	ESProduct.
 */
public class ESProductFactory implements ESDbObjectFactory
{
    ESClient session_;
    Category logger; 
    String	tabname_ = "EProduct";
    String	id_      = "ProdId";
    /** 
     * Creates a new instance of ESProductFactory.
     * @param c the current client handle.
     */
    public ESProductFactory(ESClient c)
    {
	logger = ESCategory.getCategory(c.getStore().getShopName(), "solvarel.shop");
	logger.debug("ESProductFactory creat a new ProductFactory");
	session_= c;
	ESDbMapper map = c.getDbMapper();
	id_ = map.getField(tabname_,id_);
	tabname_= map.getTable(tabname_);
    }
    /**
     * Get the product from the database.
     * @param id the "ProdId" field value.
     * @return the esdbobject created.
     * @exception SQLException 
     * @see ESProduct
     */
    public ESDbObject getDbObject(String id) throws SQLException
    {
	return getProduct(id);
    }
    /**
     * Get the product from the database.
     * @param id the "ProdId" field value.
     * @return the product created.
     * @exception SQLException 
     * @see ESProduct
     */
    public ESProduct getProduct(String id) throws SQLException
    {
        Connection c = null;
        PreparedStatement st = null;
        try
	{
        logger.debug("ESProductFactory:getProduct Get a product given its reference");
        c = session_.getConnection(null);
        st = c.prepareStatement("SELECT * from "+tabname_+" WHERE "+id_+"=?");
        st.setString(1,id);
        ResultSet rs = st.executeQuery();
        if(!rs.next())
          {
            rs.close();
            if(st!=null) st.close();
            return null;
          }
        ESProduct p = new ESProduct(session_,rs);
        rs.close();
        st.close();
        return p;
	}
	catch(Exception e)
	{
		throw new SQLException(e.getMessage());
	}
	finally 
	{
		if(st!=null) try{st.close();}catch(SQLException ie){}
		session_.closeConnection(c,null);
	}
    }
    /**
     * List products, according to a database selection criterion.
     * @param where the database selection criterion.
     * @return a ESProductList with the results.
     * @exception SQLException 
     * @see ESProductList
     */
    public ESProductList listProducts(String where) throws SQLException
    {
        Connection c = null;
        Statement st = null;
        try
	{
        logger.debug("ESProductFactory:listProducts List products, according to a database selection criterion");
        StringBuffer sql = new StringBuffer("SELECT * FROM "+tabname_);
        if(where!=null) sql.append(" WHERE "+ where);
        c = session_.getConnection(null);
        st = c.createStatement();
        ResultSet rs = st.executeQuery(sql.toString());
        return new ESProductList(session_,rs,c);
	}
	catch(Exception e)
	{
		// the list owns the connection only on success
		if(st!=null) try{st.close();}catch(SQLException ie){}
		if(c!=null) session_.closeConnection(c,null);
		throw new SQLException(e.getMessage());
	}
    }
    /**
     * Create a new product and insert it in the database, according to the characteristics
     * provided by the ESServletRequest parameter.
     * @param req the ESServletRequest containing the product characteristics.
     * @return the esproduct created.
     * @exception SQLException, Exception 
     * @see ESProduct#setFromRequest
     * @see ESProduct#insertQuery
     * @see ESClient#updateDB
     */
    public ESProduct newProduct(ESServletRequest req) throws SQLException
    {
	logger.debug("ESProductFactory:newProduct Create a new product and insert it in the database");
        try
	{
        ESProduct prod = new ESProduct(session_,null);
        prod.setFromRequest(req);
        session_.updateDB(prod.insertQuery());
        return prod;
	}
	catch(SQLException e)
	{
		logger.error("ESProductFactory:newProduct updateDB exception", e);
		throw e;
	}
	catch(Exception ee)
	{
		logger.error("ESProductFactory:newProduct catch all exception", ee);
		throw new SQLException(ee.getMessage());
	}
    }
    /**
     * Delete one product, given its Id.
     * @param id the Id of the product to be deleted.
     * @exception SQLException, Exception 
     * @see ESClient#updateDB
     * @see ESProduct
     */
    public void deleteProduct(String id) throws SQLException,Exception
    {
	logger.debug("ESProductFactory:deleteProduct Delete one product, given its Id");
        session_.updateDB("DELETE FROM "+tabname_+" WHERE "+id_+"="+"'"+(id==null ? null : id.replace("'","''"))+"'");
    }


}
