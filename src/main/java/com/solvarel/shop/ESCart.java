package com.solvarel.shop;

import com.solvarel.base.ESClient;
import com.solvarel.base.ESStore;
import com.solvarel.util.Cart;
import com.solvarel.util.Order;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Category;
import org.experlog.base.ESServletRequest;
import org.experlog.openeas.api.DataObject;
import org.experlog.openeas.api.DataSet;
import org.experlog.util.Client;
import org.experlog.util.ESCategory;
import org.experlog.util.ESHashtable;
import org.experlog.util.ESParamList;

/**
 * The class represents a shopping cart. It implements the DataSet and DataObject interfaces and
 * implements the functionalities for the shopping cart. An instance of this object is created
 * for every client session logged in a store.
 */

public class ESCart implements DataSet, DataObject, Cart, ESCartMBean {
   ESClient session_;
   ESCartItem current_ = null;
   ESPriceCalculator priceCalculator_;
   ESOrder preorder_ = null;
   Category logger;

   // Note that Hashtable is synchronized, while HashMap is not!
   ESHashtable content_ = new ESHashtable();
   // maps a product/superior/options key to the item id
   Hashtable bykey_ = new Hashtable(8);

   double subtotal_ = 0.;
   /**
    * Index of the line last returned by next(); -1 before the first call.
    */
   int idx_ = -1;
   int low_ = 0;
   /**
    * low_ and high_ are zero-based indexes set by setBoundaries; high_ below low_ means no upper
    * bound.
    */
   int high_ = -1;
   Enumeration set_ = null;
   String ordid_ = null;
   int itcount_ = 0;
   String taxzone_ = null;
   String shippingzone_ = null;
   String shippingmode_ = null;
   String discountcode_ = null;
   String discounttype_ = null;
   String discountinfo_ = null;
   boolean discountvalid_ = false;
   Hashtable userinfo_ = null;
   Hashtable config_ = null;
   Hashtable freeshipping_ = null;

   public ESCart() {
   }

   /**
    * Creates a new cart object initialized with client specific information.
    *
    * @param c client information
    * @throws Exception if something goes wrong
    */
   public void setupCart(Client c) throws Exception {
      logger = ESCategory.getCategory(((ESClient) c).getStore().getShopName(),
                                      "solvarel.cart");
      logger.debug("ESCart:setupCart setup a new cart");
      session_ = (ESClient) c;

      // Instantiate the correct price calculator class
      String pcclass = session_.getAppConfiguration().get(
         "shop.CartPriceCalculator");
      // Defaults to ESCartPriceCalculator. A configured class needs a public no-argument
      // constructor and must implement ESPriceCalculator, or setup fails.
      if (pcclass == null)
         pcclass = "com.solvarel.shop.ESCartPriceCalculator";
      priceCalculator_ = (ESPriceCalculator) Class.forName(pcclass).
                         newInstance();
      // empty() logs and reads the store configuration, so it must stay after logger and session_
      // are set. It also assigns the first order id and the default zones.
      empty();

      logger.debug("ESCart:setupCart a new cart is created");
   }

   /**
    * Opens the underlying product set.
    *
    * @throws SQLException if an I/O error occurs
    * @see DataSet
    */
   public void open() throws SQLException {
      // Resets iteration so the next call to next() starts from the first line and subtotal_
      // restarts at zero; close() does the same.
      set_ = null;
      current_ = null;
      subtotal_ = 0.0;
      idx_ = -1;
      high_ = -1;
      low_ = 0;
   }

   /**
    * Closes the underlying product set.
    *
    * @throws SQLException if an I/O error occurs
    * @see DataSet
    */
   public void close() throws SQLException {
      set_ = null;
      current_ = null;
      subtotal_ = 0.;
      idx_ = -1;
      high_ = -1;
      low_ = 0;
   }

   /**
    * Set the boundaries of the underlying product set.
    * Set the first and last item that will be returned by next.
    *
    * @param l lower boundary
    * @param h higher boundary
    * @throws SQLException if an I/O error occurs
    * @see DataSet
    */
   public void setBoundaries(int l, int h) throws SQLException {
      if (l <= 0)l = 0;
      low_ = l - 1;
      high_ = h - 1;
      // Calls next() until idx_ reaches low_ - 1, so the following next() returns the line at
      // index low_. Example: setBoundaries(3, 5) sets low_ to 2 and high_ to 4. It skips lines 0
      // and 1, then next() yields lines 2, 3 and 4 and returns false. Skipped lines still add to
      // subtotal_. This relies on open() having reset idx_ to -1.
      while (low_ - 1 > idx_ && next()) {}
   }

