/* Stand-in for the org.experlog framework, written from its callers in com.solvarel. */
package org.experlog.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

/**
 * A list of name/value pairs with a text form "name=value&amp;name=value", names and values
 * URL-encoded in UTF-8; decoded values are Strings.
 */
public class ESParamList
{
    private final Hashtable params_ = new Hashtable();

    public ESParamList()
    {
    }

    /** A list holding the entries of h, which may be null. */
    public ESParamList(Hashtable h)
    {
        if (h != null) params_.putAll(h);
    }

    /** Puts the pair; a null value is left out. */
    public void put(String name, Object value)
    {
        if (value != null) params_.put(name, value);
    }

    public Object get(String name)
    {
        return params_.get(name);
    }

    public Enumeration keys()
    {
        return params_.keys();
    }

    /** The text form of the list; x is not used. */
    public String textencode(Object x)
    {
        return encode(params_);
    }

    /** Adds the pairs of a text made by textencode; x is not used. */
    public void textdecode(String text, Object x)
    {
        if (text == null) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params_.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** The text form with the names sorted, so equal contents give equal text. */
    public String uniqueEncode()
    {
        return encode(new TreeMap(params_));
    }

    private static String encode(Map m)
    {
        StringBuffer sb = new StringBuffer();
        for (Object o : m.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey().toString(), StandardCharsets.UTF_8)).append('=')
              .append(URLEncoder.encode(e.getValue().toString(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
