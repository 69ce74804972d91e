// Stand-in for the absent host SDK: helpers for locating message resources.
package com.brameto.cassandra.support.exceptions;

public final class ExceptionUtilities
{
    private ExceptionUtilities()
    {
    }

    public static String getPackageName(Class<?> type)
    {
        return type.getPackage().getName();
    }
}