   /**
    * Selects the next product (according to boundaries) from the set.
    *
    * @return true if there is a next product, othewise false
    * @throws SQLException if an I/O error occurs
    * @see DataSet
    */
   public boolean next() throws SQLException {
      // The upper bound applies only while high_ >= low_. When h - 1 is below l - 1, the set runs
      // to the end. With l and h both 0, low_ and high_ are both -1, so the very first call
      // returns false.
      if ((high_ >= low_) && (idx_ >= high_))
         return false;
      if (set_ == null)
         set_ = content_.elements();
      boolean ret = set_.hasMoreElements();
      if (ret) {
         current_ = (ESCartItem) set_.nextElement();
         idx_++;
         // subtotal_ sums qty times unit price of every line fetched since open(), including lines
         // skipped by setBoundaries. SUBTOTAL from get() therefore depends on how far iteration
         // has gone. Example: lines of 2 x 3.50 and 1 x 10.00 give 17.0 once both are fetched.
         subtotal_ += (current_.getQty() * current_.getPrice());
      }
      return ret;
   }

   /**
    * Indicates if there are products in the cart.
    *
    * @return true if cart has items, otherwise false
    * @throws SQLException if an I/O error occurs
    * @see DataSet
    */
   public boolean dataAvailable() throws SQLException {
      return(content_.size() > 0);
   }

   /**
    * Return the current product object retrieved by next.
    *
    * @return the current ESCartItem retrieved
    * @throws SQLException if an I/O error occurs
    * @see DataSet
    */
   public DataObject getTuple() throws SQLException {
      return current_;
   }

   /**
    * Return the preorder id for the cart, that is the order id asigned
    * by the shop for the user even before he proceeds to checkout.
    */
   public String getOrderId() {
      return ordid_;
   }

   /**
    * Returns an enumeration of all the cart,s items (ESCartItem).
    * This is a fast implementation of <code>open,next,getTuple,close</code>
    */
   public Enumeration list() {
      // Bypasses idx_ and subtotal_, so it does not disturb an open/next iteration.
      return content_.elements();
   }

   /**
    * Enable/disable free shipping for a cart for a particular zone.
    * The zone is optional, and if missing then free shipping is valid
    * for all zones.
    */
   public void setFreeShipping(boolean f,
                               String zone) {
      if (freeshipping_ == null)
         freeshipping_ = new Hashtable();
      if (f)
         freeshipping_.put((zone == null ? "*" : zone), Boolean.TRUE);
      else
      if (zone == null)
         freeshipping_.clear();
      else
         freeshipping_.remove(zone);
   }

   /**
    * Returns if free shipping is enabled for a cart for a particular zone.
    */
   public boolean getFreeShipping(String zone) {
      if (freeshipping_ == null)
         return false;

      // A "*" entry makes every zone free. setFreeShipping(false, zone) removes only that zone's
      // entry, so it has no effect while "*" is present.
      if (freeshipping_.get("*") != null)
         return true;

      Boolean b = (Boolean) freeshipping_.get(zone);
      return (b == null ? false : b.booleanValue());
   }

   /**
    * Add custom user info to an order.
    *
    * @param name name/description of the attribute
    * @param val String representation of the attribute's data
    */
   public void setUInfo(String name,
                        String val) {
      if (userinfo_ == null)
         userinfo_ = new java.util.Hashtable();
      // Names are stored upper case, so lookups are case-insensitive; a null name fails.
      userinfo_.put(name.toUpperCase(), val);
   }

   /**
    * This method reads the specified servlet request object and populates the
    * order object with userinfo attributes.
    * Every HTML unput variable/evaluated variable parameter will have an
    * entry into the userinfo hashtable.
    *
    */
   public void setUInfoFromRequest(ESServletRequest req) {
      if (userinfo_ == null)
         userinfo_ = new java.util.Hashtable();
      Enumeration en = req.getParameterNames();
      while (en.hasMoreElements()) {
         String pname = (String) en.nextElement();
         userinfo_.put(pname.toUpperCase(),
                       req.getParameter(pname));
      }
   }

   /**
    * Get custom user info to an order.
    *
    * @param name name/description of the attribute
    * @return String representation of the attribute's data or null
    */
   public String getUInfo(String name) {
      if (userinfo_ == null)
         return null;
      return(String) userinfo_.get(name.toUpperCase());
   }

   /**
    * Populates a cart object with configuration data.
    *
    * @param conf a Hashtable containing the configuration info
    */
   public void configure(Hashtable conf) {
      logger.debug("ESCart:configure " + (conf == null ? "null" : conf.
                                          toString()));
      config_ = conf;
   }

   /**
    * Returns the configuration data of a cart.
    *
    * @return a Hashtable containing the configuration info
    */
   public Hashtable getConfig() {
      return config_;
   }

   /**
    * Adds the product specified by <code>prodid</code> into this cart.
    *
    * @param prodid the id of the product to be added
    * @param p a Hashtable containing the custom option variables and their values
    * @throws SQLException if an I/O error occurs
    * @return the unique Id assigned to the cart item
    * @see #setQty(String, Hashtable, int)
    */
   public String addItem(String prodid, Hashtable p) throws SQLException {
      return addItem(prodid, null, p, false);
   }

