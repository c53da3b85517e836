package com.solvarel.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.log4j.Category;
import org.experlog.util.AppConfiguration;
import org.experlog.util.ConnectionPool;
import org.experlog.util.ESCategory;

/**
 * The JDBC connections of a store, read from its configuration: db.driver (optional),
 * db.url, db.user, db.password. Connections given back are kept idle and reused.
 */
public class ESConnectionPool implements ConnectionPool
{
  private String name_;
  private String url_;
  private String user_;
  private String password_;
  private Vector idle_=new Vector();
  private int    used_=0;

  public ESConnectionPool()
  {
  }

  public void setShopConfig(AppConfiguration conf,String name)
  {
    name_=name;
    Category logger=ESCategory.getCategory(name,"solvarel.db");
    try {
      String driver=conf.get("db.driver");
      if (driver!=null) Class.forName(driver.trim());
      url_=conf.get("db.url");
      user_=conf.get("db.user");
      password_=conf.get("db.password");
    } catch (Exception e) { logger.error("ESConnectionPool:setShopConfig "+e);}
  }

  /** Every data source name is served by the store's database. */
  public synchronized Connection getConnection(String dsn) throws SQLException
  {
    Connection c;
    if (idle_.isEmpty()) c=DriverManager.getConnection(url_,user_,password_);
    else c=(Connection)idle_.remove(idle_.size()-1);
    used_++;
    return(c);
  }

  public synchronized void closeConnection(Connection c,String dsn) throws SQLException
  {
    if (c==null) return;
    used_--;
    if (!c.isClosed()) idle_.addElement(c);
  }

  public synchronized String toString()
  {
    return("ESConnectionPool ["+name_+"] "+url_+" used="+used_+" idle="+idle_.size());
  }
}
