/* Stand-in for the org.experlog framework, written from its callers in com.solvarel. */
package org.experlog.util;

/** A monitored data source; the callers only name the type. */
public class DataSourceWrapper
{
}
