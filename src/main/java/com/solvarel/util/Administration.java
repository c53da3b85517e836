package com.solvarel.util;

import java.util.Hashtable;

import javax.management.MBeanServer;

import org.experlog.util.Client;
import org.experlog.util.ConnectionPool;
import org.experlog.util.DataSourceWrapper;

/**
 * Defines administration interface for use by the application
 * administration tool.
 * <p>
 * Allows more easily create some decoupling between the framework
 * and the presentation or control layer (e.g. web based administration) with a 
 * clear separation of concerns.
 */
public interface Administration
{
	/**
	 * Add a shop configuration to the configured Open/eServer monitor.
	 * @param name the shop configuration to be monitored.
	 * @param trace the trace to be monitored
	 */
	public void addShopConfig(ESShopConfiguration name,String trace);
	/**
	 * Add a trace monitor to the configured Open/eServer monitor.
	 * @param trace the trace to be monitored
	 */
	public void addTrace(String trace);

	/**
	 * Add a connection pool monitor to the configured Open/eServer monitor, for a given object identifier
	 * @param cp the connection pool to be monitored.
	 * @param id the connection pool identifier.
	 */
	public void addCPool(ConnectionPool cp,String id);
	/**
	 * Add a client monitor to the configured Open/eServer monitor, for a given object identifier
	 * @param client the client to be monitored.
	 * @param id the client identifier.
	 */
	public void addClient(Client client,String id);
	/**
	 * Add a store monitor to the configured Open/eServer monitor, for a given object identifier
	 * @param store the store to be monitored.
	 * @param id the client identifier.
	 */
	public void addStore(Store store,String id);
	/**
	 * Add a datasource monitor to the configured Open/eServer monitor, for a given object identifier
	 * @param ds the datasource to be monitored.
	 * @param id the datasource identifier.
	 */
	public void addDataSource(DataSourceWrapper ds,String id);
	/**
	 * Add a cart monitor to the configured Open/eServer monitor, for a given object identifier
	 * @param cart the cart to be monitored.
	 * @param id the cart identifier.
	 */
	public void addCart(Cart cart,String id);

	 /**
	  * Remove a client from the configured Open/eServer monitor, for a given object identifier
	  * @param client the client to be removed.
	  * @param id the client identifier.
	  */
	 public void removeClient(Client client,String id);

	 /**
	  * Update an instantiated Client object, for a given monitored field
	  * The following fields could be redefined:
	  * <ul>
	  *	<li>Trim. The Log trim interval
	  *	<li>TraceLevels. Parameter is a list of trace levels used to identify the trace entries within the Log
	  *	<li>SlowLimit. The value is used to identify "slow" operations in the Log
	  *	<li>SaveInstant. Parameter
	  *	<li>SqlCount. Parameter is the number of most SQL listed in the Statistics
	  *	<li>SqlTop. Parameter is the length of the top execution times SQL statement.
	  *	<li>APIs. The value is a list of not-listed API client names
	  * <li>APIMethods. The value is a list of not-ListedMethods
	  * <li>ApiInstant. Parameter is the instant statistics
	  * </ul>
	  * @param id the trace level to be modified
	  * @param actionName the field to be modified.
	  * @param	value the new redefined value
	  */
	 public void updateClient(String id,String actionName,String value);
	 /**
	  * Update an instantiated Shop Configuration object, for a given monitored field.
	  * The following fields could be redefined:
	  * <ul>
	  *	<li>off
	  *	<li>configFile
	  *	<li>UseStore
	  *	<li>Sched
	  *	<li>time
	  *	<li>LastRunAt
	  *	<li>afil
	  *	<li>eareh
	  * <li>lifn
	  * <li>cfn
	  * <li>ECrossRefStat
	  * <li>Schedule
	  *	</ul>
	  * @param id the configuration to be modified
	  * @param actionName the field to be modified.
	  * @param	value the new redefined value
	  * @see ESShopConfiguration
	  */
	 public void updateShopConfig(String id,String actionName,String value);

	 /**
	  * Update an instantiated Trace Configuration object, for a given monitored field.
	  * The following fields could be redefined:
	  * <ul>
	  *	<li>Name
	  *	<li>Trace
	  *	<li>Store
	  *	<li>Level
	  *	<li>Pattern
	  *	<li>Attr (Single)
	  *	</ul>
	  * @param id the configuration to be modified
	  * @param actionName the field to be modified.
	  * @param	value the new redefined value
	  * @see ESShopConfiguration
	  */
	 public void updateTrace(String id,String actionName,String value);

