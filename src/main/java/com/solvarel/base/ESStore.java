/*
 * Keeps one shop's live client sessions in a table keyed by client id. It creates them on demand
 * and ends them on request, when their session expires or when the store is closed, and it exposes
 * counts and pending-request logs for management. Client ids take the form shop name, "__", random
 * suffix, which is the split ESStoreManager.getStore uses to find the store again. The constructor
 * builds the shop configuration and the connection pool handed to every client, then starts a
 * timer thread whose tick sweeps out expired sessions and starts the next timer. Client creation
 * and the live count are guarded by the store's own lock, while plain lookups rely on Hashtable's
 * per-call synchronization.
 */
package com.solvarel.base;

import com.solvarel.db.ESConnectionPool;
import com.solvarel.util.Administration;
import com.solvarel.util.ESShopConfiguration;
import com.solvarel.util.Store;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Category;
import org.experlog.util.AppConfiguration;
import org.experlog.util.ConnectionPool;
import org.experlog.util.ESCategory;
import org.experlog.util.ESTimer;
import org.experlog.util.ESTimerThread;

public class ESStore implements Store, ESTimer,ESStoreMBean
{
  /**
   * Maps client id to ESClient; it is read without the store lock, so every change goes through
   * Hashtable's own synchronized calls.
   */
  private java.util.Hashtable clientPool_=new java.util.Hashtable();
  public  ConnectionPool    connectionPool_;
  private ESShopConfiguration shopConfig_=null;
  private String              shopName_;
  private Properties        shopProps_;
  /**
   * A value of 1 lets syncGetClient create new clients and any other value stops creation;
   * setState(-1) also ends every existing client first.
   */
  private int                 state_=1;
  /**
   * Peak size the pool has reached, reported by getMaxClients; it is not the configured limit,
   * which comes from shopConfig_.
   */
  private int 		    maxClients_=0;

  private long              timeoutmillis_;
  private ESTimerThread     timer_;
  private Category          logger;
  /**
   * Live clients counted against the configured limit; it is changed only while holding this
   * store's lock.
   */
  private int countClients_ = 0;
  private static final SecureRandom idRandom_ = new SecureRandom();
  //-------------- Public stuff ---------------------------------
//-------------------------------------------------------------------------

public static synchronized String makeId(String begStr, boolean unique)
	{

		long val;

		// A null prefix forces the tick-based value, so the result is then only the time digits.
		if (begStr == null)
		{
			begStr = "";
			unique = true;
		}

		// The tick it started in is returned only after that tick has passed, so calls serialized
		// by the static lock never share a value.
		if (unique)
		{
			// Wait for a tick that has not yet been used
			val = System.currentTimeMillis();
			while (val == System.currentTimeMillis());
		}
		else 
		{
			// Random value between 0 and 99999
			val = (long) Math.ceil(Math.random() * 100000.0 - 1.0);
		}

		// The prefix is cut to four characters, trimmed, then blanks and tabs become dashes: "my
		// shop" gives "my s", then "my-s".
		if (begStr.length() > 4) begStr = begStr.substring(0, 4);
 
        	begStr = begStr.trim();
        begStr = begStr.replace('\t', '-');
         begStr = begStr.replace(' ', '-');

		return begStr + val;
	}


 /**
     * Returns the requested client id, completed with a generated suffix when it has none.
     *
     * @param id requested client id
     */

 private String getClientId(String id)
    {
	// A null id gets a fresh id under the shop's name; "cart" becomes "cart__" plus a suffix,
	// while an id already holding "__" comes back unchanged so a returning client finds its pool
	// entry.
	if (id == null) 
	    return(getShopConfiguration().getName() + "__" + newClientSuffix());
	else {
	    if (id.indexOf("__") < 0)
		id = id + "__" + newClientSuffix();
	    return(id);
	}
    }

 private static String newClientSuffix()
    {
	// Masking the sign bit keeps the suffix non-negative, so it never carries a "-"; a nextLong of
	// -1 becomes Long.MAX_VALUE.
	return(Long.toString(idRandom_.nextLong() & Long.MAX_VALUE));
    }


  public ESClient getClient(String id,HttpServletRequest req) throws Exception
   {
     String clientId= getClientId(id);
     ESClient ret;
     // Fast path without the store lock: an existing client only has its cookie refreshed from the
     // current request, and a miss falls through to the locked creation path.
     if ((ret=(ESClient)clientPool_.get(clientId))!=null)
     {
       ret.getCookie().setCookie(req) ;
       return(ret);
      }
     else return  syncGetClient(clientId,req);
   }

