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
 * This class registers the driver messages and defines default properties.
 */
public class CDBJDBCDriver extends DSIDriver {
    /**
     * The default driver name.
     */
    public static final String DRIVER_NAME = "CassandraJDBC";

    /**
     * The default database name.
     */
    public static final String DATABASE_NAME = "Cassandra";

    /**
     * The default driver version: Major.
     */
    public static final int DRIVER_MAJOR_VERSION = 2;

    /**
     * The default driver version: Minor.
     */
    public static final int DRIVER_MINOR_VERSION = 0;

    /**
     * The default driver version: HotFix.
     */
    public static final int DRIVER_HOT_FIX_VERSION = 13;

    /**
     * The default driver version: BuildNumber.
     */
    public static final int DRIVER_BUILD_NUMBER = 1014;

    /**
     * The default vendor name.
     */
    public static final String VENDOR_NAME = "Simba";

    /**
     * The logger name, the driver name with "_driver" appended.
     */
    private static final String LOG_NAME = "CassandraJDBC" + "_driver";

    /**
     * The resource name used to find the driver messages.
     */
    public static final String RESOURCE_NAME = "messages";

    /*
     * Builds the driver's exceptions with the driver error offset.
     */
    public static ExceptionBuilder s_DriverMessages = new ExceptionBuilder(SettingsKeys.CDB_ERROR);

    //Centralized logging mechanism using logger object
    private DSILogger m_log;

    /**
     * Create the driver object.
     *
     * @throws ErrorException
     */
    public CDBJDBCDriver() throws ErrorException {
        super();
        // Runs before the messages are registered, so a failure here is built from the static
        // s_DriverMessages builder with its fallback text.
        setDefaultProperties();

        // Setup the message source to the appropriate resource file.
        StringBuilder path = new StringBuilder(ExceptionUtilities.getPackageName(this.getClass()));
        path.append(".");
        path.append(RESOURCE_NAME);

        // Registration comes before the source is handed to the SQL engine and product-info
        // contexts, so both receive it with the driver's messages already in place.
        m_msgSrc.registerMessages(path.toString(), SettingsKeys.CDB_ERROR, SettingsKeys.CDB_COMPONENT_NAME);
        SQLEngineGenericContext.setDefaultMsgSource(m_msgSrc);
        ProductInfoHandlerContext.setDefaultMsgSource(m_msgSrc, SettingsKeys.CDB_COMPONENT_NAME);

        // Set the vendor name in the message source.
        m_msgSrc.setVendorName(VENDOR_NAME);
    }

    /**
     * Creates an environment.
     *
     * @return The environment.
     */
    @Override
    public IEnvironment createEnvironment() throws ErrorException {
        // For DSI, we use the Cassandra environment.
        return new CDBJDBCEnvironment(this);
    }

    @Override
    public DSILogger getDriverLog() {
        // Created on first call and reused afterwards.
        if (null == m_log) {
            m_log = new DSILogger(LOG_NAME);
        }
        return m_log;
    }

    /**
     * Sets the default driver properties.
     *
     * @throws ErrorException
     */
    private void setDefaultProperties() throws ErrorException {
        try {
            // Set up the default driver properties: name, version, timestamp precision and transaction mode.
            setProperty(3, new Variant(0, DRIVER_NAME));

            // Each part is zero-padded, and the build number is padded to four digits without
            // grouping, so 2, 0, 13, 1014 gives "02.00.13.1014". These constants duplicate
            // BrandingPreferences and are not read from it.
            String version = MessageFormat.format("{0,number,00}.{1,number,00}.{2,number,00}.{3,number,0000}",
                    DRIVER_MAJOR_VERSION, DRIVER_MINOR_VERSION, DRIVER_HOT_FIX_VERSION, DRIVER_BUILD_NUMBER);
            setProperty(5, new Variant(0, version));

            setProperty(1000, new Variant(5, Short.valueOf((short) 1)));

            setProperty(10, new Variant(6, Integer.valueOf(1)));
        } catch (Throwable exception) {
            // Any Throwable, Errors included, is reported as one ErrorException keyed
            // DRIVER_DEFAULT_PROP_ERR, with the original kept as its cause.
            ErrorException error = s_DriverMessages.createGeneralException(
                    CDBJDBCMessageKey.DRIVER_DEFAULT_PROP_ERR.name(),
                    "Driver property set error");
            error.initCause(exception);
            throw error;
        }

    }
}