   /**
    * Adds the product specified by <code>prodid</code> into this cart.
    *
    * @param prodid the id of the product to be added
    * @param superior the item of the superior item of a combo for this product
    * @param p a Hashtable containing the custom option variables and their values
    * @param allowDups if true and if already in the cart, add a new line anyway
    * @throws SQLException if an I/O error occurs
    * @return the unique Id assigned to the cart item
    * @see #setQty(String, Hashtable, int)
    */
   public String addItem(String prodid, String superior, Hashtable p,
                         boolean allowDups) throws SQLException {
      logger.debug("ESCart:addItem add a product in the cart");

      // don't allow unique products to be added on the cart more than once
      if (content_.get(prodid) != null)
         return prodid;

      String id = null;
      ESCartItem it;

      // Check if an item with the same product info exists
      String hkey = getKey(prodid, superior, p);
      // bykey_ is never pruned when items are removed or the cart is emptied, so it can map to an
      // id no longer in content_. That case falls through to a new line, and the put below
      // repoints the key.
      if ((id = (String) bykey_.get(hkey)) != null) {
         // an item exists: fetch the reference to the item
         it = (ESCartItem) content_.get(id);
         // With allowDups an existing match still gets a new line. bykey_ then points to the
         // newest one, so setQty(prodid, p, qty) reaches only that line.
         if (it != null && !allowDups)
            return id;
      }

      // New item in the cart
      id = newId();

      // note that the configuration is applied ONLY when inserted to the cart
      it = new ESCartItem(session_, id, prodid, p, config_);
      if (superior != null) {
         // if this item belongs to a combo
         ESCartItem sup = (ESCartItem) content_.get(superior);
         // If the superior id is not in content_, the item is added unlinked. It still does not
         // count in itcount_, because superior is non-null.
         if (sup != null) {
            // A superior is specified: Add this item as an inferior to it
            it.setSuperior(sup);
            sup.addInferior(it);
         }
      }

      // Place the item after the superior, if a superior exists
      content_.putAfter(superior, id, it);
      bykey_.put(hkey, id);

      // update the number of items of the cart
      if (superior == null)
         itcount_++;

      // the cart changed! drop any preorders
      dropPreOrder();

      return id;
   }

   // remove an item and its inferiors, and drop the preorder;
   // returns the qty removed from the cart
   private int removeItem(String itemid) {
      int cnt = 0;
      ESCartItem it = (ESCartItem) content_.remove(itemid);
      if (it == null)
         return 0;

      // an item belonging to a combo does not count in the qty;
      // it is only detached from its superior
      ESCartItem sup = it.getSuperior();
      // Only a top-level item's qty is returned; the caller subtracts it from itcount_. Removing
      // an unknown id returns 0 and leaves the preorder untouched.
      if (sup == null)
         cnt += it.getQty();
      else
         sup.removeInferior(it.getItemId());

      // now loop its inferiors
      // and remove them if any
      Vector subitems = it.getInferiors();
      // Only direct inferiors are removed. They leave content_ without touching itcount_, since
      // inferiors never count.
      for (int i = 0; (subitems != null) && (i < subitems.size()); i++) {
         ESCartItem inf = (ESCartItem) subitems.elementAt(i);
         System.err.println("ITEMID=" + inf.getItemId());
         content_.remove(inf.getItemId());
      }

      // the cart changed! drop any preorders
      dropPreOrder();

      return cnt;
   }

   /**
    * Returns the item count of the cart.
    * A negative count is reset to zero.
    *
    * @return the cart's item count
    */
   public int getItemCount() {
      if (itcount_ < 0)
         itcount_ = 0;

      return itcount_;
   }

   /**
    * Returns the number of lines (unique product refs) in the cart
    * (Example: a product and its combo is 2 lines and not one). Likewise
    * two same products with different prefs are 2 different lines.
    *
    * @return the number of lines (item refs)
    */
   public int getLineCount() {
      // Counts every line, including combo inferiors, unlike getItemCount which counts only
      // top-level items.
      if (content_ == null)
         return 0;
      return content_.size();
   }

   /**
    * Update a product's options.
    *
    * @param itemid the id of the product to be updated
    * @param p a Hashtable containing the custom option variables and their values
    * @see #addItem(String, Hashtable)
    */
   public void setOptions(String itemid, Hashtable p) {
      ESCartItem it = (ESCartItem) content_.get(itemid);
      if (it != null)
         it.setOptions(p);
   }

   /**
    * Update the quantity of a product in the cart.
    *
    * @param prodid the id of the product to be updated
    * @param p a Hashtable containing the custom option variables and their values
    * @param qty the new quantity for the product
    * @see #addItem(String, Hashtable)
    */
   public void setQty(String prodid, Hashtable p, int qty) {
      logger.debug("ESCart:setQty Update the product quantity(3)");
      // Passes a null superior, so only top-level lines can be reached by product and options.
      // Combo members need setQty(itemid, qty).
      String hkey = getKey(prodid, null, p);
      // resolve the product key to the item id
      String itemid = (String) bykey_.get(hkey);
      if (itemid != null)
         setQty(itemid, qty);
   }

