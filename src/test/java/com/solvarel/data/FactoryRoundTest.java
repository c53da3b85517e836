/*
 * Runs each factory through create, read, list, save and delete against the store's database.
 * Every test ends by checking that no connection is still held. The tests check that a saved
 * change or a delete touches only the row with the given key. Other tests cover generated customer
 * ids and discount codes, keys containing a single quote, and table and key names taken from dbmap
 * lines.
 */
package com.solvarel.data;

import static com.solvarel.ShopFixture.client;
import static com.solvarel.ShopFixture.esRequest;
import static com.solvarel.ShopFixture.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvarel.base.ESClient;
import com.solvarel.shop.*;

import org.junit.jupiter.api.Test;

class FactoryRoundTest
{
    static void assertNoConnectionHeld(ESClient c)
    {
        String pool = c.getStore().getConPool();
        // The spaces on both sides make the check match only a used count of exactly 0, so a count
        // such as 10 or 05 does not pass. The pool text is the failure message.
        assertTrue(pool.contains(" used=0 "), pool);
    }

    @Test
    void productIsCreatedReadListedSavedAndDeleted() throws Exception
    {
        ESClient c = client();
        ESProductFactory f = new ESProductFactory(c);
        // Bogus names no column of the product table, yet the insert must succeed.
        f.newProduct(esRequest("ProdId", "P1", "Name", "Mug", "Price", "8.5", "Bogus", "x"));
        f.newProduct(esRequest("ProdId", "P2", "Name", "Pen", "Price", "1"));
        ESProduct p = f.getProduct("P1");
        assertEquals("Mug", p.get("Name"));
        assertEquals(8.5, p.getDouble("Price"), 1e-9);
        // The condition becomes part of the query, so only P1 (8.5) qualifies and P2 (1) is left
        // out; next gives null once the rows run out.
        ESProductList l = f.listProducts("Price > 5");
        assertEquals("P1", l.next().get("ProdId"));
        assertNull(l.next());
        l.close();
        p.set("Name", "Big mug");
        p.saveChanges();
        assertEquals("Big mug", f.getProduct("P1").get("Name"));
        // P2 keeps its name, which shows that saveChanges updated only the row keyed P1.
        assertEquals("Pen", f.getProduct("P2").get("Name"));
        f.deleteProduct("P1");
        assertNull(f.getProduct("P1"));
        assertNotNull(f.getProduct("P2"));
        assertNoConnectionHeld(c);
    }

    @Test
    void customerIdComesFromCustIdOrLastNameAndIsMadeUnique() throws Exception
    {
        ESClient c = client();
        ESCustomerFactory f = new ESCustomerFactory(c);
        assertEquals("C1", f.newCustomer(esRequest("CustId", "C1", "LastName", "Doe")).get("CustId"));
        // With no CustId given, the last name becomes the id.
        assertEquals("Smith", f.newCustomer(esRequest("LastName", "Smith")).get("CustId"));
        String second = f.newCustomer(esRequest("LastName", "Smith")).get("CustId");
        // The second and third Smith cannot take the id "Smith" again, so each gets an id that no
        // other customer has, as the next two checks require.
        String third = f.newCustomer(esRequest("LastName", "Smith")).get("CustId");
        assertNotEquals("Smith", second);
        assertNotEquals(second, third);
        // A request with no parameters at all still gets an id.
        assertNotNull(f.newCustomer(esRequest()).get("CustId"));
        int n = 0;
        ESCustomerList l = f.listCustomers("LastName = 'Smith'");
        while (l.next() != null) n++;
        l.close();
        // All three Smith customers are listed, whatever ids they were given.
        assertEquals(3, n);
        ESCustomer cu = f.getCustomer(second);
        cu.set("LastName", "Smyth");
        cu.saveChanges();
        assertEquals("Smyth", f.getCustomer(second).get("LastName"));
        // Renaming the customer with the generated id leaves the customer whose id is "Smith"
        // unchanged.
        assertEquals("Smith", f.getCustomer("Smith").get("LastName"));
        f.deleteCustomer(second);
        assertNull(f.getCustomer(second));
        assertNotNull(f.getCustomer(third));
        assertNoConnectionHeld(c);
    }

    @Test
    void departmentIsCreatedReadListedSavedAndDeleted() throws Exception
    {
        ESClient c = client();
        ESDepartmentFactory f = new ESDepartmentFactory(c);
        f.newDepartment(esRequest("DeptId", "D1", "Name", "Toys"));
        f.newDepartment(esRequest("DeptId", "D2", "Name", "Food"));
        ESDepartmentList l = f.listDepartments("Name = 'Food'");
        assertEquals("D2", l.next().get("DeptId"));
        assertNull(l.next());
        l.close();
        ESDepartment d = f.getDepartment("D1");
        d.set("Name", "Games");
        d.saveChanges();
        assertEquals("Games", f.getDepartment("D1").get("Name"));
        assertEquals("Food", f.getDepartment("D2").get("Name"));
        f.deleteDepartment("D1");
        assertNull(f.getDepartment("D1"));
        assertNotNull(f.getDepartment("D2"));
        assertNoConnectionHeld(c);
    }

