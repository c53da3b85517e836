/*
 * Checks how stores are opened by name and how they hand out, find, limit and end client sessions.
 * It also covers how ending a session settles a pending preorder, the timer that ends idle
 * sessions, and the monitoring text. peek is called from inside a running SQL statement, through
 * an H2 alias. It records in shared static fields what the store reports at that moment, so that
 * test can check it afterwards.
 */
package com.solvarel.store;

import static org.junit.jupiter.api.Assertions.*;

import com.solvarel.ShopFixture;
import com.solvarel.base.ESClient;
import com.solvarel.base.ESStore;
import com.solvarel.base.ESStoreManager;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Stores and client sessions as a web shop uses them: opening, clients, their end, the timer, the monitoring. */
public class StoreSessionsTest
{
    /**
     * Set by the monitoring test before its statement runs; peek reads it and writes peeked_.
     */
    private static ESStore peekStore_;
    private static String peeked_;

    /** Called by the database in the middle of a client's statement (an H2 alias). */
    public static String peek() { peeked_ = peekStore_.getLogRequest(); return "d"; }

    /**
     * Gives a client whose cart holds one item of product A and is preordered, so an order row
     * with status PREORDER exists.
     */
    private static ESClient preordered(String... lines) throws Exception
    {
        ESClient c = ShopFixture.client(lines);
        ShopFixture.sql(c, "INSERT INTO EProduct(ProdId,Name,Price) VALUES('A','Apple',2.5)");
        c.getCart().addItem("A", null);
        c.getCart().preOrder(ShopFixture.esRequest());
        return c;
    }

    /** The status of the order in the store's database, null when there is no such order. */
    private static String status(ESClient c, String ordId) throws Exception
    {
        // The id is placed between single quotes in the statement text as it is.
        return ShopFixture.query(c, "SELECT Status FROM EOrder WHERE OrdId='" + ordId + "'");
    }

    @Test
    void configureOpensTheStoreByNameByClientIdAndByDefault() throws Exception
    {
        ShopFixture.configure("Shop", new String[0]);
        ESStore s = ESStoreManager.getStore(null);
        assertEquals("Shop", s.getShopName());
        assertSame(s, ESStoreManager.getStore("Shop"));
        // A name in the client-id form and a name that was never configured both resolve to the
        // one configured store.
        assertSame(s, ESStoreManager.getStore("Shop__42"));
        assertSame(s, ESStoreManager.getStore("Unknown"));
    }

    @Test
    void aStoreThatCannotBeBuiltThrowsAndIsNotKept() throws Exception
    {
        ShopFixture.configure("Shop", new String[0], "timeout=30s");
        // "30s" is not accepted as a timeout, so building the store fails with IOException.
        assertThrows(IOException.class, () -> ESStoreManager.getStore("Shop"));
        // Asked with false, getStore returns null, which shows that the failed store was not kept.
        assertNull(ESStoreManager.getStore("Shop", false));
    }

    @Test
    void getClientMakesKnowsAndLimitsClients() throws Exception
    {
        ESStore s = ShopFixture.store("Shop", "maxclients=2");
        ESClient a = s.getClient(null, ShopFixture.request());
        assertTrue(a.getClientId().startsWith("Shop__"), a.getClientId());
        // Asking again with an existing id returns the same client and takes no new place.
        assertSame(a, s.getClient(a.getClientId(), ShopFixture.request()));
        assertNotNull(s.getClient(null, ShopFixture.request()));
        // With maxclients=2 the third new client is refused with null.
        assertNull(s.getClient(null, ShopFixture.request()));
    }

    @Test
    void findAndListClients() throws Exception
    {
        ESStore s = ShopFixture.store("Shop");
        ESClient a = s.getClient(null, ShopFixture.request()), b = s.getClient("bob", ShopFixture.request());
        assertSame(b, s.findClient(b.getClientId()));
        // "Shop__0" is not the id of either client here, so findClient gives null.
        assertNull(s.findClient("Shop__0"));
        assertEquals(Set.of(a.getClientId(), b.getClientId()), Set.copyOf(Collections.list(s.listClients())));
    }

    @Test
    void endClientClearsTheCartAndKeepsThePreorderAsTimeout() throws Exception
    {
        ESClient c = preordered();
        String ord = c.getCart().getOrderId();
        assertEquals("PREORDER", status(c, ord));
        c.getStore().endClient(c.getClientId());
        assertNull(c.getStore().findClient(c.getClientId()));
        assertEquals(0, c.getCart().getItemCount());
        assertFalse(c.getCart().isPreOrdered());
        // The cart is emptied and no longer preordered, but the order row stays, with status
        // TIMEOUT.
        assertEquals("TIMEOUT", status(c, ord));
    }

