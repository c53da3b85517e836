/*
 * Exercises the cart of a fresh client over a fresh in-memory database, one job per test. The jobs
 * are adding lines with options and combos, saving and restoring, pricing with discount, tax and
 * shipping, discount codes from the discount table, preorders, the product factory, and price
 * categories chosen by a cookie. Each test seeds the products in PRODUCTS, with prices 10, 2.5 and
 * 20 and weights 0.4, 1.2 and 0, so the expected sums below can be worked by hand.
 */
package com.solvarel.cart;

import static com.solvarel.ShopFixture.query;
import static com.solvarel.ShopFixture.sql;
import static org.junit.jupiter.api.Assertions.*;

import com.solvarel.ShopFixture;
import com.solvarel.base.ESClient;
import com.solvarel.shop.ESCart;
import com.solvarel.shop.ESCartItem;
import com.solvarel.shop.ESProductFactory;

import java.util.Hashtable;

import javax.servlet.http.Cookie;

import org.experlog.db.ESDbObject;
import org.junit.jupiter.api.Test;

/** One test a job of the cart: lines, prices, discount codes, preorders, products, price categories. */
class CartJobsTest
{
    static final String PRODUCTS = "INSERT INTO EProduct(ProdId,Name,Price,Weight) VALUES"
        + "('A','Apple',10,0.4),('B','Bag',2.5,1.2),('C','Cup',20,0)";

    static Hashtable opts(String... kv)
    {
        Hashtable h = new Hashtable();
        // Pairs are read two at a time, so an odd count throws on the last key.
        for (int i = 0; i < kv.length; i += 2) h.put(kv[i], kv[i + 1]);
        return h;
    }

    static ESCartItem item(ESCart cart, String id)
    {
        // getContent is keyed by line id, the value that addItem returns.
        return (ESCartItem) cart.getContent().get(id);
    }

    @Test
    void cartKeepsLinesOptionsAndCombosThroughSaveAndRestore() throws Exception
    {
        ESClient c = ShopFixture.client("shop.tax.defaultzone=T");
        sql(c, PRODUCTS);
        ESCart cart = c.getCart();
        // The option value mixes URL-reserved characters, a percent sign, spaces and accented
        // letters, so the save and restore below must carry it through unchanged.
        String odd = "a=b&c 50% été";
        String a = cart.addItem("A", opts("size", "L", "note", odd));
        // The same options in another order give back the same line id, while a different size
        // opens a new line.
        assertEquals(a, cart.addItem("A", opts("note", odd, "size", "L")));
        String a2 = cart.addItem("A", opts("size", "M"));
        assertNotEquals(a, a2);
        // B goes in as an inferior of line a with the combo flag false. At quantity 2 it adds 2 ×
        // 2.5 = 5 to a's price, so a costs 15 and the base is 15 + 10 for a2 = 25.
        String b = cart.addItem("B", a, opts("k", "v"), false);
        cart.setQty(b, 2);
        assertEquals(15.0, item(cart, a).getPrice(), 1e-9);
        // There are three lines but an item count of 2: only the top-level lines a and a2, at
        // quantity 1 each, are counted.
        assertEquals(3, cart.getLineCount());
        assertEquals(2, cart.getItemCount());
        assertEquals(25.0, cart.getBasePrice(), 1e-9);
        cart.setTaxZone("Z2");
        cart.setUInfo("Email", odd);
        cart.setShippingMode("exp");
        cart.setDiscountCode("X");
        String saved = cart.save();
        // Saving again under the returned key gives the same key back.
        assertEquals(saved, cart.save(saved));

        // The restore is checked both on another client's empty cart and on the same cart after
        // empty, so it cannot lean on anything left in memory.
        for (ESCart r : new ESCart[] {c.getStore().getClient(null, ShopFixture.request()).getCart(), cart}) {
            r.empty();
            r.restore(saved);
            assertEquals(3, r.getLineCount());
            assertEquals(2, r.getItemCount());
            assertEquals(25.0, r.getBasePrice(), 1e-9);
            assertEquals("Z2", r.getTaxZone());
            assertEquals("exp", r.getShippingMode());
            assertEquals("X", r.getDiscountCode());
            // The user info was set as Email and is read as email, so the lookup does not depend
            // on case.
            assertEquals(odd, r.get("UINFO.email"));
            ESCartItem rb = item(r, b);
            assertEquals(a, rb.getSuperiorId());
            assertEquals(2, rb.getQty());
            assertEquals(15.0, item(r, a).getPrice(), 1e-9);
            assertEquals(odd, item(r, a).get("OPTIONS.note"));
            assertEquals("M", item(r, a2).get("OPTIONS.size"));
        }
    }

