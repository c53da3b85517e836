package com.solvarel.shop;

import com.solvarel.base.ESClient;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.apache.log4j.Category;
import org.experlog.openeas.api.DataSet;
import org.experlog.util.ESCategory;

/**
 * This class is the "common" cart price calculator.
 * To define a different policy, define a new class and instantiate it instead.
 * The ESPriceCalculator implementation is just a way to make puggable the way
 * price/discount/taxes/shipping costs are calculated, thus each e-commerce site
 * can require a differenti type of evaluation method.
 *
 */

public class ESCartPriceCalculator implements ESPriceCalculator
{
    /**
     * Set at the start of each public calculate method; the private helpers log through it and
     * rely on one of those having run first.
     */
    Category logger;
    /**
     * Returns true if the specified prices contain taxes,
     * false otherwise.
     */
    public boolean	taxIncluded(ESClient s, DataSet c) throws Exception
    {
	ESCart	cart=(ESCart)c;
	String zone=cart.getTaxZone();
	if (zone==null)  return false;
	// Only "true", trimmed and in any case, counts; a missing key means prices exclude tax.
	String	inctax=s.getAppConfiguration().get("shop.tax."+zone+".taxincluded");
	return inctax!=null && inctax.trim().equalsIgnoreCase("true");
    }

    /**
     * Calculate the cart price without taxes and shipping, after discount.
     * If the discount would bring the price to zero or below, the undiscounted price is returned.
     */
    public double	calculatePrice(ESClient s, DataSet c) throws Exception
    {
  	logger = ESCategory.getCategory(s.getStore().getShopName(), "solvarel.shop");
	ESCart	cart=(ESCart)c;
	Enumeration	items=cart.list();
	double price=0.;
	while ( items.hasMoreElements() )
	{
	    ESCartItem	it=(ESCartItem)items.nextElement();
	    price+=it.getQty()*it.getPrice();
	}
	double	ret=price-calculateDiscount(s,c);
	return ret>0.?ret:price;
    }

    /**
     * Calculate the "discount" price, positive quantity.
     * The discount is read from the EDiscount table or defined via the shop.discount.* config keys.
     */
    public double	calculateDiscount(ESClient s, DataSet c) throws Exception
    {
 	logger = ESCategory.getCategory(s.getStore().getShopName(), "solvarel.shop");
	ESCart	cart=(ESCart)c;
	String dcode=cart.getDiscountCode();
	// With code X the key is shop.discount.X.type, without a code shop.discount.type; the same
	// pattern serves rate, info and cond.
	String	type=s.getAppConfiguration().get("shop.discount."+(dcode==null?"":(dcode+"."))+"type");
	// The EDiscount table is read only when config defines no type for the code; a negative result
	// means not found or failed, and config keys apply.
	if (type==null && dcode!=null)
	{
	    double dbDiscountAmount = calculateDiscountFromDB(dcode, s, cart);
	    if (dbDiscountAmount >= 0) {
	    	return dbDiscountAmount;
	    }
	}
	if ( type == null )  type="PRICE";
	else				type=type.toUpperCase();
	Enumeration	items=cart.list();
	double price=0.;
	int	qty=0;
	while ( items.hasMoreElements() )
	{
	    ESCartItem	it=(ESCartItem)items.nextElement();
	    price+=it.getQty()*it.getPrice();
	    qty+=it.getQty();
	}
	String	ratedef=s.getAppConfiguration().get("shop.discount."+(dcode==null?"":(dcode+"."))+"rate");
	// feed back some values
	cart.setDiscountType(type);
	cart.setDiscountInfo(s.getAppConfiguration().get("shop.discount."+(dcode==null?"":(dcode+"."))+"info"));
	String	cond=s.getAppConfiguration().get("shop.discount."+(dcode==null?"":(dcode+"."))+"cond");
	// Cleared on every call so an earlier FREESHIPPING result does not persist.
	cart.setFreeShipping(false,null);	// clear freeshipping setting
	// FLAT gives the rate as a fixed amount, QTY rate times item count, PRICE rate times price,
	// CUSTOM only products matching cond; an unknown type gives no discount.
	if ( type.equals("FREESHIPPING") )
	{
	    cart.setFreeShipping(true,cond);
	    cart.setDiscountType("FREESHIPPING");
	    return 0.;
	}
	else
	if ( type.equals("FLAT") )
	    return evalWithRate(ratedef,price,true);
	else
	if ( type.equals("QTY") )
	    return evalWithRate(ratedef,qty);
	else
	if ( type.equals("PRICE") )
	    return evalWithRate(ratedef,price);
	else
	if ( type.equals("CUSTOM") )
	    return evalWithCustom("PRICE",ratedef,cond,0, 0 ,s,cart);
	else
	    return 0.;
    }