    @Test
    void endClientDeletesThePreorderWhenKeepPreOrdersIsFalse() throws Exception
    {
        ESClient c = preordered("shop.KeepPreOrders=false");
        String ord = c.getCart().getOrderId();
        c.getStore().endClient(c.getClientId());
        assertNull(status(c, ord));
    }

    @Test
    void clientLimitCountsBackDownOnceAfterEndClient() throws Exception
    {
        ESStore s = ShopFixture.store("Shop", "maxclients=1");
        ESClient a = s.getClient(null, ShopFixture.request());
        // "Shop__0" is not a client here, so ending it must free no place.
        s.endClient("Shop__0");
        assertNull(s.getClient(null, ShopFixture.request()), "ending an unknown client frees no place");
        s.endClient(a.getClientId());
        s.endClient(a.getClientId());
        assertNotNull(s.getClient(null, ShopFixture.request()));
        assertNull(s.getClient(null, ShopFixture.request()), "ending a client twice frees one place only");
    }

    @Test
    void timerEndsASessionOnlyAfterTheRequestsStop() throws Exception
    {
        ESStore s = ShopFixture.store("Shop", "timeout=2", "maxclients=1");
        ESClient c = s.getClient(null, ShopFixture.request());
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            // Asking for the client every 200 ms for 3 s, longer than the 2 s timeout, must keep
            // the session alive.
            assertSame(c, s.getClient(c.getClientId(), ShopFixture.request()), "ended while requests keep coming");
            Thread.sleep(200);
        }
        long last = System.currentTimeMillis();
        s.getClient(c.getClientId(), ShopFixture.request());
        // the one place is freed when the timer has ended the session
        while (s.getClient(null, ShopFixture.request()) == null && System.currentTimeMillis() < last + 8000) Thread.sleep(50);
        assertNull(s.findClient(c.getClientId()), "still there 8 s after the last request");
        // The session ended no earlier than 2000 ms after the last request.
        assertTrue(System.currentTimeMillis() - last >= 2000, "ended before the timeout");
        // The one client left is the one the loop just admitted.
        assertEquals(1, s.getClientPool());
    }

    @Test
    void closingTheStoreEndsEveryClientAndAdmitsNoNewOne() throws Exception
    {
        ESStore s = ShopFixture.store("Shop");
        ESClient a = s.getClient(null, ShopFixture.request());
        s.getClient(null, ShopFixture.request());
        // State -1 ends every client and refuses new and known ids alike.
        s.setState(-1);
        assertEquals(0, s.getClientPool());
        assertNull(s.getClient(null, ShopFixture.request()));
        assertNull(s.getClient(a.getClientId(), ShopFixture.request()));
    }

    @Test
    void monitoringTellsClientsConnectionsStatementsAndLevel() throws Exception
    {
        ESStore s = ShopFixture.store("Watch");
        ESClient a = s.getClient(null, ShopFixture.request());
        // The second client is ended at once, so the pool counts one client while getMaxClients
        // reports 2 after two clients were open together.
        s.endClient(s.getClient(null, ShopFixture.request()).getClientId());
        assertEquals(1, s.getClientPool());
        assertEquals(2, s.getMaxClients());
        peekStore_ = s;
        // H2 runs PEEK during the INSERT, so peeked_ holds the store's report of the main data
        // source's pending statement.
        ShopFixture.sql(a, "CREATE ALIAS PEEK FOR 'com.solvarel.store.StoreSessionsTest.peek'",
                        "INSERT INTO EDepartment(DeptId,Name) VALUES('d',PEEK())");
        assertTrue(peeked_.contains("MAIN datasource is waiting for:<br>INSERT INTO EDepartment"), peeked_);
        // Once the statement has finished, nothing is reported as waiting, and the one connection
        // is back as idle.
        assertEquals("", s.getLogRequest());
        assertTrue(s.getConPool().endsWith("used=0 idle=1"), s.getConPool());
        // toString carries the shop name, the client count in brackets and the pool text.
        assertTrue(s.toString().contains("[Watch]") && s.toString().contains("[1]") && s.toString().contains(s.getConPool()));
        s.setLevel("ERROR");
        assertEquals("ERROR", s.getLevel());
        assertTrue(s.getOutput().contains("console"), s.getOutput());
    }
}