   /**
    * Update the quantity of a product in the cart.
    *
    * @param itemid qty of any cart item with thids id will be updated
    * @param qty the new quantity for the product
    * @see #addItem(String, Hashtable)
    */
   public void setQty(String itemid, int qty) {
      logger.debug("ESCart:setQty Update the product quantity(2)");
      // if new qty is zero or lower, then remove the item
      if (qty <= 0) {
         // removing a bunch of items in the cart (potentially with inferiors)
         itcount_ -= removeItem(itemid);

         // if no items left, empty the cart
         if (itcount_ <= 0) {
            try {
               empty();
            } catch (Exception e) {
               logger.error(
                  "ESCart:setQty Exception during empty method :" + e);
            }
         }
      } else { // qty changing is in general
         ESCartItem it = (ESCartItem) content_.get(itemid);
         if (it != null) {
            int prevq = it.getQty();
            it.setQty(qty);
            content_.put(itemid, it);
            // If no superior exists, change also the overall items' counter
            if (it.getSuperior() == null)
               itcount_ += (qty - prevq);

            // the cart changed! drop any preorders
            dropPreOrder();
         }
      }
   }

   /**
    * Update the unit price of a product in the cart.
    *
    * @param itemid id for the cart item to be updated
    * @param price the new price of the product
    * @see #addItem(String, Hashtable)
    */
   public void setPrice(String itemid, double price) {
      logger.debug("ESCart:setPrice Update the product price");
      // Zero or negative prices are ignored, so this cannot set a line to free.
      if (price <= 0.0)
         return;

      ESCartItem it = (ESCartItem) content_.get(itemid);
      if (it != null) {
         it.setPrice(price);

         // the cart changed! drop any preorders
         dropPreOrder();
      }
   }

   /**
    * Fetch the index of the line last seleted by next.
    *
    * @return the line of the item
    */
   public int getItemIndex() {
      return idx_;
   }

   /**
    * Set the tax zone for that cart - which will be used for tax calculation.
    *
    * @param zone the tax zone
    */
   public void setTaxZone(String zone) {
      taxzone_ = zone;
   }

   /**
    * Fetch the current tax zone assigned to that cart - which will be
    * used for tax calculation.
    *
    * @return the tax zone
    */
   public String getTaxZone() {
      return taxzone_;
   }

   /**
    * Set the shipping zone for that cart.
    *
    * @param zone the shipping zone
    */
   public void setShippingZone(String zone) {
      shippingzone_ = zone;
   }

   /**
    * Set the shipping mode for that cart.
    *
    * @param mod a shipping mode string. no metachars allowed here.
    */
   public void setShippingMode(String mod) {
      shippingmode_ = mod;
   }

   /**
    * Fetch the current shipping zone assigned to that cart.
    *
    * @return the shipping zone
    */
   public String getShippingZone() {
      return shippingzone_;
   }

   /**
    * Return the current shipping mode assigned to that cart.
    *
    * @return the shipping mode
    */
   public String getShippingMode() {
      return shippingmode_;
   }

   /**
    * Return an internet secure PString
    *
    * @return the internet secure PString for the cart
    */
   public String getInternetSecurePString() throws Exception {
      logger.debug("ESCart:getInternetSecurePString Encode cart content");
      // Price::Qty::Code::Description::Flags::String|Price::Qty::Code::Description::Flags::String|...n::String
      Enumeration items = list();
      StringBuffer val = new StringBuffer(
         "Price::Qty::Code::Description::Flags::SOLVAREL[" +
         session_.getClientId() + "]");
      String flags = session_.getAppConfiguration().get("pay.isec.Flags");
      if (flags == null)
         flags = "";

      while (items.hasMoreElements()) {
         ESCartItem it = (ESCartItem) items.nextElement();
         // "#########.00" always prints two decimals but no leading zero below one, e.g. 12.5
         // gives "12.50" and 0.5 gives ".50".
         DecimalFormat priceFormatter = new DecimalFormat("#########.00");
         String price = priceFormatter.format(it.getPrice());
         val.append("|" + price + "::" + it.getQty() + "::" +
                    it.getProdId() +
                    "::" + it.getProdName() + "::" + flags + "::");
      }
      double ship = getShippingCost();
      if (ship > 0.)
         val.append("|" + ship + "::1::SHIPPING::Shipping Cost::" + flags +
                    "::");

      return val.toString();
   }

   /**
    * Empty the cart's content.
    *
    * @throws SQLException if an I/O error occurs
    * @see #addItem(String, Hashtable)
    * @see #setQty(String, Hashtable, int)
    */
   public void empty() throws SQLException {
      empty(false, false);
   }

