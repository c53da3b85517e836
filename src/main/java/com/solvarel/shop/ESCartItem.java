/*
 * Holds one shopping-cart line: product id, name, unit price, quantity, option and config tables,
 * and an optional superior item, with its subitems kept in the inherited vector. The constructor
 * loads a product reader to get the default price and name. getPrice adds the subitems' prices to
 * the item's own, and a subitem reports zero so it is not counted twice. encode flattens the item
 * into a text parameter list, and decode rebuilds it from that text. A decoded item keeps its
 * superior only as an id string, because the object link cannot be rebuilt from text.
 */
package com.solvarel.shop;

import com.solvarel.base.ESClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Category;
import org.experlog.openeas.api.DataObject;
import org.experlog.openeas.api.VectorDataSet;
import org.experlog.util.ESCategory;
import org.experlog.util.ESParamList;

/**
 * This is a VectorDataSet;
 * its vector contains the subitems.
 *
 */

public class ESCartItem extends VectorDataSet implements DataObject
{
    String		id_;
    String		prodid_;
    String		prodname_;
    double		price_;
    Hashtable		params_=null;
    Hashtable		config_=null;
    ESCartItem		superior_=null;
    /**
     * Set only by decode; getSuperiorId falls back to it while superior_ is still null.
     */
    transient String	transientsup_=null;
    ESProductReader	prod_=null;	// used mainly for attributes access
    ESClient session_;
    int qty_=1;

    /**
     * Static, so it is reassigned by every constructor to the category of that session's shop;
     * decode logs through whatever was set last.
     */
    static Category logger;

    public	ESCartItem(ESClient s, String id, String prodid,
			   Hashtable p, Hashtable conf) throws SQLException
	{
	    this(s,id,prodid,p,conf,true);
	}

    /**
     * With checkprod true, a failure to load the product propagates. With false, any exception
     * leaves prod_ null, so price_ stays 0 and prodname_ stays null unless set later.
     */
    public	ESCartItem(ESClient s, String id, String prodid,
			   Hashtable p, Hashtable conf,
			   boolean checkprod) throws SQLException
	{
	    super(null);
	    logger = ESCategory.getCategory(s.getStore().getShopName(), "solvarel.shop");
	    id_=id;
	    prodid_=prodid;
	    params_=p;
	    config_=conf;
	    session_ = s;
	    if ( checkprod )	// when not checking, the product may not exist
	    {
		prod_=new ESProductReader(s,prodid);
		prod_.configure(conf);
	    }
	    else
	    try
	    {
		prod_=new ESProductReader(s,prodid);
		prod_.configure(conf);
	    }
	    catch(Exception e) { prod_ = null; }
	    // get the product price, if any
	    if ( prod_ != null )
	    {
		price_ = prod_.getPrice(null);
		prodname_=prod_.getName();
	    }
	}

    /**
     * Sets only this side of the link; the superior must also get addInferior for its getPrice to
     * include this item.
     */
    public void	setSuperior(ESCartItem sup) // I am now subordered to you
	{
	    superior_=sup;
	}

    public ESCartItem	getSuperior() { return superior_;}
    public String	getSuperiorId(){ return superior_==null?transientsup_:superior_.getItemId();}

    public void		addInferior(ESCartItem inf)
	{
	    Vector	infs=getInferiors();
	    // If the inherited vector is null, the subitem is dropped without notice.
	    if ( infs != null )  infs.addElement(inf);
	}

    public void	removeInferior(int pos)
	{
	    Vector	infs=getInferiors();
	    // Null vectors and out-of-range positions are ignored rather than raising an error.
	    if ( infs == null || pos<0 || pos>=infs.size() )  return;
	    infs.removeElementAt(pos);
	}

    public void removeInferior(String id)
	{
	    Vector	infs=getInferiors();
	    // Removes only the first subitem with a matching id; id must not be null.
	    for (int i=0;infs!=null && i<infs.size();i++)
	    {
		if ( id.equals(((ESCartItem)infs.elementAt(i)).getItemId()) )
		{
		    infs.removeElementAt(i);
		    break;
		}
	    }
	}