 private synchronized ESClient syncGetClient(String clientId,HttpServletRequest req) throws Exception
  {
   ESClient ret;
   // Re-checking under the lock means two first requests for one id build a single client;
   // creation happens only while state_ is 1.
   if (((ret=(ESClient)clientPool_.get(clientId))==null) && (state_==1)) {
    // At the configured limit the caller gets null rather than a client.
    if (countClients_ >= shopConfig_.getMaxClients()) return(null);
    ret= new ESClient(this,clientId,req,connectionPool_) ;
    countClients_ ++ ;
    if (ESStoreManager.getAdminStatus()) ESStoreManager.getAdmin().addClient(ret,clientId);
    clientPool_.put(clientId,ret) ;
    if (clientPool_.size()>maxClients_)
       maxClients_=clientPool_.size();
   } else if ((ret=(ESClient)clientPool_.get(clientId))==null) {
       // The store is not accepting clients and the id is unknown, so there is nothing to return.
       return(null);
   } else 
      ret.getCookie().setCookie(req) ;
   return(ret);

  
 }

 public ESClient findClient(String clientId)
  {
   if (clientId==null) return(null);
   return((ESClient)clientPool_.get(clientId));
  }
 
 public Enumeration listClients()
  {
   return (clientPool_.keys());
  }


 public void endClient(String cid)
   {
     logger.debug("ESStore:endClient() "+cid);
     // Removing first means no lookup can hand out a client that is being ended; a second call for
     // the same id finds nothing and does nothing.
     ESClient c=(ESClient)clientPool_.remove(cid);
     // Any failure during cleanup is only logged; the client is already out of the pool and the
     // count already lowered.
     try
     { 
       if (c!=null) 
        {
          synchronized (this) { countClients_ --; }
          // Pre-orders are kept unless shop.KeepPreOrders reads "false" in any case, ignoring
          // surrounding blanks; a missing key means keep.
          String keep = c.getAppConfiguration().get("shop.KeepPreOrders");
          boolean keeppreorder=true;
          if (keep!=null) keeppreorder = ! keep.trim().equalsIgnoreCase("false");
          c.clearCart(keeppreorder);
          c.endClient();
	  if (ESStoreManager.getAdminStatus()) ESStoreManager.getAdmin().removeClient(c,cid);
        }
     }
	catch(Exception e)
      { logger.error("ESStore:endClient Exception :",e);
      }
   }

  public AppConfiguration getShopConfiguration()
   { return(shopConfig_);}

  //------------------- ADMIN functions -----------------
   public int getClientPool()
    { if (clientPool_!=null)
         return(clientPool_.size());
      else return(0);}

   public String getConPool()
    { return(connectionPool_.toString());}

   public String toString()
    { StringBuffer st= new StringBuffer();
      st.append("ESStore:toString shopName   =["+shopName_+"]\n");
      st.append("ESStore:toString clientPool =["+getClientPool()+"]\n");
      st.append("ESStore:toString conPool    :\n"+getConPool()+"\n");
      return(st.toString());}
 //-----------------------------------------------------
  // MBeans Methods
   public void setShopName(String shop)
         { shopName_=shop; }
   public void setClientPoolTable(java.util.Hashtable table)
         { clientPool_=table; }
    public void setConnectionPool(ConnectionPool conn)
         { connectionPool_=conn; }
    public void setShopConfig(ESShopConfiguration conf)
         { shopConfig_=conf; }
    public void setShopProps(Properties shopProps)
         { shopProps_=shopProps; }
    
    public String getShopName()
         { return shopName_; }
    public Hashtable getClientPoolTable()
         { return clientPool_; }
    public  ConnectionPool getConnectionPool()
         { return connectionPool_; }
    public ESShopConfiguration getShopConfig()
         { return shopConfig_; }
    public Properties getShopProps()
         { return shopProps_; }
    public int getState()
         { return state_; }
     /**
      * State -1 ends every client before the new state is stored; any value other than 1 stops new
      * clients but leaves existing ones running.
      */
     public void  setState(int state)
      { if (state==-1) { // close this ESStore
           Enumeration enu=clientPool_.keys();
           while (enu.hasMoreElements()){
              String cid=(String)enu.nextElement();
              endClient(cid);}
                        }
         state_=state;}

   public int getMaxClients() { return(maxClients_);}

 public void setLevel(String newLevel)
  {
     ESCategory.setLevel(newLevel,shopName_);
  }
 public String getLevel() {
	return(ESCategory.getLevel(shopName_));
   }

 public String getOutput() {
	return(ESCategory.getOutput(shopName_));
   }

