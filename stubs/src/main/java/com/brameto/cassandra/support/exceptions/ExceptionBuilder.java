// Stand-in for the absent host SDK: builds errors from the messages registered for a component.
package com.brameto.cassandra.support.exceptions;

import com.brameto.cassandra.support.MessageSourceImpl;

public class ExceptionBuilder
{
    private final int m_componentId;

    public ExceptionBuilder(int componentId)
    {
        m_componentId = componentId;
    }

    public ErrorException createGeneralException(String key)
    {
        return new ErrorException(MessageSourceImpl.loadMessage(m_componentId, key));
    }

    public ErrorException createGeneralException(String key, String param)
    {
        return new ErrorException(MessageSourceImpl.loadMessage(m_componentId, key, param));
    }

    public ErrorException createGeneralException(String key, String[] params)
    {
        return new ErrorException(MessageSourceImpl.loadMessage(m_componentId, key, (Object[]) params));
    }
}