    public Vector	getInferiors()
	{
	    return getVector();
	}

    public String	getItemId()
	{
	    return id_;
	}

    public ESProductReader	getProductReader()
	{
	    return prod_;
	}

    public int			getQty()
	{
	    return qty_;
	}

    public void			setQty(int qty)
	{
	    qty_=qty;
	}

    public String	getProdId()
	{
	    return prodid_;
	}


    /** Returns the price - including subitems prices */
    public double	getPrice()
	{
	    // Example: price 10 with subitems (2, qty 3) and (5, qty 1) gives 10+6+5=21, while each
	    // subitem returns 0 here.
	    if ( superior_ != null )  return 0.;		// subitems are priced by their superior
	    Vector	inf=getInferiors();
	    if ( inf == null )  return price_;
	    double fullprice=price_;
	    for (int i=0 ; i<inf.size() ; i++)
	    {
		ESCartItem it=(ESCartItem)inf.elementAt(i);
		// Uses getItemPrice, so a subitem's own subitems are not added at this level.
		fullprice+=it.getItemPrice()*it.getQty();
	    }
	    return fullprice;
	}

    /** Returns the single-item price - DOES NOT look for subitems */
    public double	getItemPrice()
	{
	    return price_;
	}

    /**
     * Multiplies by this item's quantity: 21 with qty 2 gives 42.
     */
    public double	getLinePrice()
	{
	    return getPrice()*qty_;
	}

    void setPrice(double p)
	{
	    price_=p;
	}

    public String	getProdName()
	{
	    return prodname_;
	}
    void		setProdName(String n)
	{
	    prodname_=n;
	}

    /**
     * Returns an empty string when there are no options; encode selects the parameter-list text
     * form over Hashtable.toString.
     */
    public String	getOptions(boolean encode)
	{
	    if ( params_==null )  return "";
	    if (encode)
	    {
		ESParamList pl = new ESParamList(params_);
		return pl.textencode(null);
	    }
	    else
		return params_.toString();
	}

    public void	setOptions(Hashtable options)
	{
	    params_=options;
	}

    public String getConfig(boolean encode)
	{
	    if (config_==null)  return "";
	    if (encode)
	    {
		ESParamList pl = new ESParamList(config_);
		return pl.textencode(null);
	    }
	    else
		return config_.toString();
	}

    public Hashtable	getParams()
	{
	    return params_;
	}


    ////////////////////////////// DataObject implementation

    public String get(String name) throws SQLException
	{
	    // Tries the fixed names case-insensitively, then the "Options." and "Product." prefixes,
	    // and finally a raw lookup in the options table.
	    if ( name ==  null )  return null;
	    if ( name.equalsIgnoreCase("ItemId") )  return getItemId();
	    else
	    if ( name.equalsIgnoreCase("ProdId") )  return getProdId();
	    else
	    if ( name.equalsIgnoreCase("Name") )  return getProdName();
	    else
	    if ( name.equalsIgnoreCase("Price") )  return Double.toString(getPrice());
	    else
	    if ( name.equalsIgnoreCase("ItemPrice") )  return Double.toString(getItemPrice());
	    else
	    if ( name.equalsIgnoreCase("LinePrice") )  return Double.toString(getLinePrice());
	    else
	    if ( name.equalsIgnoreCase("Qty") )  return Integer.toString(qty_);
	    else
	    if ( name.equalsIgnoreCase("Superior") )  return ( superior_==null ? null : superior_.getItemId() );
	    else
	    if ( name.equalsIgnoreCase("Options") )  return getOptions(false);
	    else
	    if ( name.toUpperCase().startsWith("OPTIONS.") )
	    {
		if ( params_==null )  return null;
		// substring(8) drops the "Options." prefix but keeps the key's case as given by the
		// caller.
		Object val=params_.get(name.substring(8));
		return val==null?null:val.toString();
	    }
	    else
	    if ( name.toUpperCase().startsWith("PRODUCT.") )
	    {
		if ( prod_ == null )  return null;
		String	nm = name.substring(8).toUpperCase();
		if ( nm.equals("PRODID") )  return prod_.getProdId();
		else
		if ( nm.equals("NAME") )  return prod_.getName();
		else
		if ( nm.equals("PRICE") )  return Double.toString(getPrice());
		// Any other product field is passed on with its original case.
		return prod_.get(name.substring(8));
	    }
	    if ( params_==null )  return null;
	    return (String)params_.get(name);
	}