	 /**
	  * Update an instantiated DataSourceWrapper object, for a given Connection Pool
	  * The following fields could be redefined:
	  * <ul>
	  *	<li>ConnectionLifetime (int minutes). Do not bother about closing unused connection<br>
	  *			<b>Note</b>: it can be defined as a list of values separated by ";"
	  *	<li>CheckInterval	(int seconds). Check if there are unused
	  *		connections every CheckInterval seconds.<br>
	  *		<b>Note</b>: it can be defined as a list of values separated by ";"
	  *	<li>ConnectionThreshold. Close a connection when
	  *		there are at least ConnectionThreashold unused connections.
	  *	<li>InitialPool. The initial number of connections for the
	  *		connection pool: this value is mantained from now on <b>and</b> is even reached
	  *		in a shorter time. The value cannot exceed MaxPool. Default is MinPool.
	  *	<li>MinPool. The mimimum number of connections in the pool.
	  *		The minimum number of connection is maintained from now on <b>and</b> is even reached
	  *		in a shorter time. The value of MinPool cannot exceed the MaxPool
	  *	<li>MaxPool. The maximum pool size. All sessions currently waiting for a connection
	  *		will be served first, and then an internal buffer of idle connections
	  *		will be maintained.
	  * <li>MaxUsed. The maximum connection to be used, regardless of the
	  *		number of connections in the pool.
	  * </ul>
	  * @param dbn the Connection Pool to be modified
	  * @param actionName the field to be modified.
	  * @param	value the new redefined value
	  * @see DataSourceWrapper
	  */
	 public void updateDataSource(String dbn,String actionName,String value);

	 /**
	  * Update an instantiated Connection Pool object, for a given monitored datasource
	  * The following fields could be redefined:
	  * <ul>
	  *	<li>IdleConnections. The number of idle connections in the connection pool
	  *	<li>UnusedConnectons. The number of connections which are created
	  *		but not yet used in the last TimeInterval
	  * </ul>
	  * @param dbn the Connection Pool to be modified
	  * @param actionName the field to be modified.
	  * @param	value the new redefined value
	  * @see DataSourceWrapper
	  */
	 public void updatePool(String dbn,String actionName,String value);

	 /**
	  * Update an instantiated DataSourceWrapper object, for a given monitored datasource
	  * @param id the trace level to be modified
	  * @param actionName the field to be modified.
	  * @param	value the new redefined value
	  * @see DataSourceWrapper
	  */
	 public void updateSingleDataSource(String id,String actionName,String value);

	 /**
	  * Update an instantiated Used Connection object, for a given Connection Pool
	  * The following fields could be redefined:
	  * <ul>
	  *	<li>Timeout. If connections are not returned within Timeout seconds they
	  *		will automatically closed (even if still "used" by the client)
	  *	<li>Log The ExternalLog is defined for these records
	  * </ul>
	  * @param dbn the Connection Pool to be modified
	  * @param actionName the field to be modified.
	  * @param	value the new redefined value
	  * @see ConnectionPool
	  */
	 public void updateConnectionPool(String dbn,String actionName,String value);

	 /**
	  * Update an instantiated Used Connection object, for a given Connection Pool
	  * @param dbn the used connection instance to be modified
	  * @param attname the field to be modified.
	  * @param	value the new redefined value
	  * @see ConnectionPool
	  */
	 public void updateUsedConnectionPool(String dbn,String attname,String value);

	 /**
	  * Update an instantiated State class, for a given state identifier
	  * @param id the trace level to be modified
	  * @param actionName the field to be modified.
	  * @param	value the new redefined value
	  * @see State
	  */
	 public void updateState(String id,String actionName,String value);
	/**
	 * Get a list of monitors for the configured Open/eServer monitor, for a given object identifier
	 * @return a list of monitors objects.
	 */

	 public java.util.Hashtable getClients();
	 /**
	  * Saves current configuration to the given filename
	  * @param fileName the name of saved configuration
	  * @exception Exception
	  */

	 public void save(String fileName)throws Exception;

	 /*
	  * Returns a list of statistics for a given token
	  * <ul>
	  * <li> Clients.
	  *	<li> logname. The statistics are provided according to log identifier
	  * </ul>
	  * @return list of statistics, according to filters
	  */
	 public java.util.Hashtable getStat();

	 /**
	 	* Gets Admin Application MBeanServer.
	 *  @return MBeanServer
	 */

	public MBeanServer getServer();

	 /**
	 	* Remove selected object from Statistics list
	 * @param token. The base filter is the object identifier: more granular filter could be applied
	 * <ul>
	 * <li> Client
	 * </ul>
	 * @param token filter
	 */
	public void removeStatObject(String token);
}