    @Test
    void cartPricesFollowDiscountTaxAndShippingRules() throws Exception
    {
        // Two C at 20 give 40, and the 10% PRICE discount takes 4 to leave 36. 36 is in the [0,50]
        // band for a shipping cost of 5. Zone T taxes 36 + 5 at 0.2 for 8.2, so the total is 36 +
        // 5 + 8.2 = 49.2.
        ESClient c = ShopFixture.client("shop.discount.type=PRICE", "shop.discount.rate=0.1",
            "shop.discount.X.type=FLAT", "shop.discount.X.rate=7",
            "shop.tax.defaultzone=T", "shop.tax.T.rate=0.2",
            "shop.tax.I.rate=0.25", "shop.tax.I.taxincluded=true", "shop.tax.I.includeshipping=false",
            "shop.shippingcost.defaultzone=EU", "shop.shippingcost.EU.rate=[0,50] 5;]50,+] 2.5");
        sql(c, PRODUCTS);
        ESCart cart = c.getCart();
        String id = cart.addItem("C", null);
        cart.setQty(id, 2);
        assertEquals(4.0, cart.getDiscount(), 1e-9);
        assertEquals(36.0, cart.getBasePrice(), 1e-9);
        assertEquals(5.0, cart.getShippingCost(), 1e-9);
        assertEquals(8.2, cart.getTax(), 1e-9);
        assertEquals(49.2, cart.getTotalPrice(), 1e-9);
        // Three C give 60 − 6 = 54, above 50, so shipping drops to 2.5. The tax is 56.5 × 0.2 =
        // 11.3, and the total is 54 + 2.5 + 11.3 = 67.8.
        cart.setQty(id, 3);
        assertEquals(2.5, cart.getShippingCost(), 1e-9);
        assertEquals(67.8, Double.parseDouble(cart.get("TOTALPRICE")), 1e-9);
        // Code X replaces the rate with a flat 7, so the base is 60 − 7 = 53.
        cart.setDiscountCode("X");
        assertEquals(7.0, cart.getDiscount(), 1e-9);
        assertEquals(53.0, cart.getBasePrice(), 1e-9);
        cart.setTaxZone("I");
        assertEquals(10.6, cart.getTax(), 1e-9);
        assertEquals(55.5, cart.getTotalPrice(), 1e-9);
    }

    @Test
    void discountCodeFromTheDiscountTable() throws Exception
    {
        ESClient c = ShopFixture.client();
        sql(c, PRODUCTS, "INSERT INTO EDiscount(Dcode,Descrip,Maxuse,Dtype,Rate,Minamount) "
            + "VALUES('SAVE','Ten off',5,'PRICE',0.1,30),('FIVE','Five off',1,'FLAT',5,0)");
        ESCart cart = c.getCart();
        String id = cart.addItem("C", null);
        // SAVE has a minimum amount of 30, so one C at 20 gets no discount. Two C make 40 and earn
        // 40 × 0.1 = 4.
        cart.setDiscountCode("SAVE");
        assertEquals(0.0, cart.getDiscount(), 1e-9);
        cart.setQty(id, 2);
        assertEquals(4.0, cart.getDiscount(), 1e-9);
        assertEquals(36.0, cart.getTotalPrice(), 1e-9);
        assertEquals("Y", cart.get("DISCOUNTVALID"));
        assertEquals("Ten off", cart.get("DISCOUNTINFO"));
        assertEquals("PRICE", cart.get("DISCOUNTTYPE"));
        // FIVE takes a flat 5 off the 40, leaving 35.
        cart.setDiscountCode("FIVE");
        assertEquals(35.0, cart.getBasePrice(), 1e-9);
    }