    public String	encode()
	{
	    ESParamList	lst=new ESParamList();
	    // Only id and superior are URL-encoded here, and decode decodes only those two.
	    try { lst.put("id",URLEncoder.encode(id_,"UTF-8")); }
	    catch(UnsupportedEncodingException ee ) { lst.put("id",id_); }
	    lst.put("prodid",prodid_);
	    lst.put("name",prodname_);
	    lst.put("qty",Integer.toString(qty_));
	    lst.put("price",Double.toString(price_));
	    if ( superior_ != null )
		try { lst.put("superior",URLEncoder.encode(superior_.getItemId(),"UTF-8")); }
		catch(UnsupportedEncodingException ee ) { lst.put("superior",superior_.getItemId()); }
	    if ( params_ != null )
	    {
		Enumeration	en = params_.keys();
		while ( en.hasMoreElements() )
		{
		    String key = (String)en.nextElement();
		    // The 7-character "params_" prefix lets decode tell options apart from config entries.
		    lst.put("params_"+key,params_.get(key));
		}
	    }
	    if ( config_ != null )
	    {
		Enumeration	en = config_.keys();
		while ( en.hasMoreElements() )
		{
		    String key = (String)en.nextElement();
		    // Config entries use the 7-character "config_" prefix, the same length that decode
		    // strips.
		    lst.put("config_"+key,config_.get(key));
		}
	    }
	    return lst.textencode(null);
	}
    // rebuilds an item from the text produced by encode()
    public static ESCartItem	decode(ESClient s, String enc) throws SQLException
    {
	ESParamList lst = new ESParamList();
	lst.textdecode(enc, null);
	String id=null;
	try { id=URLDecoder.decode((String)lst.get("id"),"UTF-8"); }
	catch(UnsupportedEncodingException ee ) { id=(String)lst.get("id"); }
	String prodid=(String)lst.get("prodid");
	String name=(String)lst.get("name");
	String price=(String)lst.get("price");
	String qty=(String)lst.get("qty");
	String superior=(String)lst.get("superior");
	if ( superior != null )
	    try { superior=URLDecoder.decode(superior,"UTF-8"); }
	    catch(UnsupportedEncodingException ee )
	    {
		superior=(String)lst.get("superior");
	    }
	Hashtable	params=null;
	Enumeration	en = lst.keys();
	while ( en.hasMoreElements() )
	{
	    String key = (String)en.nextElement();
	    if ( key.startsWith("params_") )
	    {
		if ( params==null )  params=new Hashtable();
		// substring(7) removes "params_".
		params.put(key.substring(7),lst.get(key));
	    }
	}
	Hashtable	config=null;
	en = lst.keys();
	while ( en.hasMoreElements() )
	{
	    String key = (String)en.nextElement();
	    if ( key.startsWith("config_") )
	    {
		if ( config==null )  config=new Hashtable();
		// substring(7) removes "config_".
		config.put(key.substring(7),lst.get(key));
	    }
	}
	// checkprod is false so the item is still built if the product no longer loads; the encoded
	// name and price below then replace the product's values.
	ESCartItem it = new ESCartItem(s,id,prodid,params,config,false);
	it.transientsup_=superior;
	// Order matters: if qty fails to parse, name and price keep the product's values. If price
	// fails, qty and name are already set.
	try {
	    it.setQty(Integer.parseInt(qty));
	    it.setProdName(name);
	    it.setPrice(Double.parseDouble(price));
	} catch (NumberFormatException e) {
		logger.error("ESCartItem:decode NumberFormatException Exception : "+e);
	}
	return it;
    }

    public String	toString()
	{
	    // The encoded text form doubles as the string form, so it can be passed back to decode.
	    return encode();
	}
}
