/* Stand-in for the org.experlog framework, written from its callers in com.solvarel. */
package org.experlog.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** A synchronized Hashtable that keeps the order of its entries. */
public class ESHashtable
{
    private final Hashtable table_ = new Hashtable();
    private final Vector keys_ = new Vector();

    public synchronized Object get(Object key)
    {
        return table_.get(key);
    }

    /** A present key keeps its place; a new one goes at the end. */
    public synchronized Object put(Object key, Object value)
    {
        Object old = table_.put(key, value);
        if (old == null) keys_.addElement(key);
        return old;
    }

    /** Places the entry right after the key after, or at the end when after is null or absent. */
    public synchronized void putAfter(Object after, Object key, Object value)
    {
        if (table_.put(key, value) != null) keys_.removeElement(key);
        int pos = (after == null ? -1 : keys_.indexOf(after));
        keys_.insertElementAt(key, pos < 0 ? keys_.size() : pos + 1);
    }

    public synchronized Object remove(Object key)
    {
        keys_.removeElement(key);
        return table_.remove(key);
    }

    public synchronized void clear()
    {
        table_.clear();
        keys_.removeAllElements();
    }

    public synchronized int size()
    {
        return table_.size();
    }

    /** The values in order, as they stand now. */
    public synchronized Enumeration elements()
    {
        Vector values = new Vector(keys_.size());
        for (int i = 0; i < keys_.size(); i++)
            values.addElement(table_.get(keys_.elementAt(i)));
        return values.elements();
    }

    public synchronized Hashtable toHashtable()
    {
        return new Hashtable(table_);
    }
}
