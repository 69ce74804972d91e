// Stand-in for the absent host SDK: the base of a driver, holding its properties and messages.
package com.brameto.cassandra.dsi.core.impl;

import com.brameto.cassandra.dsi.core.interfaces.IEnvironment;
import com.brameto.cassandra.dsi.core.utilities.Variant;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.MessageSourceImpl;
import com.brameto.cassandra.support.exceptions.ErrorException;
import com.brameto.cassandra.support.exceptions.ExceptionBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores each property under its int key, a later set replacing an earlier one; subclasses supply
 * the environment and log.
 */
public abstract class DSIDriver
{
    /** Component id of the SDK's own messages. */
    public static final int DSI_COMPONENT_ID = 1;

    public static ExceptionBuilder s_DSIMessages = new ExceptionBuilder(DSI_COMPONENT_ID);

    protected MessageSourceImpl m_msgSrc = new MessageSourceImpl();

    private final Map<Integer, Variant> m_properties = new HashMap<>();

    public DSIDriver() throws ErrorException
    {
    }

    public void setProperty(int key, Variant value)
    {
        m_properties.put(key, value);
    }

    public MessageSourceImpl getMessageSource()
    {
        return m_msgSrc;
    }

    public abstract IEnvironment createEnvironment() throws ErrorException;

    public abstract ILogger getDriverLog();
}
