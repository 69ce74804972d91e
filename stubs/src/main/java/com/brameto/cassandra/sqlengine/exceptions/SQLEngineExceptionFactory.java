// Stand-in for the absent host SDK: builds the SQL engine's errors.
package com.brameto.cassandra.sqlengine.exceptions;

import com.brameto.cassandra.support.exceptions.ErrorException;

public final class SQLEngineExceptionFactory
{
    private SQLEngineExceptionFactory()
    {
    }

    public static ErrorException invalidOperationException(String message)
    {
        return new ErrorException("Invalid operation: " + message);
    }
}
