// Stand-in for the absent host SDK: copies string values into a cell, a piece at a time.
package com.brameto.cassandra.dsi.dataengine.utilities;

public final class DSITypeUtilities
{
    private DSITypeUtilities()
    {
    }

    /**
     * Puts the characters of the value from offset on, at most maxSize of them (-1: no limit),
     * into the cell; true when characters remain after them.
     */
    public static boolean outputVarCharStringData(String value, DataWrapper data, long offset, long maxSize)
    {
        data.setVarChar(piece(value, offset, maxSize));
        return isTruncated(value, offset, maxSize);
    }

    public static boolean outputCharStringData(String value, DataWrapper data, long offset, long maxSize)
    {
        data.setChar(piece(value, offset, maxSize));
        return isTruncated(value, offset, maxSize);
    }

    public static boolean outputLongVarCharStringData(String value, DataWrapper data, long offset, long maxSize)
    {
        data.setLongVarChar(piece(value, offset, maxSize));
        return isTruncated(value, offset, maxSize);
    }

    private static String piece(String value, long offset, long maxSize)
    {
        if (null == value) {
            return null;
        }
        int start = (int) Math.min(offset, value.length());
        return value.substring(start, (maxSize < 0) ? value.length() : (int) Math.min(value.length(), start + maxSize));
    }

    private static boolean isTruncated(String value, long offset, long maxSize)
    {
        return null != value && 0 <= maxSize && offset + maxSize < value.length();
    }
}
