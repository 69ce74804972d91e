package com.brameto.cassandra.cassandra.commons;

/**
 * This class hosts the driver branding information.
 */
public class BrandingPreferences {
    /**
     * Default Driver Version Major. For example, for the 2.0.13.1014 release, 2 is the major.
     */
    public static final int defaultDriverMajorVersion = 2;

    /**
     * Default Driver Version Minor. For example, for the 2.0.13.1014 release, 0 is the minor.
     */
    public static final int defaultDriverMinorVersion = 0;

    /**
     * Default Driver Version Hot Fix. For example, for the 2.0.13.1014 release, 13 is the hot fix.
     */
    public static final int defaultDriverHotFixVersion = 13;

    /**
     * Default Driver Version Build Number. For example, for the 2.0.13.1014 release, 1014 is the build number.
     */
    public static final int defaultDriverBuildNumber = 1014;

    /**
     * Default Vendor Name.
     */
    public static final String defaultVendorName = "Simba";

    /**
     * Default Driver Name.
     */
    public static final String defaultDriverName = "CassandraJDBC";

    /**
     * Default Database Name.
     */
    public static final String defaultDatabaseName = "Cassandra";
}
