// Stand-in for the absent host SDK: copies string values into a cell, a piece at a time.
package com.brameto.cassandra.dsi.dataengine.utilities;

public final class DSITypeUtilities
{
    private DSITypeUtilities()
    {
    }

    public static boolean outputVarCharStringData(String value, DataWrapper data, long offset, long maxSize)
    {
        return output(value, offset, maxSize, piece -> data.setVarChar(piece), data, java.sql.Types.VARCHAR);
    }

    public static boolean outputCharStringData(String value, DataWrapper data, long offset, long maxSize)
    {
        return output(value, offset, maxSize, piece -> data.setChar(piece), data, java.sql.Types.CHAR);
    }

    public static boolean outputLongVarCharStringData(String value, DataWrapper data, long offset, long maxSize)
    {
        return output(value, offset, maxSize, piece -> data.setLongVarChar(piece), data,
            java.sql.Types.LONGVARCHAR);
    }

    /**
     * Puts the characters of the value from offset on, at most maxSize of them (-1: no limit),
     * into the cell; true when characters remain after them.
     */
    private static boolean output(String value, long offset, long maxSize,
        java.util.function.Consumer<String> setter, DataWrapper data, int type)
    {
        if (null == value) {
            data.setNull(type);
            return false;
        }
        int start = (int) Math.min(Math.max(offset, 0), value.length());
        int end = maxSize < 0 ? value.length() : (int) Math.min(value.length(), start + maxSize);
        setter.accept(value.substring(start, end));
        return end < value.length();
    }
}
