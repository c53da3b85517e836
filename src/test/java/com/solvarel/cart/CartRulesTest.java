/*
 * Checks the rules beneath the cart's jobs, on a fresh client and database per test. The rules
 * covered are shipping types and bands, errors when no band or weight row fits, free-shipping
 * codes limited by zone, and table discount codes that cannot be used. It also covers custom,
 * quantity and oversized discounts, combo removal at zero quantity, windowed iteration with its
 * subtotal, price overrides, user info, the payment string, and adding to a restored cart. The
 * tests reuse the product rows and helpers of CartJobsTest, and S prefixes the shipping-cost keys.
 */
package com.solvarel.cart;

import static com.solvarel.ShopFixture.sql;
import static com.solvarel.cart.CartJobsTest.PRODUCTS;
import static com.solvarel.cart.CartJobsTest.item;
import static com.solvarel.cart.CartJobsTest.opts;
import static org.junit.jupiter.api.Assertions.*;

import com.solvarel.ShopFixture;
import com.solvarel.base.ESClient;
import com.solvarel.shop.ESCart;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/** The rules, branches and error paths under the cart's jobs. */
class CartRulesTest
{
    static final String S = "shop.shippingcost.";

    @Test
    void shippingByItemCountQtyWeightAndWeightTable() throws Exception
    {
        // Zone W with shipping mode r reads the keys under W_r, and type names match whatever
        // their case, as weight shows.
        ESClient c = ShopFixture.client(S + "IC.type=ITEMCOUNT", S + "IC.rate=2", S + "Q.type=QTY", S + "Q.rate=1.5",
            S + "W.type=weight", S + "W.rate=1.5", S + "W_r.type=WEIGHT", S + "W_r.rate=[0,1] 4;]1,+] 9",
            S + "WT.type=WEIGHT_TABLE", S + "P.type=PRICE", S + "P.rate=0.1");
        sql(c, PRODUCTS, "INSERT INTO EShippingCost(Zone,MinWeight,MaxWeight,Price,Rate) VALUES"
            + "('WT',0,2,5,1),('WT',2,10,8,0.5)");
        ESCart cart = c.getCart();
        // The cart holds two A and one B: quantity 3, weight 2 × 0.4 + 1.2 = 2.0 and price 2 × 10
        // + 2.5 = 22.5.
        cart.setQty(cart.addItem("A", null), 2);
        cart.addItem("B", null);
        // Of these, QTY gives 3 × 1.5 = 4.5 and weight gives 2.0 × 1.5 = 3. The r bands put weight
        // 2.0 above 1, for 9, and PRICE gives 22.5 × 0.1 = 2.25.
        double[] expected = {12, 4.5, 3, 9, 4, 2.25};
        String[][] zones = {{"IC", null}, {"Q", null}, {"W", null}, {"W", "r"}, {"WT", null}, {"P", null}};
        for (int i = 0; i < zones.length; i++) {
            // The mode is set to null for every zone that has no mode key.
            cart.setShippingZone(zones[i][0]);
            cart.setShippingMode(zones[i][1]);
            assertEquals(expected[i], cart.getShippingCost(), 1e-9, zones[i][0]);
        }
    }

    @Test
    void shippingOutsideAllBandsIsAnError() throws Exception
    {
        // The second band is open at 20, so one C at 20 fits neither band and the cost cannot be
        // worked out.
        ESClient c = ShopFixture.client(S + "defaultzone=EU", S + "EU.rate=[0,10] 5;]10,20[ 4",
            S + "WT.type=WEIGHT_TABLE");
        sql(c, PRODUCTS, "INSERT INTO EShippingCost(Zone,MinWeight,MaxWeight,Price) VALUES('WT',0,1,5)");
        ESCart cart = c.getCart();
        String id = cart.addItem("C", null);
        assertThrows(Exception.class, cart::getShippingCost);
        // Read through get, the failure comes as an SQLException whose message says the amount is
        // outside the bands.
        SQLException e = assertThrows(SQLException.class, () -> cart.get("SHIPPINGCOST"));
        assertTrue(e.getMessage().contains("outside"));
        // Quantity 0 removes C. B then weighs 1.2, beyond the only WT row of 0 to 1, so the weight
        // table fails too.
        cart.setQty(id, 0);
        cart.addItem("B", null);
        cart.setShippingZone("WT");
        assertThrows(SQLException.class, cart::getShippingCost);
    }

