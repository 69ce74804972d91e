// Stand-in for the absent host SDK: holds the message source the SQL engine reports with.
package com.brameto.cassandra.sqlengine;

import com.brameto.cassandra.support.MessageSourceImpl;

public final class SQLEngineGenericContext
{
    private static MessageSourceImpl s_msgSrc;

    private SQLEngineGenericContext()
    {
    }

    public static void setDefaultMsgSource(MessageSourceImpl msgSrc)
    {
        s_msgSrc = msgSrc;
    }
}
