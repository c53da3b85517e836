/*
 * Holds one client's session in a store: the store it belongs to, its id, the store's connection
 * pool, a database mapper built from the shop configuration, and a cart. The constructor builds
 * the cart, hands it this client through setupCart, and registers it with the administration under
 * the client id when administration is on. Database work goes through the pool by data source
 * name, with null for the main source. updateDB takes a connection and gives it back around each
 * statement.
 */
package com.solvarel.base;

import com.solvarel.shop.ESCart;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Category;
import org.experlog.base.OpenClient;
import org.experlog.util.AppConfiguration;
import org.experlog.util.Client;
import org.experlog.util.ConnectionPool;
import org.experlog.util.ESCategory;
import org.experlog.util.ESDbMapper;

/**
 * A client session of a store: its database access through the store's pool, and its cart.
 */
public class ESClient extends OpenClient implements Client
{
  private ESStore        store_;
  private String         clientId_;
  private ConnectionPool pool_;
  private ESDbMapper     map_;
  private ESCart         cart_;
  // per data source ("__" for the main one), the statement the client is waiting on
  private Hashtable      logRequest_=new Hashtable();
  private Category       logger;

  public ESClient(ESStore store,String clientId,HttpServletRequest req,ConnectionPool pool) throws Exception
  {
    super(req);
    store_=store;
    clientId_=clientId;
    pool_=pool;
    map_=new ESDbMapper(store.getShopConfiguration());
    logger=ESCategory.getCategory(store.getShopName(),"solvarel.client");
    cart_=new ESCart();
    cart_.setupCart(this);
    // The cart is registered under the client id, so passing that same id to removeClient later
    // drops this cart's MBean.
    if (ESStoreManager.getAdminStatus()) ESStoreManager.getAdmin().addCart(cart_,clientId);
    logger.debug("ESClient new client "+clientId);
  }

  public ESStore getStore()
   { return(store_);}

  public String getClientId()
   { return(clientId_);}

  public String getAppName()
   { return(store_.getShopName());}

  public AppConfiguration getAppConfiguration()
   { return(store_.getShopConfiguration());}

  public ESCart getCart()
   { return(cart_);}

  public ESDbMapper getDbMapper()
   { return(map_);}

  public Hashtable getLogRequest()
   { return(logRequest_);}

  public Connection getConnection(String dsn) throws SQLException
   { return(pool_.getConnection(dsn));}

  public void closeConnection(Connection c,String dsn) throws SQLException
   { pool_.closeConnection(c,dsn);}

  public void updateDB(String sql) throws SQLException
  {
    logger.debug("ESClient:updateDB "+sql);
    Connection c=getConnection(null);
    // While the statement runs, its SQL is kept under "__" so that readers of getLogRequest can
    // see what the client is waiting on. The finally removes it and returns the connection even
    // when the update fails.
    logRequest_.put("__",sql);
    try (Statement st=c.createStatement()) {
      st.executeUpdate(sql);
    } finally {
      logRequest_.remove("__");
      closeConnection(c,null);
    }
  }

  /** true once the store's timeout has passed since the client's last request */
  public boolean sessionExpired()
  {
    // Multiplying by 1000L keeps the timeout in long arithmetic. A timeout of 1800 seconds gives 1
    // 800 000 ms, and large timeouts cannot overflow an int.
    return(System.currentTimeMillis()-lastRequest_>getAppConfiguration().getTimeout()*1000L);
  }

  public void clearCart(boolean keeppreorder) throws SQLException
  {
    cart_.clear(keeppreorder);
  }

  public void endClient()
  {
    logger.debug("ESClient:endClient "+clientId_);
    cart_.finalize();
  }
}
