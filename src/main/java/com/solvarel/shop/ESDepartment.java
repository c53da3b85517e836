/*
 * Wraps one department row and saves edits back to the row whose mapped DeptId column matches the
 * object's current id value.
 */
package com.solvarel.shop;

import com.solvarel.base.ESClient;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Category;
import org.experlog.db.ESDbObject;
import org.experlog.util.ESCategory;

/** Department data element */
public class ESDepartment extends ESDbObject {
  Category logger;
  private ESClient client_;
  /** Constructor
      @param s session context
      @param rs department record
  */
  protected ESDepartment(ESClient s, ResultSet rs) throws SQLException {
    super(s,"EDepartment",rs);
    client_ = s;
    logger = ESCategory.getCategory(s.getStore().getShopName(),"solvarel.shop");
    logger.debug("ESDepartment create a new ESDepartment");
  }

  /** Update values in database  */
  public void saveChanges() throws SQLException {
    String id = map_.getField("EDepartment","DeptId");
    // A null id value becomes the text "null" through String.valueOf, so the update then targets
    // rows whose key equals that literal.
    saveChanges(id+"='"+client_.sqlEncode(String.valueOf(get(id)))+"'");
  }
}
