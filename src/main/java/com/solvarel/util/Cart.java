package com.solvarel.util;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.experlog.base.ESServletRequest;
import org.experlog.openeas.api.DataObject;
import org.experlog.util.Client;

/** 
  * Currently, several types of HttpCart are catalogable and supported by the framework:
  * <ul><li> Persistent, contained within the web session (entirely miscroscoped within the server).
  * 	<li> Transient (one operation "consume" the cart).
  * 	<li> RecordList (using a SQL database).
  * 	<li> HttpCookie (an encode/decode methods couple is provided aimed to a later management of HttpCookie).
  * </ul>
  * <br>
  * The way in which these different cart types are managed by the Open/eS application should
  * <u>not change</u>.
  * While each type should be configured in a singular way, by means of the associated configuration manager,
  * the whole set of the supported methods must be uniform.
  * <br>
  * Users can extend the above Cart group, catching to obtain a uniform
  * and consistent handling of the Cart objects.
 */
public interface Cart
{
    public void	setupCart(Client api) throws Exception;

    /** 
    * Open the cart (clean the cache) for access & manipulation. 
    * The Cart objects are divided in two groups:<br/>
   <ul><li><b>Transient</b>: If this method is called, the cart is immutable with this respect
    * 	(it is considered as a 
    * 	<br/>
   <ul><li> a read-only object
    * 	<li> a object that still has linked resources (thus cannot be copied regularly).
  </ul><br/>
    * 	<li><b> Persistent</b>: In options field, you can also specify the preferred restore method;
    * 	If after the creation of the Cart class it is able to get the related object,
    * 	then this object is treated as the current cart.
   </ul><br/>
    */
    public void open() throws SQLException;

    /** 
     * Close the cart (clean the cache) for access & manipulation. 
     * If the cart is persistent and is not a transient one,
     * the object itself is stored after any modification.
     */
    public void close() throws SQLException;
    /**
      * Scroll forward (one by one, using the next() method), through all the elements
      * of the cart. No item is returned here.
      * @return true if there are more cart items to be read, false otherwise
      * @exception SQLException
      */
    public boolean next() throws SQLException;
    /**
      * returns true if data available (i.e. non null), false otherwise.
      * @return true if data available.
      * @exception SQLException 
      */
    public boolean dataAvailable() throws SQLException;

    /** Return the object. Items returned by this method depend from
      *   * the actual type of implementation of the Cart.
      *    * @return a DataObject representing the cart entry (Order,ESProduct,etc)
      *     * @exception SQLException 
      *      */
    public DataObject getTuple() throws SQLException;
    /** Get the (supposed) order ID. This identifier is generated
      * on Open operations: it is univocally associated with the client
      * (web session) that opened the cart (thus, for a transient
      * cart only).
      * Note that this identifier can be obtained either if
      * the cart is a transient type, either if it is persistent type.
      * The return value for persistent cart is <b>null</b>.
      *   */
    public String getOrderId();
    /** An Enumeration code containing objects of type ESStoreItem (thus explicitely not using
      *   * extended objects in the Hashtable because they are transient and they have to be constructed
      *     * upon "open" operation).
      *       */
    public Enumeration list();
    /**
     * Get the value of a given user information for the Cart.
     * @param attname the attribute to be returned
     * @return the attribute value
     */
    public String getUInfo(String attname);
    /**
     * Set the value of a given attribute for the Cart.
     * @param attname the attribute to be modified
     * @param	value the new attribute value
     */
    public void setUInfo(String attname, String value);

    /**
      * This method extracts the information from the given request,
      *   * contrarily from the fields from the Cookie and Open/eServer Log (if the cart
      *     * is a transient type).
      *      * @param r the servlet request (with user customizations)
      *       */
    public void setUInfoFromRequest(ESServletRequest r);
    public void configure(Hashtable conf);
    public Hashtable getConfig();
    public String addItem(String itemId, Hashtable attributes) throws SQLException;
    public int getItemCount() ;
    public int getLineCount() ;

    public void setQty(String itemId, Hashtable attributes,int qty) ;
    public void setQty(String itemId, int qty);

