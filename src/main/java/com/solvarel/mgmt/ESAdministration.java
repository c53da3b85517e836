/*
 * Tracks the stores' parts for administration, partly through the platform MBean server and partly
 * in plain tables. Stores are kept in both. Shop configurations and carts are kept only as MBeans,
 * and pools, clients, data sources and traces only in tables. Every update method except
 * updateTrace passes its name and value to update, which sets them as a JMX attribute on whichever
 * Store, ShopConfiguration or Cart MBean with that id accepts it. updateTrace changes a log level
 * instead, and save writes out the properties of every store in the table.
 */
package com.solvarel.mgmt;

import com.solvarel.base.ESStoreMBean;
import com.solvarel.util.Administration;
import com.solvarel.util.Cart;
import com.solvarel.util.ESShopConfiguration;
import com.solvarel.util.Store;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Category;
import org.experlog.util.Client;
import org.experlog.util.ConnectionPool;
import org.experlog.util.DataSourceWrapper;
import org.experlog.util.ESCategory;

/**
 * The administration of the stores: stores, shop configurations and carts are MBeans of the
 * platform MBean server, named "com.solvarel:type=Store|ShopConfiguration|Cart,id=...";
 * pools, clients, data sources and traces are kept in tables.
 */
public class ESAdministration implements Administration
{
  private MBeanServer server_=ManagementFactory.getPlatformMBeanServer();
  private Hashtable   stores_=new Hashtable();
  private Hashtable   pools_=new Hashtable();
  private Hashtable   clients_=new Hashtable();
  private Hashtable   dataSources_=new Hashtable();
  private Hashtable   traces_=new Hashtable();
  private Category    logger=ESCategory.getCategory("solvarel.admin");

  private static ObjectName objectName(String type,String id) throws Exception
  {
    // ObjectName.quote wraps the id in quotes and escapes special characters, so ids holding
    // commas, colons or equals signs still give a valid name.
    return(new ObjectName("com.solvarel:type="+type+",id="+ObjectName.quote(id)));
  }

  private void register(Object mbean,String type,String id)
  {
    // Any MBean already under the same type and id is removed first, because registerMBean refuses
    // a name that is taken. Adding a cart again for a client id thus replaces the old one.
    unregister(type,id);
    try {
      server_.registerMBean(mbean,objectName(type,id));
    } catch (Exception e) { logger.error("ESAdministration: cannot register "+type+" "+id+": "+e);}
  }

  private void unregister(String type,String id)
  {
    try {
      ObjectName on=objectName(type,id);
      if (server_.isRegistered(on)) server_.unregisterMBean(on);
    } catch (Exception e) { logger.error("ESAdministration: cannot unregister "+type+" "+id+": "+e);}
  }

  // sets an attribute of the MBeans registered under the id that have it
  private void update(String id,String attname,String value)
  {
    boolean done=false;
    for (String type : new String[] {"Store","ShopConfiguration","Cart"}) {
      try {
        // A type with no MBean under the id, or without that attribute, throws here. That is
        // expected, so it is only logged at debug and the loop goes on; done turns true as soon as
        // one type accepts.
        server_.setAttribute(objectName(type,id),new Attribute(attname,value));
        done=true;
      } catch (Exception e) { logger.debug("ESAdministration: "+type+" "+id+" does not take "+attname+": "+e);}
    }
    // Only when none of the three types took the value is it reported as an error.
    if (!done) logger.error("ESAdministration: no MBean "+id+" takes "+attname);
  }

  public void addShopConfig(ESShopConfiguration name,String trace)
   { register(name,"ShopConfiguration",trace);}

  public void addTrace(String trace)
   { traces_.put(trace,ESCategory.getCategory(trace));}

  public void addCPool(ConnectionPool cp,String id)
   { pools_.put(id,cp);}

  public void addClient(Client client,String id)
   { clients_.put(id,client);}

  public void addStore(Store store,String id)
   { stores_.put(id,store);
     // The store is kept in the table for save and is also registered as an MBean so that update
     // can reach its attributes.
     register(store,"Store",id);}

  public void addDataSource(DataSourceWrapper ds,String id)
   { dataSources_.put(id,ds);}

  public void addCart(Cart cart,String id)
   { register(cart,"Cart",id);}

  public void removeClient(Client client,String id)
  {
    clients_.remove(id);
    unregister("Cart",id);
  }

  public void updateClient(String id,String actionName,String value)
   { update(id,actionName,value);}

  public void updateShopConfig(String id,String actionName,String value)
   { update(id,actionName,value);}

  public void updateTrace(String id,String actionName,String value)
  {
    // Only the Level action is acted on, matched without regard to case. Any other action name is
    // ignored without a log line.
    if ("Level".equalsIgnoreCase(actionName)) ESCategory.setLevel(value,id);
  }

  public void updateDataSource(String dbn,String actionName,String value)
   { update(dbn,actionName,value);}

  public void updatePool(String dbn,String actionName,String value)
   { update(dbn,actionName,value);}

  public void updateSingleDataSource(String id,String actionName,String value)
   { update(id,actionName,value);}

  public void updateConnectionPool(String dbn,String actionName,String value)
   { update(dbn,actionName,value);}

  public void updateUsedConnectionPool(String dbn,String attname,String value)
   { update(dbn,attname,value);}

  public void updateState(String id,String actionName,String value)
   { update(id,actionName,value);}

  public Hashtable getClients()
   { return(clients_);}

  /** Saves the configuration of every store to the file. */
  public void save(String fileName) throws Exception
  {
    // All stores go into one file in table order, each block headed by the store id as the comment
    // line of Properties.store. The stream is closed even when a store fails.
    try (OutputStream out=new FileOutputStream(fileName)) {
      Enumeration en=stores_.keys();
      while (en.hasMoreElements()) {
        String id=(String)en.nextElement();
        ((ESStoreMBean)stores_.get(id)).getShopProps().store(out,id);
      }
    }
  }

  public Hashtable getStat()
  {
    Hashtable stat=new Hashtable();
    // Only the client count is reported. It is the size of the table that addClient fills and that
    // removeClient and removeStatObject empty.
    stat.put("Clients",Integer.valueOf(clients_.size()));
    return(stat);
  }

  public MBeanServer getServer()
   { return(server_);}

  public void removeStatObject(String token)
   { clients_.remove(token);}
}