    @Test
    void freeShippingDiscountClearsShippingOfItsZoneOnly() throws Exception
    {
        ESClient c = ShopFixture.client("shop.discount.FS.type=freeshipping", "shop.discount.FS.cond=EU",
            "shop.discount.FA.type=FREESHIPPING",
            S + "defaultzone=EU", S + "EU.rate=5", S + "US.rate=7");
        sql(c, PRODUCTS, "INSERT INTO EDiscount(Dcode,Descrip,Maxuse,Dtype,Dcond) VALUES('DBFS','Free',1,'FREESHIPPING','US')");
        ESCart cart = c.getCart();
        cart.addItem("A", null);
        // FS is limited by its condition to zone EU, the default zone, so shipping there is 0 and
        // the total is A alone at 10.
        cart.setDiscountCode("FS");
        assertEquals(0.0, cart.getShippingCost(), 1e-9);
        assertEquals("FREESHIPPING", cart.get("DISCOUNTTYPE"));
        assertEquals(10.0, cart.getTotalPrice(), 1e-9);
        // In zone US, FS does not apply, so the total is 10 + 7 = 17. The table code DBFS is
        // limited to US and FA has no condition, so each brings the total back to 10.
        cart.setShippingZone("US");
        assertEquals(17.0, cart.getTotalPrice(), 1e-9);
        cart.setDiscountCode("DBFS");
        assertEquals(10.0, cart.getTotalPrice(), 1e-9);
        cart.setDiscountCode("FA");
        assertEquals(10.0, cart.getTotalPrice(), 1e-9);
        cart.setShippingZone("EU");
        // An empty code removes the discount, so EU shipping returns: 10 + 5 = 15.
        cart.setDiscountCode("");
        assertEquals(15.0, cart.getTotalPrice(), 1e-9);
    }

    @Test
    void unusableTableDiscountIsMarkedInvalid() throws Exception
    {
        ESClient c = ShopFixture.client();
        // Dates are written as epoch milliseconds. OLD ended a day ago, SOON starts a day ahead,
        // and USED has a Maxuse of 0.
        long now = System.currentTimeMillis(), day = 86400000L;
        sql(c, PRODUCTS, "INSERT INTO EDiscount(Dcode,Descrip,Notapplicable,Maxuse,Datemin,Datemax,Rate) VALUES"
            + "('OLD','Old','expired',5," + (now - 2 * day) + "," + (now - day) + ",0.5),"
            + "('SOON','Soon','not yet',5," + (now + day) + ",0,0.5),"
            + "('USED','Used','',0,0,0,0.5)");
        ESCart cart = c.getCart();
        cart.addItem("A", null);
        // The info joins the description and the Notapplicable text with " - ", and is the
        // description alone when that text is empty.
        String[][] cases = {{"OLD", "Old - expired"}, {"SOON", "Soon - not yet"}, {"USED", "Used"}};
        for (String[] k : cases) {
            cart.setDiscountCode(k[0]);
            assertEquals("N", cart.get("DISCOUNTVALID"), k[0]);
            assertEquals(k[1], cart.get("DISCOUNTINFO"));
            // An invalid code gives no discount, leaving A at 10.
            assertEquals(0.0, cart.getDiscount(), 1e-9);
            assertEquals(10.0, cart.getBasePrice(), 1e-9);
        }
    }

    @Test
    void customDiscountAppliesToMatchingProductsAndNeverZeroesThePrice() throws Exception
    {
        ESClient c = ShopFixture.client("shop.discount.CU.type=CUSTOM", "shop.discount.CU.rate=0.5",
            "shop.discount.CU.cond=Price > 15", "shop.discount.ALL.type=FLAT", "shop.discount.ALL.rate=100",
            "shop.discount.Q.type=qty", "shop.discount.Q.rate=1.5");
        sql(c, PRODUCTS);
        ESCart cart = c.getCart();
        cart.addItem("A", null);
        cart.addItem("C", null);
        // CU's condition matches only C at 20, and half off that gives 10, so the base is 30 − 10
        // = 20.
        cart.setDiscountCode("CU");
        assertEquals(10.0, cart.getDiscount(), 1e-9);
        assertEquals(20.0, cart.getBasePrice(), 1e-9);
        // qty gives 1.5 for each of the two items, 3 in all.
        cart.setDiscountCode("Q");
        assertEquals(3.0, cart.getDiscount(), 1e-9);
        // A flat 100 is more than the 30 in the cart, and the base and total stay at 30 instead of
        // falling to zero or below.
        cart.setDiscountCode("ALL");
        assertEquals(30.0, cart.getBasePrice(), 1e-9);
        assertEquals(30.0, cart.getTotalPrice(), 1e-9);
    }

    @Test
    void zeroQuantityRemovesAComboWithItsInferiors() throws Exception
    {
        ESClient c = ShopFixture.client();
        sql(c, PRODUCTS);
        ESCart cart = c.getCart();
        String a = cart.addItem("A", null);
        // B and C go under line a as inferiors. The last C is added with the flag true, which
        // opens a second top-level line for the same product.
        String b = cart.addItem("B", a, null, false);
        cart.addItem("C", a, null, false);
        String top = cart.addItem("C", null);
        String dup = cart.addItem("C", null, null, true);
        assertNotEquals(top, dup);
        // setQty by product id with no options reaches the later line dup, now at quantity 3. The
        // item count of 5 sums a, top and dup as 1 + 1 + 3, while the five lines include both
        // inferiors.
        cart.setQty("C", null, 3);
        assertEquals(3, item(cart, dup).getQty());
        assertEquals(5, cart.getLineCount());
        assertEquals(5, cart.getItemCount());
        // Removing B leaves a priced at 10 + 20 for its remaining C.
        cart.setQty(b, 0);
        assertEquals(30.0, item(cart, a).getPrice(), 1e-9);
        // Removing a takes its inferior with it. Two lines are left, top and dup, holding 1 + 3 =
        // 4 items at 20 each for 80.
        cart.setQty(a, 0);
        assertEquals(2, cart.getLineCount());
        assertEquals(4, cart.getItemCount());
        assertEquals(80.0, cart.getBasePrice(), 1e-9);
        cart.setQty(top, 0);
        // A negative quantity removes the line just as 0 does.
        cart.setQty(dup, -1);
        assertEquals(0, cart.getLineCount());
        assertEquals("0", cart.get("ITEMCOUNT"));
    }

