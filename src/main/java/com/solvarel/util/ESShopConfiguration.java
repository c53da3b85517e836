package com.solvarel.util;

import java.util.Properties;

import org.experlog.util.AppConfiguration;

/**
 * Shop configuration, an {@link AppConfiguration} exposed for management
 * through {@link ESShopConfigurationMBean}.
 */
public class ESShopConfiguration 
extends AppConfiguration
implements ESShopConfigurationMBean
{
    public ESShopConfiguration(String name, Properties props, boolean onWindows, String conffile, String basedir)
    {
        super(name,props,onWindows,conffile,basedir);
    }
}
