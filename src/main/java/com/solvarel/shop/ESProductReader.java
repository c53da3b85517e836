package com.solvarel.shop;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import org.apache.log4j.Category;
import org.experlog.base.OpenClient;
import org.experlog.db.ESDbObject;
import org.experlog.openeas.api.DataObject;
import org.experlog.util.ESCategory;

/**
 * This class has the representation of one product code. The main differences
 * between this class and the ESProduct are:<ul>
 * <li> The ESProductReader provides some features that can be useful in a
 * "read-only" environment.
 * <li> This class doesn't require a store object to be created, that makes it 
 * more independent.
 * </ul>
 * By default, the structure of the table containing the products is defined within
 * the class ESProductFactory.<br>
 * @see	ESProductFactory,ESProduct.
 */
public class ESProductReader implements DataObject
{
	
	OpenClient session_ = null;
	String	prodid_     = null;
	String	neproduct_  = "EProduct";
	String	nprodid_    = "ProdId";
	String	nname_	    = "Name";
	String	nprice_	    = "Price";
	String	nrate_	    = "Rate";
	String	npricetable_= "EPriceList";
	ESDbObject dbo_     = null;
        Category logger; 

	/**
	 * Constructor for the ESProductReader component. The session has to be an
	 * already opened and configured Client Application, while the product id is
	 * supposed to be the one defined for the current object.<br>
	 * These two are the <b>only mandatory parameters</b> for the create phase.
	 * @param session already opened client application
	 * @param prodid the product identifier that is paied attention to
	 * @exception	SQLException 
	 */
	public ESProductReader(OpenClient session,String prodid) throws SQLException
	{
		logger = ESCategory.getCategory(session.getAppName(), "solvarel.shop");
		logger.debug("ESProductReader constructor");
		session_ = session;
		prodid_  = prodid;
	}
	/**
	 * Configure this ESProductReader and load the product data. If this method is
	 * not called explicitly, it is called with default settings on first access.<br>
 	  * The following fields could be redefined:
 	  * <ul>
 	  * <li> Table; default is EProduct
 	  * <li> ProdId; default is ProdId
 	  * <li> Name; default is Name
 	  * <li> Price; default is Price
 	  * </ul>
 	 * @param conf the defined DataObject fields that can be customized.
	 * @exception SQLException if no such product exists
         * @see org.experlog.openeas.api.DataObject
	 */
	 public void configure(Hashtable conf) throws SQLException
	 {
	    logger.debug("ESProductReader configure");
		if(conf!=null)
		{	
	  	logger.debug(conf.toString());
		String s;
		if( (s=(String)conf.get("Table") )!=null) 	neproduct_  = s;
		if( (s=(String)conf.get("ProdId"))!=null) 	nprodid_    = s;
		if( (s=(String)conf.get("Name") )!=null)  	nname_	    = s;
		if( (s=(String)conf.get("Price"))!=null)	nprice_	    = s;
		}
		 Connection c = null;
		 PreparedStatement st = null;
		 try
		 {
			c = session_.getConnection(null);
			st = c.prepareStatement("SELECT * from "+neproduct_+" WHERE "+nprodid_+"=?");
			st.setString(1,prodid_);
			ResultSet rs = st.executeQuery();
			if(!rs.next())
			{
				rs.close();
				if(st!=null) st.close();
				throw new SQLException("No such product: "+
							nprodid_+"="+prodid_+" in table "+neproduct_);
			}
			dbo_ = new ESDbObject(session_,neproduct_,rs);
			rs.close();
			if(st!=null) st.close();
		}
		catch(Exception e)
		{
			throw new SQLException(e.getMessage());
		}
		finally
		{
			if(st!=null)
			try{st.close();}catch(SQLException ie){}
			session_.closeConnection(c,null);
		}
	}
	public String getProdId() throws SQLException
	{
		return prodid_;
	}
	/**
	 * Return the name of the product
	 * @return the product name.
	 * @exception SQLException 
	 */
	public String getName() throws SQLException
	{
		if(dbo_==null) configure(null);
		return dbo_.get(nname_);
	}
	/**
	 * Get the price for one product in a given price category.
	 * If pcat is set to null, get the standard price of the
	 * product. Price is taken from following sources (in order):<br>
	 * 	1. shop.Pcat cookies if available and pcat not provided<br>
	 * 	2. price or rate definition in the price category<br>
	 * 	3. default price for the product.<br>
	 * @param pcat the price category name. If null, price can be override by a valid cookie.
	 * @return the product's price.
	 * @exception SQLException 
	 */
	public double getPrice(String pcat) throws SQLException
	{
		if(dbo_==null) configure(null);
		return getPrice(pcat,null,true);
	}
	/**
	 * Get the price for one product in a given price category.
	 * If pcat is set to null, get the standard price of the
	 * product. Price is taken from following sources (in order):<br>
	 * 	1. shop.Pcat cookies if available and pcat not provided<br>
	 * 	2. price or rate definition in the price category<br>
	 * 	3. default price for the product.<br>
	 * @param pcat the price category name. If null, price can be override by a valid cookie.
	 * @param useDefault if false, return 0 if no price found
	 * @return the product's price.
	 * @exception SQLException 
	 */
	public double getPrice(String pcat,boolean useDefault) throws SQLException
        {
                if(dbo_==null) configure(null);
                return getPrice(pcat,null,useDefault);
        }