   /**
    * Builds an HTML fragment with one entry per datasource each client is waiting on; the key "__"
    * marks the main datasource. It returns "" when there is no pool or nothing is pending, and
    * null on failure.
    */
   public String getLogRequest ()
    {
    logger.debug("ESStore: getLogRequest call");    
    java.util.Enumeration dsnames, enu;
    String result = "";
    
    if (clientPool_ == null) return("");
      try
       {
        enu = clientPool_.elements();
        while (enu.hasMoreElements())
         {
          ESClient ec = (ESClient) enu.nextElement();
          if (ec.getLogRequest()!=null) {
            dsnames = ec.getLogRequest().keys();
            while (dsnames.hasMoreElements())
             {
              String dsn = (String)dsnames.nextElement();
              if (dsn.compareTo("__") == 0) {
                result +="MAIN datasource is waiting for:<br>"+ec.getLogRequest().get(dsn)+"<br>";
              } else {
                result +="datasource:"+dsn+" is waiting for:<br>"+ec.getLogRequest().get(dsn)+"<br>";
              }
             }
           }
         }
       logger.debug("ESStore: getLogRequest ["+getShopName()+"] call result=("+result+")");    
       return(result);
       }
       catch (Exception e) {
       logger.error("ESStore: getLogRequest ... pb !");    
          e.printStackTrace();
          return(null);
       }
  }



 public ESStore(String name,Properties addProps,String conffile,String basedir) throws IOException
  {
    shopName_=name;
    shopProps_=addProps;
    logger= ESCategory.getCategory(name,"solvarel.client");
    try { 

      // The admin tool is created by reflection only for the "admin" store or the first store, and
      // only while admin status is on; the first store also resets admin status from the "console"
      // property, which counts as true when absent.
      if ((name.equals("admin")||(ESStoreManager.stores_.size()==0)) && ESStoreManager.getAdminStatus()) {
        if (ESStoreManager.getAdminStatus()) {
            try {
              if (ESStoreManager.admin_==null) {
                ESStoreManager.admin_=(Administration)Class.forName("com.solvarel.mgmt.ESAdministration").newInstance();
              }
            }
            catch (Exception e) { logger.error("ESStoreManager:configure impossible to create a new administration tool "+e);}
  
        }
        if (ESStoreManager.stores_.size()==0){                                             
          if (ESStoreManager.getProperty("console")==null) ESStoreManager.adminStatus_=true;
          else ESStoreManager.adminStatus_=Boolean.parseBoolean(ESStoreManager.getProperty("console"));
        }
      }

      shopConfig_=new ESShopConfiguration(shopName_,shopProps_,ESStoreManager.onWindows(),conffile,basedir);

      if (ESStoreManager.getAdminStatus()) ESStoreManager.getAdmin().addStore(this,name);
      if (ESStoreManager.getAdminStatus()) ESStoreManager.getAdmin().addShopConfig(shopConfig_,name);
  
      try {  
        // A failure here is only logged; connectionPool_ then stays null, the next line throws,
        // and the outer handler reports it as an IOException.
        connectionPool_=new ESConnectionPool();
        logger.debug("ESStore:ESStore get ConnectionPool="+connectionPool_.toString());
        if (ESStoreManager.getAdminStatus()) ESStoreManager.getAdmin().addCPool(connectionPool_,name);
      } catch (Exception e){logger.error("ESStore impossible to create a new pool of connections",e);}
      connectionPool_.setShopConfig(shopConfig_,name);
      timeoutmillis_=getShopConfiguration().getTimeout()*1000;
      // The timer period is half the timeout counted in seconds: a 1800 s timeout gives 1,800,000
      // ms and a period of 900.
      timer_ =  new ESTimerThread(this, timeoutmillis_/(2*1000), null);
      timer_.start();
      logger.debug("ESStore New store created: "+name);  
      }
      catch (Exception e)
        {System.err.println(e.toString());
         e.printStackTrace(System.err); 
         // Every failure during construction surfaces as an IOException naming the store, with the
         // cause chained.
         throw new IOException("ESStore: store "+name+" cannot be created: "+e,e);
      }
  }

  // -- ESTimer callback: ends expired sessions and re-arms the timer --
  public void tick(Object info)
   {
     logger.debug("ESStore:tick() - wake up!");
     ESClient cl;
     Enumeration keys=clientPool_.keys();
     // Each client whose session has expired is ended through endClient, which removes it, clears
     // its cart and unregisters it.
     while (keys.hasMoreElements()) {
        String cid=(String)keys.nextElement();
        cl=(ESClient)clientPool_.get(cid);
       if (cl.sessionExpired()) { 
           endClient(cid);
      }
     }
        // A new timer thread is built for each sweep and started only after the garbage collector
        // request, so sweeps keep recurring with the same period.
        timer_ =  new ESTimerThread(this, timeoutmillis_/(2*1000), null) ;
	try
	 {
		// run Garbage Collector
		Runtime.getRuntime().gc();
	 }
	catch(Exception te)
	 {
         	logger.error("ESStore:tick() - gc problem :"+te);
	 }
        timer_.start();
   }    
  
  
  }
