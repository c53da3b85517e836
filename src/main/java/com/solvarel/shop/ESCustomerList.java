/*
 * Iterates customers over a result set and connection handed over by listCustomers: next yields
 * one customer per row and null at the end, and close must be called to release the statement and
 * connection.
 */
package com.solvarel.shop;

import com.solvarel.base.ESClient;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Collection of customer objects */
public class ESCustomerList {
  ESClient session_;
  ResultSet rs_;
  Connection con_;
  /** constructor */
  protected ESCustomerList(ESClient s, ResultSet r, Connection c) {
    session_ = s;
    rs_ = r;
    con_ = c;
  }
  /** get next customer */
  public ESCustomer next() throws SQLException {
    if (!rs_.next())
      return null;
    return new ESCustomer(session_,rs_);
  }

  /** close */
  public void close() throws SQLException {
    Statement st = rs_.getStatement();
    rs_.close();
    if (st != null)
      st.close();
    session_.closeConnection(con_,null);
  }
}
