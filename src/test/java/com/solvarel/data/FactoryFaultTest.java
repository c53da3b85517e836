/*
 * Checks that the product, customer and department factories raise SQLException when their SQL
 * fails, and that they still give back every pooled connection. Each test makes the calls fail and
 * then expects the pool's used count read through used to be zero.
 */
package com.solvarel.data;

import static com.solvarel.ShopFixture.client;
import static com.solvarel.ShopFixture.esRequest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solvarel.base.ESClient;
import com.solvarel.shop.*;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class FactoryFaultTest
{
    static String used(ESClient c)
    {
        // Cuts the pool text down to its space-delimited used=N token; for example "... used=0
        // idle=1" gives "used=0". With no such token the whole text is returned unchanged, so the
        // assertion fails and shows it.
        return c.getStore().getConPool().replaceAll(".* (used=\\d+) .*", "$1");
    }

    @Test
    void listsWithBadConditionThrowAndGiveTheirConnectionBack() throws Exception
    {
        ESClient c = client();
        assertThrows(SQLException.class, () -> new ESProductFactory(c).listProducts("NoSuchCol = 1"));
        assertThrows(SQLException.class, () -> new ESCustomerFactory(c).listCustomers("NoSuchCol = 1"));
        assertThrows(SQLException.class, () -> new ESDepartmentFactory(c).listDepartments("NoSuchCol = 1"));
        assertEquals("used=0", used(c));
    }

    @Test
    void failedLookupAndDuplicateInsertThrowSQLExceptionAndGiveConnectionsBack() throws Exception
    {
        ESClient c = client("dbmap.EProduct=Missing");
        assertThrows(SQLException.class, () -> new ESProductFactory(c).getProduct("P1"));
        ESDepartmentFactory f = new ESDepartmentFactory(c);
        f.newDepartment(esRequest("DeptId", "D1", "Name", "Toys"));
        assertThrows(SQLException.class, () -> f.newDepartment(esRequest("DeptId", "D1", "Name", "Food")));
        assertEquals("Toys", f.getDepartment("D1").get("Name"));
        assertEquals("used=0", used(c));
    }
}
