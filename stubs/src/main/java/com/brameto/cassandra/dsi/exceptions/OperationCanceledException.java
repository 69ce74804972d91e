// Stand-in for the absent host SDK: an error of the kind its name says.
package com.brameto.cassandra.dsi.exceptions;

import com.brameto.cassandra.support.exceptions.ErrorException;

public class OperationCanceledException extends ErrorException
{
    public OperationCanceledException(String message)
    {
        super(message);
    }
}