	/**
	 * Get the price for one product in a given price category.
	 * If pcat is set to null, get the standard price of the
	 * product. Price is taken from following sources (in order):<br>
	 * 	1. shop.Pcat cookies if available and pcat not provided<br>
	 * 	2. price or rate definition in the price category (and psubcat, if given)<br>
	 * 	3. default price for the product.<br>
	 * @param pcat the price category name. If null, price can be override by a valid cookie.
	 * @param psubcat the price subcategory. If null, all prices are taken into account.
	 * @param useDefault if false, return 0 if no price found
	 * @return the product's price.
	 * @exception SQLException 
	 */
	public double getPrice(String pcat,String psubcat,boolean useDefault) throws SQLException
	{
		if(dbo_==null) configure(null);
		if(pcat==null && session_!=null)
		{
			pcat   = session_.getCookie().get("shop.Pcat");
			psubcat = session_.getCookie().get("shop.Psubcat");
		}
		double price = -1.0;
		double rate  = 1.0;
		Connection c = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try
		{
			c = session_.getConnection(null);

			if(pcat==null) return dbo_.getDouble(nprice_);

			// 1. check price entry
			st = c.prepareStatement("SELECT "+nrate_+"*"+nprice_+
					" from "+npricetable_+
					" WHERE "+nprodid_+"=?"+
					" and Pcat=?"+
					(psubcat==null ? "" : " and Psubcat=?")
					);
			st.setString(1,prodid_);
			st.setString(2,pcat);
			if(psubcat!=null) st.setString(3,psubcat);
			rs = st.executeQuery();

			if(rs.next()) price=rs.getDouble(1);
			try
			{
				rs.close(); st.close(); st=null;
			} catch(Exception ie){};
			// 2. if not found, check rate entry
			if(price<=0)
			{
				st = c.prepareStatement("SELECT "+nprice_+
						" from "+npricetable_+
						" WHERE "+nprodid_+"='_rate'"+
						" and Pcat=?"+
						(psubcat==null ? "" : " and Psubcat=?")
					);
				st.setString(1,pcat);
				if(psubcat!=null) st.setString(2,psubcat);
				rs = st.executeQuery();

				if(rs.next()) rate = rs.getDouble(1);
				try
				{
					rs.close(); st.close(); st=null;
				} catch(Exception ie){};
			}
		}
		catch(SQLException e) 
		{
			throw e;
		}
		catch(Exception e) 
		{
			throw new SQLException(e.getMessage());
		}
		finally
		{
			if(st!=null) 
			try{st.close();}catch(SQLException ie){}
			session_.closeConnection(c,null);
		}

		// 3. use standard price for product
		if(price<=0)
		{
			return useDefault ? (rate*dbo_.getDouble(nprice_)) : 0.0;
		}
		else return price;
	}

	/**
	 * Get the value of a given attribute for the Product.
	 * @param attname the attribute to be returned
	 * @return the field value, as String.
	 * @exception SQLException 
	 */
	public String get(String attname) throws SQLException
	{
		if(dbo_==null) configure(null);
		if(attname.equalsIgnoreCase("name"))
			return getName();
		if(attname.equalsIgnoreCase("price"))
			return Double.toString(getPrice(null));
		return dbo_.get(attname);
	}
	/**
	 * Get the value of a given attribute for the Product.
	 * @param attname the attribute to be returned
	 * @return the field value, as double.
	 * @exception SQLException 
	 */
	public double getDouble(String attname) throws SQLException
	{
		if(dbo_==null) configure(null);
		if(attname.equalsIgnoreCase("price"))
			return getPrice(null);
		return dbo_.getDouble(attname);
	}
	/**
	 * Returns the name of the EProduct table
	 */
	public String getTable(){ return neproduct_; }
	/**
	 * Returns the name of the ProdId field
	 */
	public String getProdIdField(){ return nprodid_; }
	/**
	 * Returns the name of the Name field
	 */
	public String getNameField(){ return nname_; }
	/**
	 * Returns the name of the Price field
	 */
	public String getPriceField(){ return nprice_; }
	/**
	 * Returns the ESDbObject 
	 */
	public ESDbObject getDbObject()
	{
		if(dbo_==null){try{configure(null);} catch(Exception e){dbo_=null;}}
		return dbo_;
	}
}
