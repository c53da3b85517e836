/*
 * Management view of a store: accessors for its name, client table, connection pool,
 * configuration, properties and state, plus the peak client count, log level and output, and the
 * pending-request report.
 */
package com.solvarel.base;

import com.solvarel.util.ESShopConfiguration;

import java.util.Hashtable;
import java.util.Properties;

import org.experlog.util.ConnectionPool;

public interface ESStoreMBean
{
 // Setters
    public  void  setShopName(String shop);
    public  void  setClientPoolTable(java.util.Hashtable table);
    public  void  setConnectionPool(ConnectionPool conn);
    public  void  setShopConfig(ESShopConfiguration conf);
    public  void  setShopProps(Properties shopProps);
    /**
     * Passing -1 closes the store and ends all of its clients.
     */
    public  void  setState(int state);
 // Query functions
    public  String getShopName();
    public  Hashtable getClientPoolTable();
    public   ConnectionPool getConnectionPool();
    public  ESShopConfiguration getShopConfig();
    public  Properties getShopProps();
    public  int getState();
    public  int getMaxClients();
    public  String getLevel();
    public  String getOutput();
    public  void setLevel(String newLevel);
    public  String getLogRequest();
}
