package com.brameto.cassandra.cassandra.exceptions;

/**
 * Keys of the driver's messages. Each name is a key of the messages resource registered by
 * CDBJDBCDriver, whose text takes the parameters passed with it.
 */
public enum CDBJDBCMessageKey {
    ASYNC_EXECUTION_FAIL_ERR,
    CONNECTION_FAIL_ERR,
    DATA_CONVERSION_ERR,
    DRIVER_DEFAULT_PROP_ERR,
    INVALID_CONNECTION_PROP_ERR,
    INVALID_QUERY_ERR,
    METADATA_COLUMN_NOT_FOUND,
    METADATA_INITIALIZATION_ERR,
    MISSING_CONNECTION_PROP_ERR,
    PARAMETER_BINDING_BUILD_ERR,
    QUERY_EXECUTION_FAIL_ERR,
    QUERY_EXE_GENERAL_ERR,
    RESULTSET_DATA_RETRIEVING_ERR
}