    @Test
    void preorderIsRecordedAndDroppedWhenTheCartChanges() throws Exception
    {
        ESClient c = ShopFixture.client("shop.tax.defaultzone=T", "shop.tax.T.rate=0.2");
        sql(c, PRODUCTS);
        ESCart cart = c.getCart();
        String id = cart.addItem("A", null);
        // Each change, whether adding a product or changing a quantity, must drop the preorder and
        // delete its row, leaving EOrder empty. The cart must also get a new order id before the
        // next round preorders again.
        for (Runnable change : new Runnable[] {() -> add(cart, "B"), () -> cart.setQty(id, 3)}) {
            cart.preOrder(ShopFixture.esRequest());
            String ord = cart.getOrderId();
            assertEquals("PREORDER", query(c, "SELECT Status FROM EOrder WHERE OrdId='" + ord + "'"));
            assertEquals(cart.getTotalPrice(),
                Double.parseDouble(query(c, "SELECT TotalPrice FROM EOrder WHERE OrdId='" + ord + "'")), 1e-9);
            assertTrue(cart.isPreOrdered());
            change.run();
            assertFalse(cart.isPreOrdered());
            assertNotEquals(ord, cart.getOrderId());
            assertEquals("0", query(c, "SELECT COUNT(*) FROM EOrder"));
        }
    }

    static void add(ESCart cart, String prod)
    {
        try { cart.addItem(prod, null); } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Test
    void emptyKeepingPreorderMarksItTimedOut() throws Exception
    {
        ESClient c = ShopFixture.client();
        sql(c, PRODUCTS);
        ESCart cart = c.getCart();
        cart.addItem("A", null);
        cart.preOrder(ShopFixture.esRequest());
        String ord = cart.getOrderId();
        // Emptying with true keeps the order row but marks it TIMEOUT, with the total it had: one
        // A at 10. The cart itself is emptied and gets a new order id.
        cart.empty(true);
        assertEquals("TIMEOUT", query(c, "SELECT Status FROM EOrder WHERE OrdId='" + ord + "'"));
        assertEquals("10.0", query(c, "SELECT TotalPrice FROM EOrder WHERE OrdId='" + ord + "'"));
        assertFalse(cart.isPreOrdered());
        assertNotEquals(ord, cart.getOrderId());
        assertEquals(0, cart.getLineCount());
    }

    @Test
    void productIsReadThroughTheFactory() throws Exception
    {
        ESClient c = ShopFixture.client();
        sql(c, PRODUCTS);
        ESDbObject p = new ESProductFactory(c).getDbObject("B");
        assertEquals("Bag", p.get("Name"));
        assertEquals(1.2, p.getDouble("Weight"), 1e-9);
        // A product id with no row gives null rather than an exception.
        assertNull(new ESProductFactory(c).getDbObject("Z"));
    }

    @Test
    void priceCategoryCookieSetsTheItemPrice() throws Exception
    {
        ESClient c = ShopFixture.client();
        sql(c, PRODUCTS, "INSERT INTO EPriceList(ProdId,Pcat,Price,Rate) VALUES"
            + "('A','PRO',8,0.5),('_rate','PRO',0.9,1)");
        ESCart cart = c.getCart();
        // The shop.Pcat cookie picks category PRO. A has its own row, 8 at rate 0.5, which gives
        // 4. B falls back to the _rate row, 2.5 × 0.9 = 2.25.
        c.getCookie().setCookie(ShopFixture.request(new Cookie[] {new Cookie("shop.Pcat", "PRO")}));
        String a = cart.addItem("A", null);
        String b = cart.addItem("B", null);
        assertEquals(4.0, item(cart, a).getPrice(), 1e-9);
        assertEquals(2.25, item(cart, b).getPrice(), 1e-9);
        // With the cookie gone, a new A line is back at its list price of 10.
        c.getCookie().setCookie(ShopFixture.request());
        cart.empty();
        assertEquals(10.0, item(cart, cart.addItem("A", null)).getPrice(), 1e-9);
    }
}
