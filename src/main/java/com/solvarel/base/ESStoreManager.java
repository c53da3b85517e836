/*
 * Keeps a process-wide registry of stores keyed by shop name, backed by a general properties file
 * that configure loads from servlet init parameters. getStore maps a session or client id to its
 * store and builds the store on first use from the per-shop file that the general properties name.
 * Static fields also hold the admin tool and the flag that decides whether stores register with
 * it. configure should run before getStore so that general_, conffile_ and confdir_ are set;
 * otherwise the name and file defaults apply.
 */
package com.solvarel.base;

import com.solvarel.util.Administration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletConfig;

import org.apache.log4j.Category;
import org.experlog.util.ESCategory;

public class ESStoreManager
{
  static public Hashtable stores_=new Hashtable();
  static private Properties  general_=new Properties();
  static private String   conffile_;
  static private String   confdir_=null;
  static public Administration admin_;
  static public boolean  adminStatus_=true;
  static public Category logger;



  /**
   * Upper-case init parameter names win over lower-case ones, and without SHOPCONFIG the file name
   * depends on the platform's path separator.
   */
  static public synchronized void configure(ServletConfig cfg)
  {
    
    String conf;
    logger=ESCategory.getCategory("solvarel.storemanager");
    if (logger!=null) logger.debug("configure");
    confdir_=cfg.getInitParameter("SHOPDIR");
    if (confdir_==null) confdir_=cfg.getInitParameter("shopdir");
    conf=cfg.getInitParameter("SHOPCONFIG");
    if (conf==null) conf=cfg.getInitParameter("shopconfig");
    if (conf==null) {
        if (onWindows()) conf = "EShopWin.cfg";
        else conf = "EShop.cfg";
    }

    FileInputStream f=null;
    try {
      StringBuffer conffile = new StringBuffer();
      if (confdir_ != null) {
        conffile.append(confdir_);
        if (!confdir_.endsWith(File.separator)) {
          conffile.append(File.separator);
        }
      }
      conffile.append(conf);
      conffile_ = conffile.toString();
      // For a relative path with shopdir "conf", shopconfig "EShop.cfg" and web root "/srv/app",
      // conffile_ becomes "/srv/app/conf/EShop.cfg" and confdir_ becomes "/srv/app/conf".
      if (!(new File(conffile_).isAbsolute()))
       {
         String dir=confdir_;
	 confdir_=cfg.getServletContext().getRealPath("/");
         if (confdir_!=null)
          {
	    if (!confdir_.endsWith(File.separator)) confdir_+=File.separator;
	    conffile_=confdir_+conffile_;
	    if (dir!=null) confdir_+=dir;
          }
         else confdir_=dir;
       }
     f=new FileInputStream(conffile_);
     general_.load(f);
     f.close();
     f=null;
    }
    catch(IOException e)
    {
      if (f!=null)
       {
 	 try
	 { f.close();}
	 catch(Exception ee) {logger.error("configure fail to close file :"+ee);}
       }
       logger.error("configure IO Exception :"+e);

    }
  }

  static protected boolean onWindows () {
    return (File.separatorChar == '\\');
  }  


  static public ESStore getStore(String sess) throws java.io.IOException
   {
    return(getStore(sess,true));
   }


  //------------------------------------------------------
  static synchronized public ESStore getStore(String sess,boolean creat) throws java.io.IOException
  {
  String conf,name;
    ESStore st;
     // A null id falls back to the "default" property, then "SolvaRel"; the text before "__" is
     // the store name, so "shopA__42" gives "shopA".
     if (sess==null) sess=general_.getProperty("default");
     if (sess==null) sess="SolvaRel";
     name = sess;
     int pos = sess.indexOf("__");
     if (pos>=0) name = sess.substring(0, pos);
     st = (ESStore)stores_.get(name);
     if ((st==null) && creat)
      { 
        FileInputStream f;
        Properties p=new Properties();
        // A name with no config entry falls back to the default store name; the file named by that
        // store's property, or else the general file, supplies its properties.
        conf= general_.getProperty(name);
	if (conf== null) name=general_.getProperty("default");
        if (name==null) name="SolvaRel";
	if ((conf=general_.getProperty(name))==null) conf=conffile_;
	if (conf!=null)
	{
	 f=new FileInputStream(getFilePath(conf));
	 try { p.load(f); }
	 finally { f.close(); }
	}
        // The lookup is repeated because the fallback may name a store that already exists; the
        // method's lock keeps two callers from building the same store.
        if ((st=(ESStore)stores_.get(name))==null)
        {st= new ESStore(name,p,conf,confdir_);
        stores_.put(name,st);}
       } 
     return(st);
  }
  //--------------------------------------------------------------
  private static String getFilePath(String fnm)
   {
     // Relative names are resolved against confdir_, adding a separator if needed.
     if (new File(fnm).isAbsolute()) return (fnm);
     if (confdir_!=null)
      {
        if (confdir_.endsWith(File.separator)) fnm=confdir_+fnm;
        else fnm=confdir_+File.separator+fnm;
      }
     return (fnm);
   }
  //--------------------------------------------------------
  static public Enumeration listStores()
  { return (stores_.keys());
  }
  //--------------------------------------------------------
  static public String getProperty(String name)
  { if (general_==null) return null;
      else return(general_.getProperty(name));
  }

  //  MBeans 
  public void setStores(Hashtable stores)
         { stores_=stores; }
  public void setGeneral(Properties general)
         { general_=general; }
  public void setConffile(String file)
         { conffile_=file; }

  public Hashtable getStores()
         { return stores_; }
  public Properties getGeneral()
         { return general_; }
  public String getConffile()
         { return conffile_; }
  public static Administration getAdmin() 
        {  return(admin_);}
  public static boolean getAdminStatus() 
        {  return(adminStatus_);}
  public static void setAdminStatus(boolean status) 
        {  adminStatus_=status;}


}
