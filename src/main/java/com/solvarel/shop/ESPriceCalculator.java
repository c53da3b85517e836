package com.solvarel.shop;

import com.solvarel.base.ESClient;

import org.experlog.openeas.api.DataSet;

/**
 * The pluggable policy that prices a cart; the class is named by shop.CartPriceCalculator.
 * @see ESCartPriceCalculator
 */
public interface ESPriceCalculator
{
    public boolean taxIncluded(ESClient s, DataSet c) throws Exception;
    public double calculatePrice(ESClient s, DataSet c) throws Exception;
    public double calculateDiscount(ESClient s, DataSet c) throws Exception;
    public double calculateTax(ESClient s, DataSet c) throws Exception;
    public double calculateShippingCost(ESClient s, DataSet c) throws Exception;
}