    /**
      * Set the price of one line item.  This
      *   * value can be used if the line contains only one item (i.e.
      *     * if no options are configured for this item.
      *       	* */
    public void setPrice(String itemId, double price);
    public int getItemIndex();

    public void  setTaxZone(String zone);
    public String  getTaxZone();
    public void  setDiscountCode(String code) ;
    public String  getDiscountCode() ;
    public void  setShippingZone(String zone) ;
    public void setShippingMode(String mode) ;
    public String  getShippingZone();
    public String 	 getShippingMode() ;
    public String getInternetSecurePString() throws Exception;

    /**
     * Clear the cart.
     */
    public void empty() throws SQLException;
    /**
     * Clear the cart; if reset is true, clear also extra info.
     * @param reset if true, clear extra.
     */
    public void empty(boolean reset) throws SQLException;
    /**
     * The same as empty(reset), with close
     */
    public void clear(boolean reset) throws SQLException;
    /**
     * Empty the cart: if itm is true, remove content, if reset is true, remove extra.
     * @param itm set to remove items
     * @param reset set to remove extra info.
     */
    public void empty(boolean itm, boolean reset) throws SQLException;
    /**
     * Check if the order has been pre-saved.
     */
    public boolean isPreOrdered();
    /**
      * Provide a customized Valido check method: this method does not generate
      * any HTML code, but:
      *   *   - returns false if any check fails (doing this with obejcts extending ESQueryObject)
      *     *   - store the data in the Order table pre-ordered state (O=order, P=pre-order).
      *       */
    public Order preOrder(ESServletRequest r) throws Exception;

    /**
      * Returns the record stored upon the preceeding program run.
      */
    public Order getPreOrder();

    public void	dropPreOrder();

    public double getBasePrice() throws Exception ;
    public double getTotalPrice() throws Exception ;
    public double getTax() throws Exception ;
    public double getShippingCost() throws Exception ;
    public double getDiscount() throws Exception ;

    /** 
      * Return a string representing the attname query attribute.
      *   * The following fields can be obtained (parameters are pairs "attribute=value"):
      *     * <ul><li> OrderId. The current Cart/Order ID
      *         * <li> Trace.
      *             * <li> Total. The calculated total price of the order.
      *                 * <li> Subtotal. The Subtotal is calculated by adding the related price of each item in the cart. The subtotal does not include
                         * taxes, shipping costs, and discounts
                          * <li> NumItems. The number of items currently in the cart.
      *                 * <li> Lines. The number of product lines <i>currently</i> in the cart
                             * (1 to n means byproduct lines, if exist).
                              * <li> Tax. The calculated total tax of the order.
      *                 * <li> Discounts. The calculated total value of all discounts applied to the order.
                               * <li> Shipping. The calculated total shipping cost of the order.
       *                 * </ul>
       *
       *                   * <br>The list of these parameters can be further extended by defining
                             * the "extendedAttributes" list in the system.properties associated to the shop.
      */
    public String get(String attname) throws SQLException;

    /**
      * If the cart object does not reference a valid DB cart object.
      */
    public boolean isTransient();
    public String save() throws Exception;

    /**
      * Save the current cart in the Open/eServer environment.
      *   * @param restoreId the restore command identifier.
       *    */
    public String save(String restoreId) throws Exception;

    /**
      * Restore the current cart from a previously saved data in the Open/eServer environment.
      *   * Note that if the Cart is already initialized, it is internally reset.
      *     * Do this only at application start-up.
      *       * @param ref the storage identifier, as returned by ESCart.save.
      *	        */
    public void restore(String ref) throws Exception;

    /**
      * When storing in a Cookie, higher level (e.g. Request) has also to create
      *   * the associated HTTP Header.
      *     * This method return a string which value can be placed on a Cookie followed
      *       * by the values of Timeout, Domain and Path (-- or nothing, for Transient Cart!!! --)
      *         * @return the encoded value of this order
      *	 	 */
    public String encodeHeader();

    /**
      * Decode the cart from a value previously produced by encodeHeader.
	     *	* @return true the best copy is the one that is currently stored in memory
	     */
    public boolean	decodeHeader(String s) throws SQLException;
    public void		finalize();
}