    private double calculateDiscountFromDB(String dcode, ESClient s, ESCart c) throws Exception
    {
	if (dcode == null) {
		return 0.0;
	}
	Connection conn = null;
	PreparedStatement st = null;
	double totaldiscount = 0.0;
	// Verify Discount Code in the DB
	try {
		conn = s.getConnection(null);
		// Check if code is valid from Datemin and Datemax
		st = conn.prepareStatement("select * from EDiscount where Dcode=?");
		st.setString(1, dcode);
		ResultSet rs = st.executeQuery();
		if (rs.next()) {
			String description = rs.getString("Descrip");
			String lockdescription = null;
			try {
			    lockdescription = rs.getString("Notapplicable");
			}
			catch (Exception e) {
			    lockdescription = null;
			}
			if ((lockdescription != null) && (lockdescription.length() >= 1)) {
		    	    lockdescription = description + " - " + lockdescription;
			} else {
		    	    lockdescription = description;
			}
			int maxuse = rs.getInt("Maxuse");
			// Stored as numbers and truncated to epoch milliseconds to compare with
			// currentTimeMillis.
			long datemin = (long)rs.getDouble("Datemin");
			long datemax = (long)rs.getDouble("Datemax");
			String discounttype = rs.getString("Dtype");
			if (discounttype == null) { discounttype = "PRICE"; }
			c.setDiscountType(discounttype);
			long today = System.currentTimeMillis();
			// Valid when Maxuse is positive, today is on or after Datemin, and either Datemax is
			// not after Datemin (no upper bound) or today is not past Datemax.
			if ((maxuse > 0) && (today >= datemin)&&((datemax<=datemin)||(today<=datemax))) {
			    c.setDiscountInfo(description);
			    if (discounttype.equals("FREESHIPPING")) {
				String shippingzone = rs.getString("Dcond");
				// A blank Dcond is passed on as null rather than as an empty zone name.
				if ( (shippingzone != null) && (shippingzone.trim().length() <= 0) ) { shippingzone = null; }
				c.setFreeShipping(true, shippingzone);
				totaldiscount = 0.0;
			    } else if (discounttype.equals("GIFT")) {
				c.setFreeShipping(false,null);
				totaldiscount 	= 0.0;
			    } else {
				c.setFreeShipping(false,null);
				totaldiscount	= evalWithCustom(discounttype,rs.getString("Rate"),rs.getString("Dcond"),rs.getDouble("Minamount"), rs.getDouble("Minqty") ,s,c);
			    }
			} else {
			    totaldiscount = 0.0;
			    // An unusable code gives no discount, marks the cart's discount invalid and shows
			    // the Notapplicable text after the description.
			    c.setDiscountValid(false);
			    c.setDiscountInfo(lockdescription);
			}
		} else {
			// -1 sends calculateDiscount on to the config-based discount.
			totaldiscount	= -1;  // -1 means that discount is not from DB
		}
		rs.close();
		st.close();
	}
	catch (Exception e) {
		e.printStackTrace(System.err);
		totaldiscount	= -1;  // -1 means that discount is not from DB
	}
	finally {
		if (st != null) {
			try { st.close(); } catch (SQLException SQLe) { logger.error(SQLe);}
		}
		if (conn != null) {
			try {
				s.closeConnection(conn, null);
			}
			catch (SQLException SQLe) { logger.error(SQLe);}
		}
	}
	return totaldiscount;
    }