   /**
    * Empty the cart's content.
    *
    * @param keeppreorder if true, the preorder is marked as timed out
    * instead of being dropped, everything else is reset
    * @throws SQLException if an I/O error occurs
    * @see #addItem(String, Hashtable)
    * @see #setQty(String, Hashtable, int)
    */
   public void empty(boolean keeppreorder) throws SQLException {
      empty(keeppreorder, false);
   }

   /**
    * Empty the cart's content without first renewing the order id.
    *
    * @param keeppreorder if true, the preorder is marked as timed out
    * instead of being dropped, everything else is reset
    * @throws SQLException if an I/O error occurs
    * @see #addItem(String, Hashtable)
    * @see #setQty(String, Hashtable, int)
    */
   public void clear(boolean keeppreorder) throws SQLException {
      empty(keeppreorder, true);
   }

   /**
    * Empty the cart's content. In addition the cart's user-specific info is dropped.
    *
    * @param keeppreorder if true, the preorder is marked as timed out
    * instead of being dropped, everything else is reset
    * @param clear if true, the order id is not renewed before handling the preorder
    * @throws SQLException if an I/O error occurs
    * @see #addItem(String, Hashtable)
    * @see #setQty(String, Hashtable, int)
    */
   public void empty(boolean keeppreorder,
                     boolean clear) throws SQLException {
      logger.debug("ESCart:empty (2)");
      // Only items, item count, user info, zones, mode and order id are reset. The discount code,
      // free-shipping flags, config_, bykey_ and the id seed all survive emptying.
      content_.clear();
      itcount_ = 0;
      if (userinfo_ != null)
         userinfo_.clear();
      // The clear flag only skips this early renewal. Both branches below renew ordid_ again: the
      // timeout branch after a successful save, and dropPreOrder always. A cart emptied through
      // clear() still ends with a new order id unless marking the preorder fails.
      if (!clear)
         ordid_ = ESOrder.makeOrdId();

      // Fetch the default tax zone
      taxzone_ = session_.getAppConfiguration().get(
         "shop.tax.defaultzone");

      // Fetch the default shipping zone
      shippingzone_ = session_.getAppConfiguration().get(
         "shop.shippingcost.defaultzone");

      // Fetch the default shipping mode
      shippingmode_ = session_.getAppConfiguration().get(
         "shop.shippingcost.defaultmode");

      // the cart is emptied, so if it was in a pre order mode we should drop
      // this
      if (keeppreorder && isPreOrdered()) {
         try {
            preorder_.set("Status", "TIMEOUT");
            preorder_.saveChanges();
            preorder_ = null;
            ordid_ = ESOrder.makeOrdId();
         }
         // Catch exceptions thrown by either set/save
         catch (Exception ee) {
            logger.error("[" + new Date(System.currentTimeMillis()) +
                         "] ERROR WHILE EMPTYING CART" + ee);
         }
      } else
         dropPreOrder();

      dupcnt_ = 0;
   }

   /**
    * Indicates if this cart is preordered.
    *
    * Returns true if this is a preordered cart, otherwise false
    */
   public boolean isPreOrdered() {
      return(preorder_ != null);
   }

   /**
    * Pre orders this cart. Prepare a new pre-order object into the system.
    *
    * @return the order object
    * @throws SQLException if an I/O error occurs or something goes wrong.
    * @throws Exception if something goes wrong
    */
   public Order preOrder(ESServletRequest req) throws Exception {
      // the order factory builds the preorder from the cart and the request
      ESOrderFactory f = new ESOrderFactory(session_);
      preorder_ = f.makePreOrder(session_, req);
      return preorder_;
   }

   /**
    * Return the preorder saved for reference.
    */
   public Order getPreOrder() {
      return preorder_;
   }

   /**
    * Delete the preorder saved for reference from data stores
    */
   public void dropPreOrder() {
      // From an order in preorder state, drop it
      if (preorder_ != null) {
         String stat = null;
         try {
            stat = preorder_.get("Status");
         } catch (Exception ee) {
            logger.error("ESCart:dropPreOrder Exception during get Status :" +
                         ee);
         }
         // Only an order still in PREORDER status is deleted from the store; any other status is
         // just detached from the cart. A failure reading the status counts as not PREORDER.
         if (stat != null && stat.trim().equalsIgnoreCase("PREORDER")) {
            try {
               ESOrderFactory f = new ESOrderFactory(session_);
               f.deleteOrder(preorder_.get("OrdId"));
            } catch (Exception e) {
               logger.error("ESCart:dropPreOrder Exception during get OrdId :" +
                            e);
            }
         }
         preorder_ = null;
      }

      // switch another order id
      try {
         // Runs even when no preorder exists, so every addItem, removal, quantity change or price
         // change gives the cart a fresh order id.
         ordid_ = ESOrder.makeOrdId();
      } catch (SQLException e) {
         logger.error("ESCart:dropPreOrder Exception in ESOrder.makeOrdId():" +
                      e);
      }
   }

