// Stand-in for the absent host SDK: holds the message source the JDBC layer reports with.
package com.brameto.cassandra.jdbc.common;

import com.brameto.cassandra.support.MessageSourceImpl;

public final class ProductInfoHandlerContext
{
    private static MessageSourceImpl s_msgSrc;

    private ProductInfoHandlerContext()
    {
    }

    public static void setDefaultMsgSource(MessageSourceImpl msgSrc, String componentName)
    {
        s_msgSrc = msgSrc;
    }
}