    /**
     * Return the Total TAX price, positive quantity.
     * Tax specification: flat rate per tax zone
     *		shop.tax.zone1.rate=xxx
     *		shop.tax.zone2.rate=yyy
     */
    public double	calculateTax(ESClient s, DataSet c) throws Exception
    {
  	logger = ESCategory.getCategory(s.getStore().getShopName(), "solvarel.shop");
	ESCart	cart=(ESCart)c;
	String zone=cart.getTaxZone();
	if ( zone == null )  return 0.;
	double rate=s.getAppConfiguration().getDouble("shop.tax."+zone+".rate");
	if ( rate == 0. )  return 0.;
	if ( rate < 0. )	logger.debug("Warning - negative tax rate for zone="+zone);	// just a warning
	double	shipping=0.;
	// check the shop.tax.zone.includeshipping: if it does not exists, or is set != from false, then add it
	String incship=s.getAppConfiguration().get("shop.tax."+zone+".includeshipping");
	// Shipping is taxed unless includeshipping is exactly "false", trimmed and in any case.
	if ( (incship!=null) && (incship.trim().equalsIgnoreCase("false")) )  shipping=0.;
	else shipping=calculateShippingCost(s,c);
	if ( taxIncluded(s,c))
	{
	    double  tiprice=calculatePrice(s,c)+shipping;
	    // E.g. rate 0.2 on a tax-included 120 gives 120*(1-1/1.2) = 20.
	    return tiprice*(1-1/(1+rate));	// tax part of a tax-included price
	}
	else
	    return (calculatePrice(s,c)+shipping)*rate;
    }