   /**
    * Return the base price of the cart, as computed by the price calculator.
    *
    * @return the cart's base price
    * @throws Exception if something goes wrong when calculating the price
    */
   public double getBasePrice() throws Exception {
      return priceCalculator_.calculatePrice(session_, this);
   }

   /**
    * Return the total of the cart (Price + Tax unless included + Shipping cost).
    *
    * @return the cart's total price
    * @throws Exception if something goes wrong when calculating the price
    */
   public double getTotalPrice() throws Exception {
      // Tax is added only when the calculator reports that prices do not already include it.
      if (priceCalculator_.taxIncluded(session_, this))
         return(priceCalculator_.calculatePrice(session_, this) +
                priceCalculator_.calculateShippingCost(session_, this));
      else
         return(priceCalculator_.calculatePrice(session_, this) +
                priceCalculator_.calculateTax(session_, this) +
                priceCalculator_.calculateShippingCost(session_, this));

   }

   /**
    * Return the current sales tax for this cart.
    *
    * @return this cart's sales tax
    * @throws Exception if something goes wrong when calculating tax
    */
   public double getTax() throws Exception {
      return priceCalculator_.calculateTax(session_, this);
   }
   

   /**
    * Return the current shipping cost for this cart.
    *
    * @return this cart's shipping cost
    * @throws Exception if something goes wrong when calculating shipping cost
    */
   public double getShippingCost() throws Exception {
      return priceCalculator_.calculateShippingCost(session_, this);
   }

   /**
    * Return the calculated discount of this cart.
    *
    * @return this cart's total discount
    * @throws Exception if something goes wrong when calculating total discount
    */
   public double getDiscount() throws Exception {
      return priceCalculator_.calculateDiscount(session_, this);
   }

   /**
    * Return the cart's discount code in use.
    *
    * @return the cart's discount code
    */
   public String getDiscountCode() {
      return discountcode_;
   }

   /**
    * Return the cart's discount type in use.
    * It can F for fixed price, P for price percentage, Q for
    * fixed quantity price, N for no discount.
    *
    * @return the cart's discount type
    */
   public String getDiscountType() {
      return discounttype_;
   }

   /**
    * Return the cart's discount info text associated with that discount type.
    *
    * @return the cart's discount info text
    */
   public String getDiscountInfo() {
      return discountinfo_;
   }

   /**
    * Indicates if the discount was judged to be valid by the cart.
    *
    * @return if the discountcode is valid
    */
   public boolean getDiscountValid() {
      return discountvalid_;
   }

   /**
    * Apply the supplied discount code.
    *
    * @param dcode the promotional code
    */
   public void setDiscountCode(String dcode) {
      // An empty string clears the code; null also leaves it null.
      if ("".equals(dcode)) {
         discountcode_ = null;
      } else {
         discountcode_ = dcode;
      }
      discountinfo_ = null;
      discounttype_ = null;
      // Any non-empty code is marked valid before the calculator runs. The calculator's return
      // value is discarded; an exception marks the code invalid.
      discountvalid_ = (discountcode_ != null);

      // Recalc the discount
      try {
         priceCalculator_.calculateDiscount(session_, this);
      } catch (Exception e) {
         discountvalid_ = false;
         logger.error("ESCart:setDiscountCode Exception during calculateDiscount :" + e);
      }
   }

   // dont use in general
   protected void setDiscountType(String dtype) {
      discounttype_ = dtype;
   }

   // dont use in general
   protected void setDiscountInfo(String dinfo) {
      discountinfo_ = dinfo;
   }

   // dont use in general
   protected void setDiscountValid(boolean valid) {
      discountvalid_ = valid;
   }

   /**
    * Get the comments/description for the discount applied
    */
   public String getComment() {
      try {
         // The key is "shop.discount.<code>.comment", or "shop.discount.comment" when no code is
         // set; e.g. code "X1" reads "shop.discount.X1.comment".
         return session_.getAppConfiguration().get("shop.discount." +
            (getDiscountCode() == null ? "" : getDiscountCode() + ".") +
            "comment");
      } // default exception returns null
      catch (SQLException sqle) {
         return null;
      }
   }

