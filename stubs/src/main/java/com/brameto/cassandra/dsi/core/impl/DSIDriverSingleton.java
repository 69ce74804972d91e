// Stand-in for the absent host SDK: holds the one driver the host has loaded.
package com.brameto.cassandra.dsi.core.impl;

public final class DSIDriverSingleton
{
    private static DSIDriver s_instance;

    private DSIDriverSingleton()
    {
    }

    public static synchronized DSIDriver getInstance()
    {
        return s_instance;
    }

    public static synchronized void setInstance(DSIDriver driver)
    {
        s_instance = driver;
    }
}