    	/**
         * Returns the shipping cost - according to the shipping zone and mode
         * Shipping cost specification: positive
         *
         *	The config keys are looked up for "zone", or "zone_mode" when a shipping mode is set.
         *		shop.shippingcost.YOUR_SHIP_ZONE_MODE.type= FLAT | ITEMCOUNT | QTY | PRICE | WEIGHT | WEIGHT_TABLE
         *							    WEIGHT_TABLE reads the cost out of the EShippingCost table
         *							    WEIGHT and WEIGHT_TABLE use the product column given by
         *							    shop.shippingcost.YOUR_SHIP_ZONE_MODE.weightcolumn (default Weight)
         *
         *	and defined according to the correspondent value
         *		shop.shippingcost.YOUR_SHIP_ZONE_MODE.rate=value or [rangespec1]valX1; [rangespec2]valX2; ...
         *									    rangespec uses [ ] for inclusive and ] [ for exclusive bounds;
         *									    use + to specify infinity
         *									    e.g. shop.shippingcost.zone1.rate=[0,50]21.3;]50,75] 22.8;...;]1000,+]44.9;
         *
         */
        public double	calculateShippingCost(ESClient s, DataSet c)
		throws Exception
	{
  	    logger = ESCategory.getCategory(s.getStore().getShopName(), "solvarel.shop");
	    ESCart	cart=(ESCart)c;
	    String zone=cart.getShippingZone();
	    if ( zone == null )  return 0.;
	    String mod=cart.getShippingMode();
	    // E.g. zone EU with mode express reads keys under shop.shippingcost.EU_express, and free
	    // shipping is checked for that combined name.
	    if ( mod != null )  zone=zone+"_"+mod;
	    if ( cart.getFreeShipping(zone) )
		return 0.;	// free shipping mode overwrites any specification !!!

	    String	type=s.getAppConfiguration().get("shop.shippingcost."+zone+".type");
	    if ( type == null )  type="FLAT";
	    else				type=type.toUpperCase();
	    String	ratedef=s.getAppConfiguration().get("shop.shippingcost."+zone+".rate");
	    if ( (type.equals("FLAT"))  )
		return evalWithRate(ratedef,calculatePrice(s,c),true);	// just add the same shipping cost for the provided shipping zone
	    else
	    if ( type.equals("ITEMCOUNT") )
	    {
		Enumeration	items=cart.list();
		int		cnt=0;
		double 		cost=0.;
		while ( items.hasMoreElements() )
		{
		    ESCartItem	it=(ESCartItem)items.nextElement();
		    // Each unit is charged rate times its running count: a plain rate 2 on three units
		    // gives 2*1+2*2+2*3 = 12.
		    for (int i=0;i<it.getQty();i++)
		    cost+=evalWithRate(ratedef,++cnt);
		}
		return cost;
	    }
	    else
	    if ( type.equals("QTY") )
	    {
		Enumeration	items=cart.list();
		int		qty=0;
		while ( items.hasMoreElements() )
		{
		    ESCartItem	it=(ESCartItem)items.nextElement();
		    qty+=it.getQty();
		}
		return evalWithRate(ratedef,qty);
	    }
	    else
	    if ( type.equals("PRICE") )
		return evalWithRate(ratedef,calculatePrice(s,c));
	    else
	    if ( (type.equals("WEIGHT")) || (type.equals("WEIGHT_TABLE")) )
	    {
		Enumeration items=cart.list();
		double 		w=0;
		String weightcol=s.getAppConfiguration().get("shop.shippingcost."+zone+".weightcolumn");
		if ( weightcol == null )  weightcol="Weight";
		while ( items.hasMoreElements() )
		{
		    ESCartItem	it=(ESCartItem)items.nextElement();
		    try {
			    // An item whose product reader or weight column cannot be read adds no weight.
			    w+=it.getProductReader().getDouble(weightcol)*it.getQty();
		    }
		    catch(Exception e) {
		    	logger.error("ESCartPriceCalculator:calculateShippingCost Exception during getProduct operation, accessing "+weightcol+" column");
		    	// ignore
		    }
		}
		if (type.equals("WEIGHT_TABLE"))
		{
			return evalWithWeightTable(s,zone,w);
		}
		// A range spec charges the band's fixed amount; a single value is per weight unit, e.g.
		// 1.5 on weight 4 gives 6.
		return evalWithRate(ratedef,w,ratedef!=null && (ratedef.startsWith("[") || ratedef.startsWith("]")));
	    }
	    
	    // unknown type: no shipping cost
	    return 0.;
	}
	
