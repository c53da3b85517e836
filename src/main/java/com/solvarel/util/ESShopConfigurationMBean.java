package com.solvarel.util;

/**
 * Management view of a shop configuration.
 */
public interface ESShopConfigurationMBean
{
    public String getName();
    public int getTimeout();
    public int getMaxClients();
}