    @Test
    void discountIsCreatedWithGivenOrGeneratedCodeSavedAndDeleted() throws Exception
    {
        ESClient c = client();
        ESDiscountFactory f = new ESDiscountFactory(c);
        f.newDiscount(esRequest("Dcode", "SUMMER", "Rate", "0.1"));
        // With no Dcode, a code is generated, and it is read back through getDiscount.
        String gen = f.newDiscount(esRequest("Rate", "0.2")).get("Dcode");
        assertNotNull(gen);
        assertEquals(0.2, f.getDiscount(gen).getDouble("Rate"), 1e-9);
        ESDiscount d = f.getDiscount("SUMMER");
        d.set("Rate", "0.15");
        d.saveChanges();
        assertEquals(0.15, f.getDiscount("SUMMER").getDouble("Rate"), 1e-9);
        assertEquals(0.2, f.getDiscount(gen).getDouble("Rate"), 1e-9);
        f.deleteDiscount("SUMMER");
        assertNull(f.getDiscount("SUMMER"));
        assertNotNull(f.getDiscount(gen));
        assertNoConnectionHeld(c);
    }

    @Test
    void idsWithAQuoteSurviveInsertLookupSaveAndDelete() throws Exception
    {
        ESClient c = client();
        // A key with a single quote would end an SQL string literal early if it were not escaped.
        // Each factory must therefore handle it in insert, lookup, save and delete, and so must
        // the values written.
        String id = "O'Brien";
        ESProductFactory pf = new ESProductFactory(c);
        pf.newProduct(esRequest("ProdId", id, "Name", "Tea"));
        ESProduct p = pf.getProduct(id);
        p.set("Name", "It's tea");
        p.saveChanges();
        assertEquals("It's tea", pf.getProduct(id).get("Name"));
        pf.deleteProduct(id);
        assertNull(pf.getProduct(id));

        ESCustomerFactory cf = new ESCustomerFactory(c);
        assertEquals(id, cf.newCustomer(esRequest("LastName", id)).get("CustId"));
        // The second customer with this last name must get a different id, even though the first
        // id contains the quote.
        assertNotEquals(id, cf.newCustomer(esRequest("LastName", id)).get("CustId"));
        ESCustomer cu = cf.getCustomer(id);
        cu.set("LastName", "O'Neil");
        cu.saveChanges();
        assertEquals("O'Neil", cf.getCustomer(id).get("LastName"));
        cf.deleteCustomer(id);
        assertNull(cf.getCustomer(id));

        ESDepartmentFactory df = new ESDepartmentFactory(c);
        df.newDepartment(esRequest("DeptId", id, "Name", "x"));
        ESDepartment d = df.getDepartment(id);
        d.set("Name", "Kids' corner");
        d.saveChanges();
        assertEquals("Kids' corner", df.getDepartment(id).get("Name"));
        df.deleteDepartment(id);
        assertNull(df.getDepartment(id));

        ESDiscountFactory sf = new ESDiscountFactory(c);
        sf.newDiscount(esRequest("Dcode", id, "Descrip", "x"));
        ESDiscount s = sf.getDiscount(id);
        s.set("Descrip", "St Patrick's");
        s.saveChanges();
        assertEquals("St Patrick's", sf.getDiscount(id).get("Descrip"));
        sf.deleteDiscount(id);
        assertNull(sf.getDiscount(id));
        assertNoConnectionHeld(c);
    }

    @Test
    void productFactoryUsesMappedTableAndKeyNames() throws Exception
    {
        // Maps the product table to Goods and its ProdId key column to Ref.
        ESClient c = client("dbmap.EProduct=Goods", "dbmap.EProduct.ProdId=Ref");
        // EProduct is dropped, so any statement that still used the unmapped table name would
        // fail.
        sql(c, "CREATE TABLE Goods (Ref VARCHAR(64) PRIMARY KEY, Name VARCHAR(255), Price DOUBLE)", "DROP TABLE EProduct");
        ESProductFactory f = new ESProductFactory(c);
        // The request names the key by its mapped column, Ref.
        f.newProduct(esRequest("Ref", "G1", "Name", "Cup", "Price", "3"));
        ESProduct p = f.getProduct("G1");
        assertEquals("Cup", p.get("Name"));
        p.set("Name", "Bowl");
        p.saveChanges();
        // A null condition lists every row, which here is only the renamed G1.
        ESProductList l = f.listProducts(null);
        assertEquals("Bowl", l.next().get("Name"));
        assertNull(l.next());
        l.close();
        f.deleteProduct("G1");
        assertNull(f.getProduct("G1"));
        assertNoConnectionHeld(c);
    }
}
