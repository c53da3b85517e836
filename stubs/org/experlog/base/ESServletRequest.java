/* Stand-in for the org.experlog framework, written from its callers in com.solvarel. */
package org.experlog.base;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/** The framework's request: the servlet request as the shop received it. */
public class ESServletRequest extends HttpServletRequestWrapper
{
    public ESServletRequest(HttpServletRequest req)
    {
        super(req);
    }
}
