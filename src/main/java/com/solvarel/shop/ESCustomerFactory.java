/*
 * Creates, looks up, lists and deletes customer rows, using table and key-column names that the
 * constructor resolves through the session's database mapper. New customers get an id from makeId,
 * which probes the table and appends a counter until no row matches; the probe and the insert
 * share one class-wide lock, so two requests cannot pick the same id. Lookups take a connection
 * per call and release it before returning, except listCustomers, which hands its open result set
 * and connection to an ESCustomerList that the caller must close.
 */
package com.solvarel.shop;

import com.solvarel.base.ESClient;
import com.solvarel.base.ESStore;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Category;
import org.experlog.base.ESServletRequest;
import org.experlog.util.ESCategory;
import org.experlog.util.ESDbMapper;

/** Manager of a collection of customer objects */
public class ESCustomerFactory {
  ESClient session_;
  String tabname_ = "ECustomer";
  String id_ = "CustId";
  Category logger;

  /** Constructor
      @param c session context
  */
  public ESCustomerFactory(ESClient c) {
    logger = ESCategory.getCategory(c.getStore().getShopName(),"solvarel.shop");
    logger.debug("ESCustomerFactory create a new CustomerFactory");
    session_ = c;
    ESDbMapper map = c.getDbMapper();
    // The field is resolved while tabname_ still holds the logical name "ECustomer"; swapping
    // these two lines would pass the physical table name to getField.
    id_ = map.getField(tabname_,id_);
    tabname_ = map.getTable(tabname_);
  }

  /** customer id utility */
  protected static synchronized String makeId(ESClient session,
                                              String name) throws SQLException {
    boolean iterate = true;
    int n = 1;
    Connection c = null;
    Statement st = null;
    try {
      c = session.getConnection(null);
      // Each pass checks whether the candidate id is already taken; on a hit, the trailing digits
      // are replaced by the counter n. For example, if "Smith" and "Smith1" both exist, "Smith"
      // becomes "Smith1", then "Smith2", which is returned.
      while (iterate) {
        ESDbMapper map = session.getDbMapper();
        String idname = map.getField("ECustomer","CustId");
        st = c.createStatement();
        ResultSet rs = st.executeQuery("SELECT "+idname+" FROM "+
                                       map.getTable("ECustomer")+" WHERE "+idname+
                                       "='"+session.sqlEncode(name)+"'");
        iterate = rs.next();
        if (iterate) {
          int pos = name.length();
          // Index 0 is never stripped, so an all-digit name such as "42" keeps its first digit and
          // becomes "41".
          for (int i = pos-1; i > 0 && Character.isDigit(name.charAt(i)); i--)
            pos--;
          name = name.substring(0, pos)+n;
          n++;
        }
        rs.close();
        if (st != null)
          st.close();
      }
      return name;
    } catch (Exception e) {
      throw new SQLException(e.getMessage());
    }
    finally {
      if (st != null) try { st.close(); } catch (SQLException ie) {}
      session.closeConnection(c,null);
    }
  }

  /** Create a new object and insert it in the database
      @param req request
  */
  public ESCustomer newCustomer(ESServletRequest req) throws SQLException {
    logger.debug("ESCustomerFactory:newCustomer Create a new customer and insert it in the database");

    try {
      String custId = req.getParameter("CustId");
      // The id falls back to the last name, and only when both parameters are absent does it come
      // from ESStore.makeId.
      if (custId == null)
        custId = req.getParameter("LastName");
      // the id stays free until the insert: makeId holds the same lock
      synchronized (ESCustomerFactory.class) {
        if (custId != null) {
         custId = makeId(session_,custId);
        } else {
          custId = ESStore.makeId(null, true);
        }
        ESCustomer cust = new ESCustomer(session_,null);
        cust.setFromRequest(req);
        // Setting the id after setFromRequest replaces any CustId the request carried with the
        // de-duplicated value.
        cust.set(id_,custId);
        session_.updateDB(cust.insertQuery());
        return cust;
      }
    } catch (SQLException e) {
      // SQLExceptions are logged and rethrown unchanged; any other exception is logged and
      // wrapped, keeping only its message.
      logger.error("ESCustomerFactory:newCustomer updateDB exception : "+e);
      throw e;
    } catch (Exception e) {
      logger.error("ESCustomerFactory:newCustomer catch all exception : "+e);

      throw new SQLException(e.getMessage());
    }
  }

  /** Find a customer in the database
      @param id customer id
  */
  public ESCustomer getCustomer(String id) throws SQLException {
    logger.debug("ESCustomerFactory:getCustomer Find a customer in the database");
    Connection c = null;
    Statement st = null;
    try {
      c = session_.getConnection(null);
      st = c.createStatement();
      ResultSet rs = st.executeQuery("SELECT * from "+tabname_+" WHERE "+
                                     id_+"='"+session_.sqlEncode(id)+"'");
      // An id with no matching row yields null rather than an exception.
      if (!rs.next()) {
        rs.close();
        if (st != null)
          st.close();
        return null;
      }
      // The customer is built from the current row before the result set is closed.
      ESCustomer cu = new ESCustomer(session_,rs);
      rs.close();
      return cu;
    } catch (Exception e) {
      throw new SQLException(e.getMessage());
    }
    finally {
      if (st != null) try { st.close(); } catch (SQLException ie) {}
      session_.closeConnection(c,null);
    }
  }

  /** Find customers in the database
      @param where optional where clause
  */
  public ESCustomerList listCustomers(String where) throws SQLException {
    logger.debug("ESCustomerFactory:listCustomers Get all customers in the database");
    Connection c = null;
    Statement st = null;
    try {
      StringBuffer sql = new StringBuffer("SELECT * FROM "+tabname_);
      // The condition is appended verbatim, so the caller must supply a complete SQL condition.
      if (where != null)
        sql.append(" WHERE "+where);
      c = session_.getConnection(null);
      st = c.createStatement();
      ResultSet rs = st.executeQuery(sql.toString());
      // On success the statement and connection stay open and belong to the returned list, which
      // releases them in close; only the failure path closes them here.
      return new ESCustomerList(session_,rs,c);
    } catch (Exception e) {
      if (st != null) try { st.close(); } catch (SQLException ie) {}
      if (c != null) session_.closeConnection(c,null);
      throw new SQLException(e.getMessage());
    }
  }

  /** Delete one customer, given its Id
      @param id customer id
  */
  public void deleteCustomer(String id) throws SQLException,Exception {
    logger.debug("ESCustomerFactory:deleteCustomer Delete one customer, given its Id");
    session_.updateDB("DELETE FROM "+tabname_+" WHERE "+id_+"='"+session_.sqlEncode(id)+"'");
  }
}
