package com.solvarel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvarel.base.ESClient;

import org.junit.jupiter.api.Test;

class SmokeTest
{
    @Test
    void cartOfANewClientPricesItsProducts() throws Exception
    {
        ESClient c = ShopFixture.client("shop.tax.defaultzone=T", "shop.tax.T.rate=0.1", "shop.tax.T.includeshipping=false");
        ShopFixture.sql(c, "INSERT INTO EProduct(ProdId,Name,Price) VALUES('A','Apple',2.5)");
        String item = c.getCart().addItem("A", null);
        c.getCart().setQty(item, 4);
        assertEquals(10.0, c.getCart().getBasePrice(), 1e-9);
        assertEquals(11.0, c.getCart().getTotalPrice(), 1e-9);
    }
}
