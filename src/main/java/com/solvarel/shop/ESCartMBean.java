/*
 * Read-only management view of a cart: its content, item count, tax and shipping zone and mode,
 * discount code, and computed base price, total, tax, shipping and discount.
 */
package com.solvarel.shop;

import java.util.Hashtable;

public interface ESCartMBean
{
    Hashtable getContent();

    int getItemCount();// the global items count

    String getTaxZone();

    String getShippingZone();
    String getShippingMode();

    String getInternetSecurePString() throws Exception;

    double getBasePrice() throws Exception;
    double getTotalPrice() throws Exception;
    double getTax() throws Exception;
    double getShippingCost() throws Exception;
    double getDiscount() throws Exception;

    String getDiscountCode() throws Exception;
}