   /**
    * Get a property for a cart
    *
    * @param name the property name
    * @return the string value of the property or null if undefined
    * @throws SQLException if an I/O error occurs
    */
   public String get(String name) throws SQLException {
      try {
         // Property names are case-insensitive; unknown names return null.
         String nm = name.toUpperCase();
         // Cart attributes
         // TOTAL PRICE includes shipping cost
         if (nm.equals("TOTALPRICE"))
            return(Double.toString(getTotalPrice()));
         if (nm.equals("BASEPRICE"))
            return(Double.toString(getBasePrice()));
         if (nm.equals("DISCOUNT"))
            return(Double.toString(getDiscount()));
         else if (nm.equals("DISCOUNTCODE"))
            return getDiscountCode();
         else if (nm.equals("DISCOUNTTYPE"))
            return getDiscountType();
         else if (nm.equals("DISCOUNTINFO"))
            return getDiscountInfo();
         else if (nm.equals("DISCOUNTVALID"))
            return(getDiscountValid() ? "Y" : "N");
         else if (nm.equals("SUBTOTAL"))
            return(Double.toString(subtotal_));
         else if (nm.equals("ITEMINDEX"))
            return(Integer.toString(idx_));
         else if (nm.equals("ITEMCOUNT"))
            return(Integer.toString(itcount_));
         else if (nm.equals("TAX"))
            return Double.toString(getTax());
         else if (nm.equals("SHIPPINGCOST"))
            return Double.toString(getShippingCost());
         else if (nm.equals("TAXZONE"))
            return(getTaxZone());
         else if (nm.equals("SHIPPINGZONE"))
            return getShippingZone();
         else if (nm.equals("SHIPPINGMODE"))
            return(getShippingMode());
         else if (nm.equals("PREORDERID"))
            return getOrderId();
         else if (nm.startsWith("UINFO.")) {
            if (userinfo_ == null)
               return null;
            // "UINFO." is 6 characters, so "uinfo.email" looks up "EMAIL".
            String subname = nm.substring(6);
            return(String) userinfo_.get(subname.toUpperCase());
         } else if (nm.equals("INTERNETSECUREPRODUCTS"))
            return getInternetSecurePString();

         else if (nm.equals("COMMENT"))
            return getComment();
         else
            return null;
      } catch (SQLException e) {
         logger.error("ESCart:get Exception during get Name :" + e);
         throw e;
      } catch (Exception e) {
         logger.error(
            "ESCart:get Exception during get Name (throw part) :" + e);
         // Non-SQL failures, such as those from the price calculator, are rethrown as SQLException
         // carrying only the message.
         throw new SQLException(e.getMessage());
      }
   }

   /**
    * Save this cart into a new savedcart object into the system.
    *
    * @return the identifier of the saved cart
    * @throws SQLException if an I/O error occurs or something goes wrong.
    * @throws Exception if something goes wrong
    */
   public String save() throws Exception {
      return save(null);
   }

   /**
    * Save this cart into a new savedcart object into the system.
    *
    * @param cartId if null then create a new id and ignore this
    * id completely, else re-use it overwriting previous saved cart
    * @return the identifier of the saved cart
    * @throws SQLException if an I/O error occurs or something goes wrong.
    * @throws Exception if something goes wrong
    */
   public String save(String cartId) throws Exception {
      Enumeration en = content_.elements();
      if (cartId == null)
         cartId = ESStore.makeId(null, true);
      else
         session_.updateDB("DELETE FROM ECartSaver WHERE CartId='" +
                           session_.sqlEncode(cartId) + "'");

      // encode and insert header
      session_.updateDB("INSERT INTO ECartSaver(CartId,Item,Ityp) VALUES('" +
                        session_.sqlEncode(cartId) + "'," +
                        "'" + session_.sqlEncode(encodeHeader()) + "'," +
                        "'H'" + ")");
      // encode and insert in sequencial order all items
      while (en.hasMoreElements()) {
         ESCartItem it = (ESCartItem) en.nextElement();
         session_.updateDB("INSERT INTO ECartSaver(CartId,Item,Ityp) VALUES('" +
                           session_.sqlEncode(cartId) + "'," +
                           "'" + session_.sqlEncode(it.encode()) + "'," +
                           "'I'" + ")");
      }
      return cartId;
   }

   /**
    * Restore a saved cart, expand its data quantities into the cart.
    * All data involved can be manually edited after restore.
    *
    * @param id the unique id of the cart assigned by the .save() call
    * @throws Exception if something goes wrong
    */
   public void restore(String id) throws Exception {
      Connection c = null;
      PreparedStatement st = null;

      try {
         // empty everything as we will re-populate
         empty();

         c = session_.getConnection(null);

         st = c.prepareStatement(
            "SELECT * from ECartSaver WHERE CartId=? AND Ityp='H'");
         st.setString(1, id);
         ResultSet rs = st.executeQuery();
         if (!rs.next()) {
            // no such cart (or no cart header)
            rs.close();
            st.close();
            return;
         }
         // The header replaces zones, mode, discount code, user info and config before any item is
         // added.
         decodeHeader(rs.getString("Item"));
         rs.close();
         st.close();

         // success so far, now restore in the correct pointer sequence
         st = c.prepareStatement(
            "SELECT * from ECartSaver WHERE CartId=? AND Ityp='I'");
         st.setString(1, id);
         rs = st.executeQuery();
         while (rs.next()) {
            // The private addItem links an item to its superior only if that superior is already
            // in content_. A superior row must therefore be read before its inferiors for the
            // combo to be rebuilt.
            addItem(ESCartItem.decode(session_, rs.getString("Item")));
         }

         rs.close();
         st.close();
      } catch (Exception e) {
         throw e;
      } finally {
         if (st != null)
            try { st.close(); } catch (SQLException ie) {}
         session_.closeConnection(c, null);
      }
   }

