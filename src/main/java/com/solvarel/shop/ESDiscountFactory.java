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

/** Manager of a collection of ESDiscount objects */
public class ESDiscountFactory {
  ESClient session_;
  Category logger;

  /** constructor
      @param c session context
  */
  public ESDiscountFactory(ESClient c) {
    session_ = c;
    logger = ESCategory.getCategory(c.getStore().getShopName(),"solvarel.shop");
  }

  /** Find a discount in the database
      @param id discount code
  */
  public ESDiscount getDiscount(String id) throws SQLException {
    Connection c = null;
    Statement st = null;
    try {
      c = session_.getConnection(null);
      st = c.createStatement();
      ResultSet rs = st.executeQuery("SELECT * from EDiscount WHERE Dcode='"+session_.sqlEncode(id)+"'");
      if (!rs.next()) {
        rs.close();
        if (st != null)
          st.close();
        return null;
      }
      ESDiscount dis = new ESDiscount(session_,rs);
      rs.close();
      st.close();
      return dis;
    } catch (Exception e) {
      throw new SQLException(e.getMessage());
    }
    finally {
      if (st != null) try { st.close(); } catch (SQLException ie) {}
      session_.closeConnection(c,null);
    }
  }

  /** Create a new object and insert it in the database
      @param req request
  */
  public ESDiscount newDiscount(ESServletRequest req) throws SQLException {
    try {
      ESDiscount obj = new ESDiscount(session_,null);
      obj.setFromRequest(req);
      String id = req.getParameter("Dcode");
      if (id==null)
        id = ESStore.makeId(null, true);
      obj.set("Dcode",id);
      session_.updateDB(obj.insertQuery());
      return obj;
    } catch (SQLException e) {
      logger.error("ESDiscountFactory:newDiscount updateDB exception : "+e);
      throw e;
    } catch (Exception e) {
      logger.error("ESDiscountFactory:newDiscount catch all exception : "+e);
      throw new SQLException(e.getMessage());
    }
  }

  /** Delete one object, given its Id
      @param id discount code
  */
  public void deleteDiscount(String id) throws SQLException,Exception {
    session_.updateDB("DELETE FROM EDiscount WHERE Dcode='"+session_.sqlEncode(id)+"'");
  }
}
