package com.solvarel.shop;

import com.solvarel.base.ESClient;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Category;
import org.experlog.db.ESDbObject;
import org.experlog.util.ESCategory;

/** Discount data element */
public class ESDiscount extends ESDbObject {
  Category logger;
  private ESClient client_;
  /** Constructor
      @param s session context
      @param rs discount recordset
  */
  protected ESDiscount(ESClient s, ResultSet rs) throws SQLException {
    super(s,"EDiscount",rs);
    client_ = s;
    logger = ESCategory.getCategory(s.getStore().getShopName(),"solvarel.shop");
  }

  /** Update values in database */
  public void saveChanges() throws SQLException {
    saveChanges("Dcode='"+client_.sqlEncode(String.valueOf(get("Dcode")))+"'");
  }
}