    @Test
    void boundedIterationAndSubtotal() throws Exception
    {
        ESClient c = ShopFixture.client();
        sql(c, PRODUCTS, "INSERT INTO EProduct(ProdId,Price) VALUES('D',1),('E',100)");
        ESCart cart = c.getCart();
        for (String p : new String[] {"A", "B", "C", "D", "E"}) cart.addItem(p, null);
        cart.open();
        // Boundaries count from 1, so 3 to 5 yields the third to fifth lines: C, D and E.
        cart.setBoundaries(3, 5);
        StringBuilder seen = new StringBuilder();
        while (cart.next()) seen.append(cart.getTuple().get("ProdId"));
        assertEquals("CDE", seen.toString());
        assertEquals("4", cart.get("ITEMINDEX"));
        // SUBTOTAL still sums every line, 10 + 2.5 + 20 + 1 + 100 = 133.5, not just the window.
        assertEquals(133.5, Double.parseDouble(cart.get("SUBTOTAL")), 1e-9);
        cart.open();
        // Boundaries of 0 and 0 yield no line at all.
        cart.setBoundaries(0, 0);
        assertFalse(cart.next());
        cart.close();
        // After close, bounds of 4 and 1 still yield D and E, the fourth line and the one after it
        // here.
        cart.setBoundaries(4, 1);
        seen.setLength(0);
        while (cart.next()) seen.append(cart.getTuple().get("ProdId"));
        assertEquals("DE", seen.toString());
    }

    @Test
    void priceOverrideUserInfoAndPaymentString() throws Exception
    {
        ESClient c = ShopFixture.client("pay.isec.Flags=F", S + "defaultzone=EU", S + "EU.rate=5");
        sql(c, PRODUCTS);
        ESCart cart = c.getCart();
        String a = cart.addItem("A", null);
        cart.setQty(a, 2);
        // Prices of 0 and below are ignored, leaving 10. A price of 0.5 is taken, and the base
        // becomes 2 × 0.5 = 1.
        cart.setPrice(a, 0);
        cart.setPrice(a, -3);
        assertEquals(10.0, item(cart, a).getPrice(), 1e-9);
        cart.setPrice(a, 0.5);
        assertEquals(1.0, cart.getBasePrice(), 1e-9);
        cart.setUInfo("eMail", "x@y");
        assertEquals("x@y", cart.get("uinfo.EMAIL"));
        assertNull(cart.get("UINFO.none"));
        // The payment string starts with a header holding the client id. Then comes one part per
        // line, giving price, quantity, code, description and the pay.isec Flags value joined by
        // ::, and a final shipping part. 0.5 is written as .50.
        assertEquals("Price::Qty::Code::Description::Flags::SOLVAREL[" + c.getClientId() + "]"
            + "|.50::2::A::Apple::F::|5.0::1::SHIPPING::Shipping Cost::F::", cart.get("INTERNETSECUREPRODUCTS"));
    }

    @Test
    void restoredCartKeepsItsLinesWhenItemsAreAdded() throws Exception
    {
        ESClient c = ShopFixture.client();
        sql(c, PRODUCTS);
        ESCart cart = c.getCart();
        String a = cart.addItem("A", opts("size", "L"));
        cart.addItem("B", a, null, false);
        cart.addItem("C", a, null, false);
        String saved = cart.save();
        ESCart r = c.getStore().getClient(null, ShopFixture.request()).getCart();
        r.restore(saved);
        // setQty by product id with the same options reaches the restored line a.
        r.setQty("A", opts("size", "L"), 4);
        int qty = item(r, a).getQty();
        // The new C line must be added beside the restored lines. Four lines then remain, and the
        // base is 4 × (10 + 2.5 + 20) + 20 = 150.
        String added = r.addItem("C", null);
        int lines = r.getLineCount();
        double base = r.getBasePrice();
        // Restoring a key that was never saved empties the cart.
        r.restore("missing");
        assertAll(() -> assertEquals(0, r.getLineCount(), "restoring a missing cart empties it"),
            () -> assertEquals(4, qty, "setQty(prodid, options) reaches the restored line"),
            () -> assertEquals(4, lines, "new line " + added + " replaced a restored line"),
            () -> assertEquals(4 * 32.5 + 20, base, 1e-9));
    }
}
