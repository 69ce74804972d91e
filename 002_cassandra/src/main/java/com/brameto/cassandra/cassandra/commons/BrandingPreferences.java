package com.brameto.cassandra.cassandra.commons;

/**
 * The default branding preferences for the driver.
 */
public class BrandingPreferences
{
    /**
     * The major version of the driver.
     */
    public static final int defaultDriverMajorVersion = 2;

    /**
     * The minor version of the driver.
     */
    public static final int defaultDriverMinorVersion = 0;

    /**
     * The hotfix version of the driver.
     */
    public static final int defaultDriverHotFixVersion = 3;

    /**
     * The build version of the driver.
     */
    public static final int defaultDriverBuildNumber = 1003;

    /**
     * The default name of the vendor who creates the driver.
     */
    public static final String defaultVendorName = "Simba";

    /**
     * The default name of the driver.
     */
    public static final String defaultDriverName = "CassandraJDBC";

    /**
     * The default name of the database that the driver supports.
     */
    public static final String defaultDatabaseName = "Cassandra";
}
