package com.brameto.cassandra.dsi;

/**
 * This is the Unity ProductVersion 
 */
public class ProductVersion {
    
    /**
     * This is the current product version.
     * It is in the format "x.y.z.zzzz"
     */
    public static final String VER_PRODUCTVERSION = "10.3.5.1001";
    
    /**
     * This is the major version number extracted from the 
     * overall version string.
     */
    public static final int VER_MAJOR;
    
    /**
     * This is the minor version number extracted from the 
     * overall version string.  
     */
    public static final int VER_MINOR;
        
    static {
        // split takes a regular expression, so the dot is escaped. A bare "." matches every
        // character, leaving an empty array, and index 0 would then throw.
        String[] splitVer = VER_PRODUCTVERSION.split("\\.");
        // "10.3.5.1001" => major:"10" minor:"3"
        VER_MAJOR = Integer.parseInt(splitVer[0]);
        // Only the first two parts are used. A non-numeric part would make class initialization
        // fail.
        VER_MINOR = Integer.parseInt(splitVer[1]);
    }
}
