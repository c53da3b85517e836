package com.solvarel.shop;

import com.solvarel.base.ESClient;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Category;
import org.experlog.base.ESServletRequest;
import org.experlog.util.ESCategory;
import org.experlog.util.ESDbMapper;

/** Manager of the orders of a shop */
public class ESOrderFactory {
  ESClient session_;
  String tabname_ = "EOrder";
  String id_ = "OrdId";
  Category logger;

  /** Constructor
      @param c session context
  */
  public ESOrderFactory(ESClient c) {
    session_ = c;
    logger = ESCategory.getCategory(c.getStore().getShopName(),"solvarel.shop");
    ESDbMapper map = c.getDbMapper();
    id_ = map.getField(tabname_,id_);
    tabname_ = map.getTable(tabname_);
  }

  /** Insert the preorder of the client's cart: its order id, PREORDER status and total price,
      with the request parameters that name order columns
      @param session the client whose cart is preordered
      @param req request
  */
  public ESOrder makePreOrder(ESClient session, ESServletRequest req) throws Exception {
    logger.debug("ESOrderFactory:makePreOrder");
    ESCart cart = session.getCart();
    ESOrder ord = new ESOrder(session,null);
    ord.setFromRequest(req);
    ord.set(id_,cart.getOrderId());
    ord.set("Status","PREORDER");
    ord.set("TotalPrice",Double.toString(cart.getTotalPrice()));
    session.updateDB(ord.insertQuery());
    return ord;
  }

  /** Delete one order, given its Id
      @param ordId order id
  */
  public void deleteOrder(String ordId) throws SQLException {
    logger.debug("ESOrderFactory:deleteOrder "+ordId);
    Connection c = session_.getConnection(null);
    try (PreparedStatement st = c.prepareStatement("DELETE FROM "+tabname_+" WHERE "+id_+"=?")) {
      st.setString(1,ordId);
      st.executeUpdate();
    } finally {
      session_.closeConnection(c,null);
    }
  }
}
