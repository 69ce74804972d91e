// Stand-in for the absent host SDK: an error of the kind its name says.
package com.brameto.cassandra.dsi.exceptions;

import com.brameto.cassandra.support.exceptions.ErrorException;

public class ParamAlreadyPushedException extends ErrorException
{
    public ParamAlreadyPushedException(String message)
    {
        super(message);
    }
}
