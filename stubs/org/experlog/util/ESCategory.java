/* Stand-in for the org.experlog framework, written from its callers in com.solvarel. */
package org.experlog.util;

import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;

/** log4j categories per shop: each shop's categories hang under the category named after the shop. */
public class ESCategory
{
    public static Category getCategory(String name)
    {
        return Category.getInstance(name);
    }

    public static Category getCategory(String shop, String name)
    {
        return Category.getInstance(shop + "." + name);
    }

    /** Sets the level of all the categories of the shop. */
    public static void setLevel(String level, String shop)
    {
        Category.getInstance(shop).setLevel(Level.toLevel(level));
    }

    public static String getLevel(String shop)
    {
        return Category.getInstance(shop).getEffectiveLevel().toString();
    }

    /** Where the shop's log goes: its appenders (a file appender by its file), comma separated. */
    public static String getOutput(String shop)
    {
        StringBuffer out = new StringBuffer();
        for (Category c = Category.getInstance(shop); c != null; c = c.getAdditivity() ? c.getParent() : null) {
            Enumeration en = c.getAllAppenders();
            while (en.hasMoreElements()) {
                Appender a = (Appender) en.nextElement();
                if (out.length() > 0) out.append(", ");
                out.append(a instanceof FileAppender && ((FileAppender) a).getFile() != null
                           ? ((FileAppender) a).getFile() : a.getClass().getSimpleName() + " " + a.getName());
            }
        }
        return out.toString();
    }
}
