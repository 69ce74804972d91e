package com.brameto.cassandra.cassandra.core;

import com.brameto.cassandra.cassandra.commons.SettingsKeys;
import com.brameto.cassandra.cassandra.exceptions.CDBJDBCMessageKey;
import com.brameto.cassandra.dsi.core.impl.DSIDriver;
import com.brameto.cassandra.dsi.core.impl.DSILogger;
import com.brameto.cassandra.dsi.core.interfaces.IEnvironment;
import com.brameto.cassandra.dsi.core.utilities.Variant;
import com.brameto.cassandra.jdbc.common.ProductInfoHandlerContext;
import com.brameto.cassandra.sqlengine.SQLEngineGenericContext;
import com.brameto.cassandra.support.exceptions.ErrorException;
import com.brameto.cassandra.support.exceptions.ExceptionBuilder;
import com.brameto.cassandra.support.exceptions.ExceptionUtilities;

import java.text.MessageFormat;

/**
 * The object of the Cassandra driver class.
 * It manages the commonly shared members of driver objects.
 */
public class CDBJDBCDriver extends DSIDriver
{
    /**
     * The default driver name.
     */
    public static final String DRIVER_NAME = "CassandraJDBC";

    /**
     * The default database name.
     */
    public static final String DATABASE_NAME = "Cassandra";

    /**
     * The major version of the driver.
     */
    public static final int DRIVER_MAJOR_VERSION = 2;

    /**
     * The minor version of the driver.
     */
    public static final int DRIVER_MINOR_VERSION = 0;

    /**
     * The hotfix version of the driver.
     */
    public static final int DRIVER_HOT_FIX_VERSION = 3;

    /**
     * The build version of the driver.
     */
    public static final int DRIVER_BUILD_NUMBER = 1003;

    /**
     * The default name of the vendor who creates the driver.
     */
    public static final String VENDOR_NAME = "Simba";

    /**
     * The name of the driver log.
     */
    private static final String LOG_NAME ="CassandraJDBC_driver";

    /**
     * Driver messages resource.
     */
    public static final String RESOURCE_NAME = "messages";

    /**
     * Used to access driver error messages.
     */
    public static ExceptionBuilder s_DriverMessages = new ExceptionBuilder(SettingsKeys.CDB_ERROR);

    /**
     * The driver logger, created on first use.
     */
    private DSILogger m_log;

    /**
     * Creates a new instance of Driver.
     *
     * @throws ErrorException
     *         If ErrorException is thrown
     */
    public CDBJDBCDriver() throws ErrorException
    {
        super();

        // Set a default properties of Driver.
        setDefaultProperties();

        // Construct the full name of the messages file.
        StringBuilder messagesPath = new StringBuilder();
        // The path is built from getClass(), the runtime class, so a subclass resolves it from its
        // own class rather than this one.
        messagesPath.append(ExceptionUtilities.getPackageName(getClass()));
        messagesPath.append('.');
        messagesPath.append(RESOURCE_NAME);

        // Register the package name instead of the full name of the file. This
        // causes the containing package to be searched for the file.
        m_msgSrc.registerMessages(messagesPath.toString(), SettingsKeys.CDB_ERROR, SettingsKeys.CDB_COMPONENT_NAME);

        // Set the MessageSource in SQLDataEngineGenericContext.
        // This allows the SQL Engine to construct MessageBuilders for the driver.
        SQLEngineGenericContext.setDefaultMsgSource(m_msgSrc);
        // Both contexts share the one message source, registered under the same component name as
        // the messages.
        ProductInfoHandlerContext.setDefaultMsgSource(m_msgSrc, SettingsKeys.CDB_COMPONENT_NAME);

        // Set after registration, on the same source passed to both contexts above.
        m_msgSrc.setVendorName(VENDOR_NAME);
    }

    /**
     * Used by IDriver to create an DSI environment. Used to allocate
     * and initialize environment instances of a driver.
     *
     * @throws ErrorException
     *         If the function failed.
     *
     * @see IDriver#createEnvironment()
     */
    @Override
    public IEnvironment createEnvironment() throws ErrorException
    {
        // Each call builds a new environment with this driver as its parent.
        return new CDBJDBCEnvironment(this);
    }

    /**
     * Gets the driver log.
     *
     * @return DSILogger
     *         The driver log.
     */
    @Override
    public DSILogger getDriverLog()
    {
        // Created on the first call and reused by every later call.
        if (null == m_log)
        {
            m_log = new DSILogger(LOG_NAME);
        }

        return m_log;
    }

    /**
     * Method to set the default properties of driver.
     *
     * @throws ErrorException
     *         If the function failed.
     */
    private void setDefaultProperties() throws ErrorException
    {
        // Any Throwable, Errors included, is turned into an ErrorException, so the constructor
        // fails rather than leaving defaults half set.
        try
        {
            // Set the driver name.
            Variant driverName = new Variant(0, DRIVER_NAME);
            setProperty(3, driverName);

            // Set the driver version.
            String driverVersion = MessageFormat.format("{0,number,00}.{1,number,00}.{2,number,00}.{3,number,0000}",
                                                        DRIVER_MAJOR_VERSION,
                                                        DRIVER_MINOR_VERSION,
                                                        DRIVER_HOT_FIX_VERSION,
                                                        DRIVER_BUILD_NUMBER);

            // MessageFormat pads each part to the pattern width: 2, 0, 3, 1003 give
            // "02.00.03.1003". The default locale's number symbols are used.
            Variant version = new Variant(0, driverVersion);
            setProperty(5, version);

            // Set the remaining driver properties (short and integer values).
            setProperty(1000, new Variant(5, Short.valueOf((short) 1)));
            setProperty(10, new Variant(6, Integer.valueOf(1)));
        }
        catch (Throwable error)
        {
            ErrorException exception = s_DriverMessages.createGeneralException(
                CDBJDBCMessageKey.DRIVER_DEFAULT_PROP_ERR.name(),
                "Driver property set error");

            // Keeps the original failure reachable from the exception that callers see.
            exception.initCause(error);
            throw exception;
        }
    }
}
