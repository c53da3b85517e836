/*
 * Checks the JMX side of the stores through the platform MBean server. A store registers
 * ShopConfiguration and Store MBeans, and each client registers a Cart MBean until endClient. With
 * console=false, clients are served without any of this administration. Attribute writes and
 * updateState calls must reach the store's level.
 */
package com.solvarel.store;

import static org.junit.jupiter.api.Assertions.*;

import com.solvarel.ShopFixture;
import com.solvarel.base.ESClient;
import com.solvarel.base.ESStore;
import com.solvarel.base.ESStoreManager;

import java.lang.management.ManagementFactory;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/** The administration of the stores (JMX) and the general configuration that switches it. */
class StoreAdministrationTest
{
    private final MBeanServer mbs_ = ManagementFactory.getPlatformMBeanServer();

    private static ObjectName name(String type, String id) throws Exception
    {
        // ObjectName.quote keeps the id usable as a value even when it contains characters such as
        // ',' or '=', which would otherwise break the name.
        return new ObjectName("com.solvarel:type=" + type + ",id=" + ObjectName.quote(id));
    }

    @Test
    void storeAndItsLevelAreAdministeredThroughJmx() throws Exception
    {
        ESStore s = ShopFixture.store("Jmx");
        assertTrue(mbs_.isRegistered(name("ShopConfiguration", "Jmx")));
        // Setting the Level attribute through the server must change the level of the ESStore
        // object itself.
        mbs_.setAttribute(name("Store", "Jmx"), new Attribute("Level", "DEBUG"));
        assertEquals("DEBUG", s.getLevel());
    }

    @Test
    void clientAndCartAreAdministeredUntilEndClient() throws Exception
    {
        ESClient c = ShopFixture.client();
        String id = c.getClientId();
        assertTrue(ESStoreManager.getAdmin().getClients().containsKey(id));
        // The attribute is compared as a boxed Integer 0, the cart being empty.
        assertEquals(0, mbs_.getAttribute(name("Cart", id), "ItemCount"));
        c.getStore().endClient(id);
        assertFalse(ESStoreManager.getAdmin().getClients().containsKey(id));
        assertFalse(mbs_.isRegistered(name("Cart", id)));
    }

    @Test
    void consoleFalseServesClientsWithoutAdministration() throws Exception
    {
        ShopFixture.configure("Shop", new String[] {"console=false"});
        ESClient c = ESStoreManager.getStore(null).getClient(null, ShopFixture.request());
        assertFalse(ESStoreManager.getAdminStatus());
        assertFalse(mbs_.isRegistered(name("Cart", c.getClientId())));
        ShopFixture.sql(c, "INSERT INTO EProduct(ProdId,Name,Price) VALUES('A','Apple',2.5)");
        c.getCart().addItem("A", null);
        assertEquals(1, c.getCart().getItemCount());
    }

    @Test
    void administrationUpdateSetsTheLevelOfTheStore() throws Exception
    {
        // under the id "demo" the platform server lists the ShopConfiguration MBean before the Store
        ESStore s = ShopFixture.store("demo");
        // updateState must reach the Store MBean even when another MBean with the same id is
        // listed first.
        ESStoreManager.getAdmin().updateState("demo", "Level", "ERROR");
        assertEquals("ERROR", s.getLevel());
    }
}
