/* Stand-in for the org.experlog framework, written from its callers in com.solvarel. */
package org.experlog.util;

/** Called back by an ESTimerThread. */
public interface ESTimer
{
    public void tick(Object info);
}
