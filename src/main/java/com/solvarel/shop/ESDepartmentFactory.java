/*
 * Looks up, lists, creates and deletes department rows, using table and key-column names that the
 * constructor resolves through the session's database mapper. Single lookups and deletes take and
 * release a connection within the call, while listDepartments passes its open result set and
 * connection to an ESDepartmentList that the caller must close. Unlike customers, new departments
 * get no generated id here.
 */
package com.solvarel.shop;

import com.solvarel.base.ESClient;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Category;
import org.experlog.base.ESServletRequest;
import org.experlog.util.ESCategory;
import org.experlog.util.ESDbMapper;

/** Manager of a collection of department objects */
public class ESDepartmentFactory {
  ESClient session_;
  String tabname_ = "EDepartment";
  String id_ = "DeptId";
  Category logger;

  /** Constructor
      @param c session context
  */
  public ESDepartmentFactory(ESClient c) {
    session_ = c;
    logger = ESCategory.getCategory(c.getStore().getShopName(),"solvarel.shop");
    ESDbMapper map = c.getDbMapper();
    id_ = map.getField(tabname_,id_);
    // The key field is looked up with the logical table name before tabname_ is replaced by the
    // physical one.
    tabname_ = map.getTable(tabname_);
  }

  /** Find a department in the database
      @param id department identifier
  */
  public ESDepartment getDepartment(String id) throws SQLException {
    Connection c = null;
    Statement st = null;
    try {
      c = session_.getConnection(null);
      st = c.createStatement();
      ResultSet rs = st.executeQuery("SELECT * from "+tabname_+" WHERE "+
                                     id_+"="+"'"+session_.sqlEncode(id)+"'");
      // A missing department yields null; the finally block still closes the statement and
      // connection on every path.
      if (!rs.next()) {
        rs.close();
        st.close();
        return null;
      }
      ESDepartment d = new ESDepartment(session_,rs);
      rs.close();
      st.close();
      return d;
    } catch (Exception e) {
      throw new SQLException(e.getMessage());
    }
    finally {
      if (st != null) try { st.close(); } catch (SQLException ie) {}
      session_.closeConnection(c,null);
    }
  }

  /** Find departments that match where clause
      @param where SQL condition
  */
  public ESDepartmentList listDepartments(String where) throws SQLException {
    Connection c = null;
    Statement st = null;
    try {
      c = session_.getConnection(null);
      st = c.createStatement();
      StringBuffer sql = new StringBuffer("SELECT * FROM "+tabname_);
      if (where != null)
        sql.append(" WHERE "+where);
      ResultSet rs = st.executeQuery(sql.toString());
      // On success the statement and connection stay open for the returned list; only the failure
      // path closes them here.
      return new ESDepartmentList(session_,rs,c);
    } catch (Exception e) {
      if (st != null) try { st.close(); } catch (SQLException ie) {}
      if (c != null) session_.closeConnection(c,null);
      throw new SQLException(e.getMessage());
    }
  }

  /** Create a new object and insert it in the database
      @param req request
  */
  public ESDepartment newDepartment(ESServletRequest req) throws SQLException {
    logger.debug("ESDepartmentFactory:newDepartment Create a new department and insert it in the database");
    try {
      ESDepartment dept = new ESDepartment(session_,null);
      // No id is assigned before the insert, so the row holds only the values populated from the
      // request.
      dept.setFromRequest(req);
      session_.updateDB(dept.insertQuery());
      return dept;
    } catch (SQLException e) {
      logger.error("ESDepartmentFactory:newDepartment updateDB exception : "+e);
      throw e;
    } catch (Exception e) {
      logger.error("ESDepartmentFactory:newDepartment catch all exception : "+e);
      throw new SQLException(e.getMessage());
    }
  }

  /** Delete one department object, given its Id
      @param id department id
  */
  public void deleteDepartment(String id) throws SQLException,Exception {
    // Removes rows whose key equals the encoded id; how a missing id is reported is left to
    // updateDB.
    session_.updateDB("DELETE FROM "+tabname_+" WHERE "+
                      id_+"='"+session_.sqlEncode(id)+"'");
  }
}
