/* Stand-in for the org.experlog framework, written from its callers in com.solvarel. */
package org.experlog.util;

/** Marks a client session of the framework. */
public interface Client
{
}
