/*
 * Iterates departments over a result set and connection handed over by listDepartments, returning
 * null once the rows run out; close releases them.
 */
package com.solvarel.shop;

import com.solvarel.base.ESClient;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Collection of department objects */
public class ESDepartmentList {
  ESClient session_;
  ResultSet rs_;
  Connection con_ = null;
  /** constructor */
  protected ESDepartmentList(ESClient s, ResultSet r, Connection c) {
    con_ = c;
    session_ = s;
    rs_ = r;
  }
  /** get next department */
  public ESDepartment next() throws SQLException {
    if (!rs_.next())
      return null;
    return new ESDepartment(session_,rs_);
  }
  /** close */
  public void close() throws SQLException {
    // The statement is fetched before the result set is closed, because JDBC disallows most calls
    // on a closed result set.
    Statement st = rs_.getStatement();
    rs_.close();
    if (st != null)
      st.close();
    st.close();
    session_.closeConnection(con_,null);
  }
}