		private double evalWithWeightTable(ESClient s,String zone,double val)
				throws Exception
		{
			Connection c = null;
			ResultSet eshippingcost;
			PreparedStatement st = null;
			double p=0.;
			try {
				c = s.getConnection(null);
				// MinWeight is inclusive and MaxWeight exclusive; the first matching row's
				// Price*Rate is used.
				st = c.prepareStatement("select Price*Rate from EShippingCost where Zone=? and "+val+">=MinWeight and "+val+"<MaxWeight");
				st.setString(1, zone);
				eshippingcost = st.executeQuery();
				if (eshippingcost.next())
				{
					p=eshippingcost.getDouble(1);
					eshippingcost.close();
					st.close();
				}
				else
				{
					eshippingcost.close();
					st.close();
					throw new SQLException("WEIGHT ["+val+"] Out of interval or Zone ["+zone+"] unknown: can't calculate shipping costs");
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			finally  {
				if (st != null) {
					try { st.close(); } catch (SQLException SQLe) { logger.error(SQLe);}
				}
				s.closeConnection(c,null);
			}
			return p;
		}

	private double	evalWithRate(String ratedef, double val)
		throws Exception
	{
	    return evalWithRate(ratedef,val,false);
	}

	private double	evalWithRate(String ratedef, double val, boolean flat)
		throws Exception
	{
	    if ( ratedef==null )  return 0.;
	    // Negative values are evaluated by magnitude.
	    if ( val < 0. )  val=-val;
	    if ( ratedef.startsWith("[") || ratedef.startsWith("]") )
	    {
		// E.g. "[0,50]21.3;]50,75] 22.8" with 60: only the second band matches, giving 22.8 flat
		// or 22.8*60 = 1368; the first matching band wins.
		StringTokenizer		st=new StringTokenizer(ratedef,";");
		while ( st.hasMoreTokens() )
		{
		    String ratespec=st.nextToken();
		    StringTokenizer str = new StringTokenizer(ratespec," =");
		    if ( ! str.hasMoreTokens() )  throw new Exception("Wrong interval+rate specification");
		    String intspec=str.nextToken();
		    boolean	inc_low=intspec.startsWith("[");
		    boolean	inc_hi=intspec.endsWith("]");
		    StringTokenizer	st2=new StringTokenizer(intspec,"[],");
		    if ( ! st2.hasMoreTokens() )  throw new Exception("Wrong interval specification");
		    double  low=Double.parseDouble(st2.nextToken());
		    double hi=0;
		    if ( ! st2.hasMoreTokens() )  throw new Exception("Wrong interval specification");
		    String hispec=st2.nextToken();
		    if ( hispec.equals("+") )	hi=Double.POSITIVE_INFINITY;
		    else
			    hi=Double.parseDouble(hispec);
		    boolean	inside = inc_low?(val>=low):(val>low);
		    inside=inside && (inc_hi?(val<=hi):(val<hi));
		    if ( inside )
		    {
			if ( ! str.hasMoreTokens() )  throw new Exception("Wrong interval+rate specification");
			String	srate=str.nextToken();
			double	rate=Double.parseDouble(srate);
			return flat?rate:rate*val;
		    }
		}
		// A value in no band is an error, not a zero cost.
		throw new Exception("Value outside of all rate intervals");
	    }
	    else // simple single value
	    {
	    // A non-numeric single rate throws NumberFormatException.
	    double rate=Double.parseDouble(ratedef);
	    return flat?rate:rate*val;
	    }
	}
	/**
	 * Sums price times quantity over cart items whose product row also meets cond; any exception
	 * yields 0.
	 */
	private double	evalWithCustom(String type,String ratedef, String cond, double minAmount, double minQty, ESClient s,ESCart cart)
	{
	    if ( ratedef==null )  return 0.;
	    Connection c = null;
	    ResultSet rset;
	    PreparedStatement st = null;
	    try
	    {
		Enumeration	items=cart.list();
		double amount=0.;
		double qty=0.;
		double rate=0.;

		c = s.getConnection(null);
		while ( items.hasMoreElements() )
		{

		    ESCartItem	it=(ESCartItem)items.nextElement();
		    st = c.prepareStatement("select * from EProduct where ProdId=?" +
		    	((cond==null || cond.length()<=0) ? "" : (" and "+cond)));
		    st.setString(1, it.getProdId());
		    rset = st.executeQuery();

		    try {
			rate=Double.parseDouble(ratedef);
		    }
		    catch (NumberFormatException nfe)
		    {
			// An unparsable rate becomes 0, so the result is 0.
			logger.error("evalWithCustom()"+":" + ratedef+": Not a double value");
			rate=0.;
		    }
		    try {
			    if (rset != null && rset.next() && ratedef!=null)
			    {
				qty += it.getQty();
				amount+=it.getPrice()*it.getQty();
			    }
		    }
		    catch(SQLException ee) {
		    	logger.error(ee.getMessage());
		    }
		    rset.close();
		st.close();
		}

		// Check amount value
		if (amount<=0 || amount<minAmount || qty<minQty)   return 0.;
		// E.g. amount 80 with rate 0.1 gives 8; FLAT returns the rate itself.
		return "FLAT".equals(type)?rate:(amount)*rate;
	    }
	    catch (Exception sql)
	    {
		logger.error("impossible to query DB");
		return 0.;
	    }
	    finally {
				if (st != null) {
					try { st.close(); } catch (SQLException SQLe) { logger.error(SQLe);}
				}
				if (c != null) {
					try {
						s.closeConnection(c, null);
					} catch (SQLException SQLe) { logger.error(SQLe);}
				}
			}
	}	
}
