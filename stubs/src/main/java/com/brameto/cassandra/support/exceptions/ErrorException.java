// Stand-in for the absent host SDK: the general error the driver reports.
package com.brameto.cassandra.support.exceptions;

public class ErrorException extends Exception
{
    public ErrorException(String message)
    {
        super(message);
    }
}