   /**
    * Return true if the item has been modified but not saved into the data source.
    *
    * @return non-zero if the tuple is modified
    * @see DataObject
    */
   public boolean isTransient() {
      return false;
   }

   // add an already encoded object in the right position
   private String addItem(ESCartItem it) {
      String superior = it.getSuperiorId();
      if (superior != null) {
         // if this item belongs to a combo
         ESCartItem sup = (ESCartItem) content_.get(superior);
         if (sup != null) {
            // A superior is specified: Add this item as an inferior to it
            it.setSuperior(sup);
            sup.addInferior(it);
         }
      }

      String itemid = it.getItemId();
      // Place the item after the superior, if a superior exists
      content_.putAfter(superior, itemid, it);
      bykey_.put(getKey(it.getProdId(), superior, it.getParams()), itemid);
      if (it.getSuperior() == null)
         itcount_ += it.getQty();
      return itemid;
   }

   // seed for the item ids generated by this cart instance
   private int idseed_ = 0;
   private String newId() {
      // Ids are "i1", "i2" and so on per cart instance, skipping the ids that restored lines keep.
      // The seed is not reset by empty(), so ids are not reused within one cart.
      String id;
      do
         id = "i" + (++idseed_);
      while (content_.get(id) != null);
      return id;
   }

   private String getKey(String prodid, String superior, Hashtable p) {
      ESParamList plst = new ESParamList(p);
      // Example: product "P1" with superior "i3" gives "P1_i3_" followed by the encoded options;
      // without a superior it gives "P1_" plus the options. The same product under different
      // superiors or with different options therefore gets separate lines.
      return prodid + "_" + (superior == null ? "" : superior + "_") +
         plst.uniqueEncode();
   }

   /**
    * Encode the cart and return a string identifier
    *
    * @return the encoded string
    */
   public String encodeHeader() {
      ESParamList lst = new ESParamList();

      lst.put("taxzone", taxzone_);
      lst.put("shippingzone", shippingzone_);
      lst.put("shippingmode", shippingmode_);
      lst.put("discountcode", discountcode_);
      // prepare the userinfo stuff
      if (userinfo_ != null) {
         Enumeration en = userinfo_.keys();
         while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            lst.put("userinfo_" + key, userinfo_.get(key));
         }
      }
      // prepare the config stuff
      if (config_ != null) {
         Enumeration en = config_.keys();
         while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            lst.put("config_" + key, config_.get(key));
         }
      }

      return lst.textencode(null);
   }

   /**
    * Decode an encoded cart string and loads it
    *
    * @param enc the encoded string representing the cart
    * @return true once the header is loaded
    * @throws SQLException in case of I/O problems
    */
   public boolean decodeHeader(String enc) throws SQLException {
      ESParamList lst = new ESParamList();
      lst.textdecode(enc, null);

      taxzone_ = (String) lst.get("taxzone");
      shippingzone_ = (String) lst.get("shippingzone");
      shippingmode_ = (String) lst.get("shippingmode");
      // Only the discount code is restored; type, info and validity keep their current values.
      discountcode_ = (String) lst.get("discountcode");

      userinfo_ = null;
      Enumeration en = lst.keys();
      while (en.hasMoreElements()) {
         String key = (String) en.nextElement();
         if (key.startsWith("userinfo_")) {
            if (userinfo_ == null)
               userinfo_ = new Hashtable();
            // Strips the 9-character "userinfo_" prefix, e.g. "userinfo_EMAIL" becomes "EMAIL".
            // Names stored through setUInfo are already upper case, so getUInfo finds them.
            userinfo_.put(key.substring(9), lst.get(key));
         }
      }

      config_ = null;
      en = lst.keys();
      while (en.hasMoreElements()) {
         String key = (String) en.nextElement();
         if (key.startsWith("config_")) {
            if (config_ == null)
               config_ = new Hashtable();
            // Strips the 7-character "config_" prefix.
            config_.put(key.substring(7), lst.get(key));
         }
      }

      return true;
   }
   
   @Override
   public void finalize() {
      ordid_       = null;
      if(userinfo_!=null) {
         userinfo_.clear();
      }
      if(config_!=null) {
         config_.clear();
      }
      if(freeshipping_ != null) {
         freeshipping_.clear();
      }
      if(content_ != null) {
         content_.clear();
      }
      userinfo_    = null;
      config_      = null;
      freeshipping_= null;
      content_     = null;
   }
	
	public Hashtable getContent(){
		return content_.toHashtable();	
	}	

   // reset whenever the cart is emptied
   int dupcnt_ = 0;
}
