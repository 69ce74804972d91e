package com.brameto.cassandra.cassandra.utils;

import com.brameto.cassandra.cassandra.core.CDBJDBCConnectionSettings;
import com.brameto.cassandra.cassandra.core.CDBJDBCDriver;
import com.brameto.cassandra.cassandra.exceptions.CDBJDBCMessageKey;
import com.brameto.cassandra.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.cassandra.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper;
import com.brameto.cassandra.dsi.dataengine.utilities.Nullable;
import com.brameto.cassandra.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.cassandra.dsi.dataengine.utilities.ParameterType;
import com.brameto.cassandra.dsi.dataengine.utilities.TimeTz;
import com.brameto.cassandra.dsi.dataengine.utilities.TimestampTz;
import com.brameto.cassandra.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.cassandra.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.cassandra.dsi.exceptions.IncorrectTypeException;
import com.brameto.cassandra.shaded.datastax.driver.core.BoundStatement;
import com.brameto.cassandra.shaded.datastax.driver.core.CodecRegistry;
import com.brameto.cassandra.shaded.datastax.driver.core.ColumnDefinitions;
import com.brameto.cassandra.shaded.datastax.driver.core.DataType;
import com.brameto.cassandra.shaded.datastax.driver.core.LocalDate;
import com.brameto.cassandra.shaded.datastax.driver.core.Row;
import com.brameto.cassandra.shaded.datastax.driver.core.SettableByIndexData;
import com.brameto.cassandra.shaded.datastax.driver.core.TupleType;
import com.brameto.cassandra.shaded.datastax.driver.core.TupleValue;
import com.brameto.cassandra.shaded.datastax.driver.core.UDTValue;
import com.brameto.cassandra.shaded.datastax.driver.core.UserType;
import com.brameto.cassandra.shaded.datastax.driver.core.utils.Bytes;
import com.brameto.cassandra.shaded.joda.time.DateTime;
import com.brameto.cassandra.shaded.joda.time.LocalTime;
import com.brameto.cassandra.support.ILogger;
import com.brameto.cassandra.support.LogUtilities;
import com.brameto.cassandra.support.conv.ConversionResult;
import com.brameto.cassandra.support.conv.HexToBinaryConverter;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.DatatypeConverter;

/**
 * Utility class to handle conversions related to data types.
 *
 */
public class CDBJDBCDataTypeUtilities
{
   // Number of hex digits that make up one byte.
   private static final int HEX_CHARS_PER_OCTET = 2;

   // Mapping of CQL types to JDBC SQL types.
   private static final Map<DataType.Name, Integer> s_cqlToSql = initializeTypeMapping();

   // Date format to be used for TIMESTAMP type.
   private static final DateFormat DATE_FORMAT = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss" );

   /**
    * Precision applied to every TIME column by updateMetadata.
    */
   private static final short TIME_PRECISION = 3;
   /**
    * Scale applied to every TIME column by updateMetadata.
    */
   private static final short TIME_SCALE_PRECISION = 12;

   /**
    * Attach the Cassandra data to the targetIndex position on the targetStmt.
    *
    * @param targetStmt
    *        An instance of a BoundStatement, used to bind data to the prepared query statement
    *        specified when this instance was created.
    * @param columnIndex
    *        The index of the column containing the data, being copied.
    * @param targetIndex
    *        The index on which to attach the data on the statement.
    * @param sourceRow
    *        The source row that contains the Data Object to attach to the PreparedStatement.
    * @throws ErrorException
    *         If the conversion of data fails.
    */
   public static void bindCqlData(
      BoundStatement targetStmt,
      int columnIndex,
      int targetIndex,
      Row sourceRow)
      throws ErrorException
   {
      // Retrieve the type of the source data.
      DataType.Name cqlCode = sourceRow.getColumnDefinitions().getType(columnIndex).getName();

      // Set the value in the statement.
      if (sourceRow.isNull(columnIndex))
      {
         // This is checked before the switch so a null cell is bound as null instead of being read
         // through a primitive getter.
         targetStmt.setToNull(targetIndex);
      }
      else
      {
         switch (cqlCode)
         {
            case ASCII:
            case VARCHAR:
            case TEXT:
               targetStmt.setString(targetIndex, sourceRow.getString(columnIndex));
               break;
            case BIGINT:
            case COUNTER:
               targetStmt.setLong(targetIndex, sourceRow.getLong(columnIndex));
               break;
            case BLOB:
               targetStmt.setBytes(targetIndex, sourceRow.getBytes(columnIndex));
               break;
            case BOOLEAN:
               targetStmt.setBool(targetIndex, sourceRow.getBool(columnIndex));
               break;
            case DATE:
               targetStmt.setDate(targetIndex, sourceRow.getDate(columnIndex));
               break;
            case DECIMAL:
               targetStmt.setDecimal(targetIndex, sourceRow.getDecimal(columnIndex));
               break;
            case DOUBLE:
               targetStmt.setDouble(targetIndex, sourceRow.getDouble(columnIndex));
               break;
            case FLOAT:
               targetStmt.setFloat(targetIndex, sourceRow.getFloat(columnIndex));
               break;
            case INET:
               InetAddress inetAddr = sourceRow.getInet(columnIndex);
               if (null == inetAddr)
               {
                  // When a non-null cell does not decode to an address, its raw serialized bytes
                  // are copied unchanged.
                  targetStmt.setBytesUnsafe(targetIndex, sourceRow.getBytesUnsafe(columnIndex));
               }
               else
               {
                  targetStmt.setInet(targetIndex, inetAddr);
               }
               break;
            case INT:
               targetStmt.setInt(targetIndex, sourceRow.getInt(columnIndex));
               break;
            case SMALLINT:
               targetStmt.setShort(targetIndex, sourceRow.getShort(columnIndex));
               break;
            case TIME:
               targetStmt.setTime(targetIndex, sourceRow.getTime(columnIndex));
               break;
            case TIMESTAMP:
               targetStmt.setTimestamp(
                  targetIndex,
                  sourceRow.getTimestamp(columnIndex));
               break;
            case TINYINT:
               targetStmt.setByte(targetIndex, sourceRow.getByte(columnIndex));
               break;
            case TIMEUUID:
            case UUID:
               targetStmt.setUUID(targetIndex, sourceRow.getUUID(columnIndex));
               break;
            case VARINT:
               targetStmt.setVarint(targetIndex, sourceRow.getVarint(columnIndex));
               break;
            default:
               // Collections, tuples, UDTs and any other unlisted types are copied as serialized
               // bytes without being decoded.
               targetStmt.setBytesUnsafe(targetIndex, sourceRow.getBytesUnsafe(columnIndex));
         }
      }
   }

   /**
    * Attach the data wrapped in the DataWrapper instance to the targetIndex position
    * on the targetStatement.
    *
    * @param targetStmt
    *        An instance of a BoundStatement, used to bind data to the prepared query statement
    *        specified when this instance was created.
    * @param targetIndex
    *        The index on which to attach the data on the statement.
    * @param sourceData
    *        The source data that will be copied to the statement.
    * @param sqlType
    *        SQL Type of the data.
    * @param cqlType
    *        CQL Type of the column in Cassandra.
    * @param ilogger
    *        Logger to do status logging on.
    * @throws ErrorException
    *         If the conversion of data fails.
    */
   public static void bindSqlDataToCassValue(
      SettableByIndexData<?> targetStmt,
      int targetIndex,
      DataWrapper sourceData,
      short sqlType,
      DataType cqlType,
      ILogger ilogger)
      throws ErrorException
   {
      // The unsupported-type error is raised after the try block rather than inside the switch, so
      // the catch below does not rewrap it, and it reports the source value instead of an
      // exception message.
      boolean typeNotSupported = false;
      try
      {
         // Set all SQL data to the Cassandra DataType counter part.
         if (!sourceData.isNull())
         {
            switch (sqlType)
            {
               case Types.BOOLEAN:
                  targetStmt.setBool(targetIndex, sourceData.getBoolean());
                  break;
               case Types.LONGVARBINARY:
                  targetStmt.setBytes(
                     targetIndex,
                     ByteBuffer.wrap(sourceData.getLongVarBinary()));
                  break;
               case Types.VARCHAR:
                  String value = sourceData.getVarChar();
                  switch (cqlType.getName())
                  {
                     case ASCII:
                     case VARCHAR:
                     case TEXT:
                        targetStmt.setString(targetIndex, value);
                        break;
                     case DECIMAL:
                        targetStmt.setDecimal(targetIndex, new BigDecimal(value));
                        break;
                     case INET:
                        targetStmt.setInet(targetIndex, stringToInet(value));
                        break;
                     case TIMEUUID:
                     case UUID:
                        targetStmt.setUUID(targetIndex, UUID.fromString(value));
                        break;
                     case TUPLE:
                        targetStmt.setTupleValue(targetIndex, stringToTuple(value, (TupleType) cqlType));
                        break;
                     case UDT:
                        targetStmt.setUDTValue(targetIndex, stringToUDT(value, (UserType) cqlType));
                        break;
                     default:
                        // Any other CQL type parses the string as its CQL literal, e.g. the
                        // exact numeric parameters that pushMappedParamTypes re-types as VARCHAR.
                        bindStringToCassValue(targetStmt, targetIndex, cqlType.getName(), value);
                  }
                  break;
               case Types.INTEGER:
                  targetStmt.setInt(targetIndex, sourceData.getInteger().intValue());
                  break;
               case Types.REAL:
                  targetStmt.setFloat(targetIndex, sourceData.getReal());
                  break;
               case Types.DOUBLE:
                  targetStmt.setDouble(targetIndex, sourceData.getDouble());
                  break;
               case Types.DECIMAL:
                  targetStmt.setDecimal(targetIndex, sourceData.getDecimal());
                  break;
               case Types.TINYINT:
                  targetStmt.setByte(targetIndex, sourceData.getTinyInt().byteValue());
                  break;
               case Types.SMALLINT:
                  targetStmt.setShort(targetIndex, sourceData.getSmallInt().shortValue());
                  break;
               case Types.BIGINT:
                  targetStmt.setLong(targetIndex, sourceData.getBigIntAsLong());
                  break;
               case Types.DATE:
                  // The date's text form is split on "-" into year, month and day. The year field
                  // carries no sign, so the sign is taken from the year that LocalDate computes
                  // for the same instant. Months stay 1-based, which matches fromYearMonthDay.
                  String date = sourceData.getDate().toString();
                  int year = 0;
                  int month = 0;
                  int day = 0;
                  if (!date.isEmpty())
                  {
                     String [] dateParts = date.split("-");
                     year  = Integer.parseInt(dateParts[0]);
                     month = Integer.parseInt(dateParts[1]);
                     day   = Integer.parseInt(dateParts[2]);

                     if ( LocalDate.fromMillisSinceEpoch(
                        sourceData.getDate().getTime()).getYear() < 0)
                     {
                        year = -year;
                     }
                  }
                  else
                  {
                     LogUtilities.logInfo("Empty Date string: Setting to default 0-0-0", ilogger);
                  }

                  // When the date string is empty, year, month and day all reach fromYearMonthDay
                  // as 0.
                  targetStmt.setDate(targetIndex, LocalDate.fromYearMonthDay(year, month, day));
                  break;
               case Types.TIME:
                  TimeTz time = sourceData.getTimeTz();
                  // Only the instant of the TimeTz is used, read in the JVM default zone. For
                  // example, 13:45:30.250 local time is 49,530,250 ms of the day and is bound as
                  // 49,530,250,000,000 ns since midnight.
                  DateTime dateTime = new DateTime(time.getTime());
                  targetStmt.setTime(
                     targetIndex,
                        TimeUnit.NANOSECONDS.convert(
                         dateTime.getMillisOfDay(), TimeUnit.MILLISECONDS));
                  break;
               case Types.TIMESTAMP:
                  targetStmt.setTimestamp(targetIndex, sourceData.getTimestampTz());
                  break;
               case Types.NUMERIC:
                  // toBigInteger drops the fraction without rounding: 12.9 binds as 12 and -12.9
                  // as -12.
                  targetStmt.setVarint(targetIndex, sourceData.getNumeric().toBigInteger());
                  break;
               default:
                  typeNotSupported = true;
                  break;
            }
         }
         else
         {
            targetStmt.setToNull(targetIndex);
         }
      }
      catch (Exception e)
      {
         ErrorException ex = CDBJDBCDriver.s_DriverMessages.createGeneralException(
            CDBJDBCMessageKey.PARAMETER_BINDING_BUILD_ERR.name(),
            new String[]{
               Integer.toString(targetIndex),
               e.getLocalizedMessage()
            });

         // Only the caught exception's own cause is attached, not the exception itself; when that
         // cause is null, the detail survives only in the localized message.
         ex.initCause(e.getCause());
         throw ex;
      }

      if (typeNotSupported)
      {
         throw CDBJDBCDriver.s_DriverMessages.createGeneralException(
            CDBJDBCMessageKey.PARAMETER_BINDING_BUILD_ERR.name(),
            new String[]{
               Integer.toString(targetIndex),
               sourceData.toString()});
      }
   }

   /**
    * Attach the data wrapped in the strValue instance to the targetIndex position
    * on the targetStatement.
    *
    * @param targetStmt
    *        An instance of a interface, used to bind data to the prepared query statement
    *        specified when this instance was created.
    * @param targetIndex
    *        The index on which to attach the data on the statement.
    * @param cqlCode
    *        CQL Type of the column in Cassandra.
    * @param strValue
    *        The string version of the source data that will be copied to the statement.

    * @throws Exception
    *         If there is an issue with the conversion.
    */
   public static void bindStringToCassValue(
      SettableByIndexData<?> targetStmt,
      int targetIndex,
      DataType.Name cqlCode,
      String strValue)
      throws Exception
   {
      // Set all data to the Cassandra DataType counter part.
      if (false == strValue.equalsIgnoreCase("null"))
      {
         switch (cqlCode)
         {
            case ASCII:
            case VARCHAR:
            case TEXT:
               if (strValue.startsWith("'") && strValue.endsWith("'"))
               {
                  // Replace any escaped single quotes in the string.
                  String strVal = strValue.substring(1, strValue.length() - 1);
                  // Only the outer quotes are stripped, then doubled quotes are unescaped: 'it''s'
                  // binds as it's.
                  strVal = strVal.replace("''", "'");
                  targetStmt.setString(targetIndex, strVal);
               }
               else
               {
                  // Text must be given as a quoted CQL literal; unquoted text is rejected rather
                  // than bound as it is.
                  throw new Exception("String value must be surrounded with ''.");
               }
               break;
            case BIGINT:
            case COUNTER:
               targetStmt.setLong(targetIndex, Long.valueOf(strValue));
               break;
            case BLOB:
               // Check if hex string.
               String hexValue;
               // Input shorter than two characters makes substring throw before the prefix is
               // checked. For example, "0x0A1B" yields the two bytes 0x0A and 0x1B.
               if (strValue.substring(0, 2).equalsIgnoreCase("0x"))
               {
                  hexValue = strValue.substring(2, strValue.length());
                  // Each byte needs two hex digits, so an odd digit count is rejected before
                  // conversion; "0xABC" fails here.
                  if (0 != hexValue.length() % HEX_CHARS_PER_OCTET)
                  {
                     throw new Exception("Hex value cannot have an odd number of digits.");
                  }

                  // The largest int value is passed to the converter as its length limit.
                  long lengthLong = Integer.MAX_VALUE;
                  ConversionResult convResult = new ConversionResult();
                  byte[] binaryValue = HexToBinaryConverter.toBinary(
                     hexValue,
                     lengthLong,
                     convResult);
                  if (convResult.getState() == ConversionResult.TypeConversionState.SUCCESS)
                  {
                     targetStmt.setBytes(targetIndex, ByteBuffer.wrap(binaryValue));
                  }
                  else
                  {
                     throw new Exception("Invalid hex value.");
                  }
               }
               else
               {
                  throw new Exception("Hex string must begin with 0x.");
               }
               break;
            case BOOLEAN:
               // parseBoolean never fails: only "true" in any letter case gives true, and inputs
               // such as "yes" or "1" bind as false.
               targetStmt.setBool(targetIndex, Boolean.parseBoolean(strValue));
               break;
            case DATE:
               boolean isNegative = false;
               if (strValue.startsWith("'") && strValue.endsWith("'"))
               {
                  strValue = strValue.substring(1, strValue.length() - 1);
                  // A leading minus marks a negative year and is stripped before splitting so it
                  // is not taken as a separator: '-0100-02-03' binds year -100, month 2, day 3.
                  if (strValue.startsWith("-"))
                  {
                     isNegative = true;
                     strValue = strValue.substring(1, strValue.length());
                  }

                  String[] parts = strValue.split("-");
                  // Anything other than exactly three dash-separated parts is rejected.
                  if (3 == parts.length)
                  {
                     int yearPart = Integer.parseInt(parts[0]);
                     int monthPart = Integer.parseInt(parts[1]);
                     int dayPart = Integer.parseInt(parts[2]);
                     if (isNegative)
                     {
                        yearPart = -1 * yearPart;
                     }
                     targetStmt.setDate(
                        targetIndex,
                        LocalDate.fromYearMonthDay(
                           yearPart,
                           monthPart,
                           dayPart));
                  }
                  else
                  {
                     throw new Exception("Date must contain year, month and day.");
                  }
               }
               else
               {
                  throw new Exception("Date must be surrounded with ''.");
               }
               break;
            case DECIMAL:
               targetStmt.setDecimal(targetIndex, new BigDecimal(strValue));
               break;
            case DOUBLE:
               targetStmt.setDouble(targetIndex, Double.valueOf(strValue));
               break;
            case FLOAT:
               targetStmt.setFloat(targetIndex, Float.valueOf(strValue));
               break;
            case INET:
               if (strValue.startsWith("'") && strValue.endsWith("'"))
               {
                  String strVal = strValue.substring(1, strValue.length() - 1);
                  targetStmt.setInet(targetIndex, stringToInet(strVal));
               }
               else
               {
                  throw new Exception("Inet value must be surrounded with ''.");
               }
               break;
            case INT:
               targetStmt.setInt(targetIndex, Integer.valueOf(strValue));
               break;
            case SMALLINT:
               targetStmt.setShort(targetIndex, Short.valueOf(strValue));
               break;
            case TIME:
               if (strValue.startsWith("'") && strValue.endsWith("'"))
               {
                  String strVal = strValue.substring(1, strValue.length() - 1);
                  SimpleDateFormat sdf;
                  // The fraction is read as a count of milliseconds, not as a decimal: ".5" is 5
                  // ms, while ".500" is 500 ms.
                  if (strVal.contains("."))
                  {
                     sdf = new SimpleDateFormat("HH:mm:ss.SSS");
                  }
                  else
                  {
                     sdf = new SimpleDateFormat("HH:mm:ss");
                  }

                  // getTime gives epoch milliseconds for the parsed time on 1970-01-01 in the JVM
                  // default zone. DateTime reads it back in the same zone, so the wall time
                  // survives: '10:15:30' binds as 36,930,000,000,000 ns.
                  long timeMillis = sdf.parse(strVal).getTime();
                  DateTime dateTime = new DateTime(timeMillis);

                  targetStmt.setTime(
                     targetIndex,
                     TimeUnit.NANOSECONDS.convert(
                        dateTime.getMillisOfDay(), TimeUnit.MILLISECONDS));
               }
               else
               {
                  throw new Exception("Time value must be surrounded with ''");
               }
               break;
            case TIMESTAMP:
               if (strValue.startsWith("'") && strValue.endsWith("'"))
               {
                  String strVal = strValue.substring(1, strValue.length() - 1);
                  SimpleDateFormat sdf;
                  // The pattern is chosen by content: ':' with '.' includes milliseconds, ':'
                  // alone gives seconds, and neither gives a date only. All three parse in the JVM
                  // default zone.
                  if (strVal.isEmpty())
                  {
                     throw new Exception("Timestamp value cannot be empty.");
                  }
                  else if (strVal.contains(":") && strVal.contains("."))
                  {
                     sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                  }
                  else if (strVal.contains(":") && !strVal.contains("."))
                  {
                     sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                  }
                  else
                  {
                     sdf = new SimpleDateFormat("yyyy-MM-dd");
                  }
                  targetStmt.setTimestamp(
                     targetIndex,
                     sdf.parse(strVal));
               }
               else
               {
                  // Unquoted input is taken as epoch milliseconds, so "0" is the epoch instant;
                  // any other text makes Long.valueOf throw.
                  targetStmt.setTimestamp(targetIndex, new Timestamp(Long.valueOf(strValue)));
               }
               break;
            case TINYINT:
               targetStmt.setByte(targetIndex, Byte.valueOf(strValue));
               break;
            case TIMEUUID:
            case UUID:
               targetStmt.setUUID(targetIndex, UUID.fromString(strValue));
               break;
            case VARINT:
               targetStmt.setVarint(targetIndex, new BigInteger(strValue));
               break;
            default:
               // Types not listed above receive the literal's bytes, in the platform default
               // charset, as their serialized form.
               targetStmt.setBytesUnsafe(targetIndex, ByteBuffer.wrap(strValue.getBytes()));
         }
      }
      else
      {
         // This branch is reached for the literal null in any letter case. A quoted 'null' does
         // not match here and, for text columns, binds the word null.
         targetStmt.setToNull(targetIndex);
      }
   }

   /**
    * Convert an array of byte to a CQL string based on the passed in byte array.
    *
    * @param binary
    *        The byte array that will be converted in a CQL string.
    * @return String
    *         The converted array of byte as a CQL string.
    */
   public static String byteArrayToCassString(byte binary[])
   {
      // Hex digits follow the 0x prefix in upper case: bytes 0x0A, 0xFF give "0x0AFF", and an
      // empty array gives "0x".
      StringBuilder cassBlobString = new StringBuilder();
      cassBlobString.append("0x");
      cassBlobString.append(DatatypeConverter.printHexBinary(binary));
      return cassBlobString.toString();
   }

   /**
    * Copy cassandra collection data to a SQL buffer,
    * converting the data to SQL type if conversion is required.
    * This function is similar to convertCassValueToSqlData except it handles the data within
    * collection sub values of a parent container.
    *
    * @see CDBJDBCDataTypeUtilities#convertCassValueToSqlData
    *
    * @param targetDataBuffer
    *        The SQL buffer that will hold the converted data.
    * @param targetDataOffset
    *        The offset in bytes at which to start copying the data.
    * @param targetTypeMaxColumnSize
    *        The maximum length of the target return type.
    * @param targetTypeSqlType
    *        The target SQL type that the parent container should converted to.
    * @param cqlCode
    *        CQL Type of the column in Cassandra.
    * @param sourceData
    *        The source data, which can be nested, that should be converted to the target SQL type.
    * @return boolean
    *         true if there was truncation on the result data, false if there is no truncation.
    * @throws ErrorException
    *         If an exception occurs.
    */
   public static boolean convertCassSubValueToSqlData(
      DataWrapper targetDataBuffer,
      long targetDataOffset,
      long targetTypeMaxColumnSize,
      short targetTypeSqlType,
      DataType.Name cqlCode,
      Object sourceData)
      throws ErrorException
   {
      String sourceStringData = null;
      ByteBuffer sourceBlob = null;
      boolean isTruncated = false;

      // Handle the case where the source data is null.
      if (null == sourceData)
      {
         // For inet, an empty string is set instead of null.
         if (DataType.Name.INET == cqlCode)
         {
            sourceStringData = "";
            targetDataBuffer.setVarChar(sourceStringData);
         }
         else
         {
            targetDataBuffer.setNull(targetTypeSqlType);
         }
      }
      else
      {
         // Convert to all SQL Data types from all Cassandra Data Types if applicable.
         switch (targetTypeSqlType)
         {
            case Types.BOOLEAN:
            case Types.BIGINT:
            case Types.DECIMAL:
            case Types.DOUBLE:
            case Types.REAL:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TIMESTAMP:
            case Types.TINYINT:
               try
               {
                  // Non string and non binary types can be handled solely by the wrapper.
                  targetDataBuffer.setData(targetTypeSqlType, sourceData);
               }
               catch (IncorrectTypeException e)
               {
                  e.printStackTrace();
                  // The mismatch is printed to standard error, and the thrown error does not carry
                  // it as a cause.
                  throw (CDBJDBCDriver.s_DriverMessages.createGeneralException(
                     CDBJDBCMessageKey.RESULTSET_DATA_RETRIEVING_ERR.name(),
                     new String[]{"SQL data type mismatch"}));
               }
               break;
            case Types.LONGVARBINARY:
               sourceBlob = (ByteBuffer) sourceData;

               int limit = sourceBlob.limit();
               int position = sourceBlob.position();
               // An empty buffer is returned as null.
               if (position < limit)
               {
                  byte[] byteArray = new byte[limit - position];
                  // get advances the source buffer's position to its limit, so a second pass over
                  // the same buffer finds it empty and stores SQL null.
                  sourceBlob.get(byteArray);
                  try
                  {
                     targetDataBuffer.setData(targetTypeSqlType, byteArray);
                  }
                  catch (IncorrectTypeException e)
                  {
                     e.printStackTrace();
                     throw (CDBJDBCDriver.s_DriverMessages.createGeneralException(
                        CDBJDBCMessageKey.RESULTSET_DATA_RETRIEVING_ERR.name(),
                        new String[]{"SQL data type mismatch"}));
                  }
               }
               else
               {
                  targetDataBuffer.setNull(targetTypeSqlType);
               }
               break;
            case Types.CHAR:
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
               sourceStringData = null;
               if (DataType.Name.INET == cqlCode)
               {
                  // An InetAddress's text always contains a slash, so empty text means the value
                  // is not an InetAddress; it is passed through as an empty string without the
                  // cast.
                  if (sourceData.toString().isEmpty())
                  {
                     sourceStringData = "";
                  }
                  else
                  {
                     sourceStringData = ((InetAddress) sourceData).getHostAddress();
                  }
               }
               else if (DataType.Name.MAP == cqlCode)
               {
                  Map<?, ?> map = (Map<?, ?>) sourceData;
                  sourceStringData = CDBJDBCDataTypeUtilities.mapToString(map);
               }
               else if (DataType.Name.LIST == cqlCode)
               {
                  List<?> list = (List<?>) sourceData;
                  sourceStringData = CDBJDBCDataTypeUtilities.listToString(list);
               }
               else if (DataType.Name.SET == cqlCode)
               {
                  Set<?> set = (Set<?>) sourceData;
                  sourceStringData = CDBJDBCDataTypeUtilities.setToString(set);
               }
               else
               {
                  sourceStringData = sourceData.toString();
               }

               // Characters take two bytes each and -1 marks an unlimited size, which must stay as
               // it is. The offset is always halved, so an offset of 200 bytes is 100
               // characters.
               if (-1 != targetTypeMaxColumnSize)
               {
                  targetTypeMaxColumnSize /= 2;
               }
               targetDataOffset /= 2;

               if (targetTypeSqlType == Types.VARCHAR)
               {
                  isTruncated =
                     DSITypeUtilities.outputVarCharStringData(
                        sourceStringData,
                        targetDataBuffer,
                        targetDataOffset,
                        targetTypeMaxColumnSize);
               }
               else if (targetTypeSqlType == Types.CHAR)
               {
                  isTruncated =
                     DSITypeUtilities.outputCharStringData(
                        sourceStringData,
                        targetDataBuffer,
                        targetDataOffset,
                        targetTypeMaxColumnSize);
               }
               else
               {
                  isTruncated =
                     DSITypeUtilities.outputLongVarCharStringData(
                        sourceStringData,
                        targetDataBuffer,
                        targetDataOffset,
                        targetTypeMaxColumnSize);
               }
               break;
            case Types.NUMERIC:
               // NUMERIC sub-values must be BigInteger instances; any other class fails this cast.
               BigInteger varint = (BigInteger) sourceData;
               try
               {
                  targetDataBuffer.setData(targetTypeSqlType, new BigDecimal(varint));
               }
               catch (IncorrectTypeException e)
               {
                  e.printStackTrace();
                  throw (CDBJDBCDriver.s_DriverMessages.createGeneralException(
                     CDBJDBCMessageKey.RESULTSET_DATA_RETRIEVING_ERR.name(),
                     new String[]{"SQL data type mismatch"}));
               }
               break;
            case Types.DATE:
               // The text form is split on "-"; a leading minus marks a negative year and is
               // removed first, so "-0100-02-03" gives year -100.
               sourceStringData = sourceData.toString();

               boolean isNegative = false;

               if (sourceStringData.startsWith("-"))
               {
                  isNegative = true;
                  sourceStringData = sourceStringData.substring(1, sourceStringData.length());
               }

               String[] dateParts = sourceStringData.split("-");
               int year = Integer.parseInt(dateParts[0]);
               int month = Integer.parseInt(dateParts[1]);
               int day = Integer.parseInt(dateParts[2]);
               if (isNegative)
               {
                  year = -1 * year;
               }
               // setDate takes a zero-based month, so month 2 from the text is passed as 1.
               targetDataBuffer.setDate(year, month - 1, day);
               break;
            case Types.TIME:
               sourceStringData = sourceData.toString();
               // The text must be a long count of nanoseconds since midnight. Converting to
               // milliseconds truncates, so 49,530,250,123,456 ns gives 13:45:30.250 with
               // 250,000,000 nanos.
               long value = new Long(sourceStringData);
               LocalTime localTime = LocalTime.fromMillisOfDay(
                  TimeUnit.MILLISECONDS.convert(value, TimeUnit.NANOSECONDS));
               targetDataBuffer.setTime(
                  localTime.getHourOfDay(),
                  localTime.getMinuteOfHour(),
                  localTime.getSecondOfMinute(),
                  (int) TimeUnit.NANOSECONDS.convert(
                     localTime.getMillisOfSecond(),
                     TimeUnit.MILLISECONDS));
               break;
            default:
               {
                  throw CDBJDBCDriver.s_DriverMessages.createGeneralException(
                     CDBJDBCMessageKey.RESULTSET_DATA_RETRIEVING_ERR.name(),
                     new String[]{"SQL data type not supported"});
               }
         }
      }
      return isTruncated;
   }

   /**
    * Copy data in the Cassandra row to a SQL buffer,
    * converting the data to SQL type if conversion is required.
    *
    * @param columnIndex
    *       The index of the column to copy data from.
    * @param targetDataBuffer
    *       The SQL buffer that will hold the converted data.
    * @param targetDataOffset
    *       The offset in bytes at which to start copying the data.
    * @param targetTypeMaxColumnSize
    *       The maximum length of the target return type.
    * @param targetTypeSqlType
    *       The target SQL type that the parent container should converted to.
    * @param sourceRowSet
    *       The result set container of the source data.
    * @return boolean
    *       true if there was truncation on the result data, false if there is no truncation.
    * @throws ErrorException
    *       If an exception occurs.
    */
   public static boolean convertCassValueToSqlData(
      int columnIndex,
      DataWrapper targetDataBuffer,
      long targetDataOffset,
      long targetTypeMaxColumnSize,
      short targetTypeSqlType,
      Row sourceRowSet)
      throws ErrorException
   {
      String sourceStringData;
      ByteBuffer sourceBlob;
      boolean isTruncated = false;

      // Retrieve the type of the source data.
      DataType.Name cqlType =
         sourceRowSet.getColumnDefinitions().getType(columnIndex).getName();

      // Handle the case where the source data is null.
      if (sourceRowSet.isNull(columnIndex))
      {
         targetDataBuffer.setNull(targetTypeSqlType);
      }
      else
      {
         // Convert to all SQL Data types from all Cassandra Data Types if applicable.
         switch (targetTypeSqlType)
         {
            case Types.BIGINT:
               targetDataBuffer.setBigInt(sourceRowSet.getLong(columnIndex));
               break;
            case Types.DECIMAL:
               targetDataBuffer.setDecimal(sourceRowSet.getDecimal(columnIndex));
               break;
            case Types.DOUBLE:
               targetDataBuffer.setDouble(sourceRowSet.getDouble(columnIndex));
               break;
            case Types.REAL:
               targetDataBuffer.setReal(sourceRowSet.getFloat(columnIndex));
               break;
            case Types.INTEGER:
               targetDataBuffer.setInteger(sourceRowSet.getInt(columnIndex));
               break;
            case Types.SMALLINT:
               targetDataBuffer.setSmallInt(sourceRowSet.getShort(columnIndex));
               break;
            case Types.BOOLEAN:
               targetDataBuffer.setBoolean(sourceRowSet.getBool(columnIndex));
               break;
            case Types.LONGVARBINARY:
               sourceBlob = sourceRowSet.getBytes(columnIndex);
               // Only the bytes between the buffer's position and limit are taken, whether the
               // buffer is a view into a larger array or a direct buffer.
               targetDataBuffer.setLongVarBinary(Bytes.getArray(sourceBlob));
               break;
            case Types.CHAR:
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
               sourceStringData = null;
               // Determine what Cassandra type of data we are dealing with
               if ((DataType.Name.ASCII == cqlType) || (DataType.Name.VARCHAR) == cqlType ||
                  (DataType.Name.TEXT == cqlType))
               {
                  sourceStringData = sourceRowSet.getString(columnIndex);
               }
               else if ((DataType.Name.TIMEUUID == cqlType) || (DataType.Name.UUID) == cqlType)
               {
                  sourceStringData = sourceRowSet.getUUID(columnIndex).toString();
               }
               else if (DataType.Name.INET == cqlType)
               {
                  InetAddress address = sourceRowSet.getInet(columnIndex);
                  if (null == address)
                  {
                     sourceStringData = "";
                  }
                  else
                  {
                     sourceStringData = address.getHostAddress();
                  }
               }
               else if (DataType.Name.LIST == cqlType)
               {
                  sourceStringData =
                     CDBJDBCDataTypeUtilities.listToString(sourceRowSet, columnIndex);
               }
               else if (DataType.Name.MAP == cqlType)
               {
                  sourceStringData =
                     CDBJDBCDataTypeUtilities.mapToString(sourceRowSet, columnIndex);
               }
               else if (DataType.Name.SET == cqlType)
               {
                  sourceStringData =
                     CDBJDBCDataTypeUtilities.setToString(sourceRowSet, columnIndex);
               }
               else
               {
                  // Fall-back to Object toString() for types not explicitly handled.
                  sourceStringData = sourceRowSet.getObject(columnIndex).toString();
               }

               // Dividing by 2 because here the column is of character type
               // and each character requires 2 bytes.
               if (-1 != targetTypeMaxColumnSize)
               {
                  // -1 marks an unlimited column size and is left unhalved; for example, 8000
                  // becomes 4000.
                  targetTypeMaxColumnSize /= 2;
               }
               targetDataOffset /= 2;

               if (targetTypeSqlType == Types.VARCHAR)
               {
                  isTruncated =
                     DSITypeUtilities.outputVarCharStringData(
                        sourceStringData,
                        targetDataBuffer,
                        targetDataOffset,
                        targetTypeMaxColumnSize);
               }
               else if (targetTypeSqlType == Types.CHAR)
               {
                  isTruncated =
                     DSITypeUtilities.outputCharStringData(
                        sourceStringData,
                        targetDataBuffer,
                        targetDataOffset,
                        targetTypeMaxColumnSize);
               }
               else
               {
                  isTruncated =
                     DSITypeUtilities.outputLongVarCharStringData(
                        sourceStringData,
                        targetDataBuffer,
                        targetDataOffset,
                        targetTypeMaxColumnSize);
               }
               break;
            case Types.DATE:
               // LocalDate months are 1-based and setDate expects 0-based ones, so month 3 is
               // passed as 2.
               targetDataBuffer.setDate(
                  sourceRowSet.getDate(columnIndex).getYear(),
                  sourceRowSet.getDate(columnIndex).getMonth()-1,
                  sourceRowSet.getDate(columnIndex).getDay());
               break;
            case Types.TIMESTAMP:
               targetDataBuffer.setTimestamp(
                  new Timestamp(sourceRowSet.getTimestamp(columnIndex).getTime()));
               break;
            case Types.TIME:
               // Digits below a millisecond are truncated before the fields are split out.
               LocalTime localTime = LocalTime.fromMillisOfDay(
                  TimeUnit.MILLISECONDS.convert(
                     sourceRowSet.getTime(columnIndex), TimeUnit.NANOSECONDS));
               targetDataBuffer.setTime(
                  localTime.getHourOfDay(),
                  localTime.getMinuteOfHour(),
                  localTime.getSecondOfMinute(),
                  (int) TimeUnit.NANOSECONDS.convert(
                     localTime.getMillisOfSecond(),
                     TimeUnit.MILLISECONDS));
               break;
            case Types.TINYINT:
               targetDataBuffer.setTinyInt(sourceRowSet.getByte(columnIndex));
               break;
            case Types.NUMERIC:
               // The varint becomes a BigDecimal with scale 0.
               targetDataBuffer.setNumeric(new BigDecimal(sourceRowSet.getVarint(columnIndex)));
               break;
            default:
               {
                  throw CDBJDBCDriver.s_DriverMessages.createGeneralException(
                     CDBJDBCMessageKey.RESULTSET_DATA_RETRIEVING_ERR.name(),
                     new String[]{"SQL data type not supported"});
               }
         }
      }
      return isTruncated;
   }

   /**
    * Converts a provided DataWrapper to an object compatible with Cassandra.
    *
    * @param sourceData
    *        The data that will be converted.
    * @param sourceSqlType
    *        The SQL type of the data.
    * @param cqlType
    *        The CQL type of the Cassandra column.
    * @return Object
    *         The result of the conversion.
    * @throws ErrorException
    *         An error has occured converting the data.
    */
   public static Object convertSqlDataToCassValue(
      DataWrapper sourceData,
      int sourceSqlType,
      DataType cqlType)
      throws ErrorException
   {
      // The result stays null both for null input and for SQL types without a case, so an
      // unsupported type returns null here instead of throwing as bindSqlDataToCassValue does.
      Object valueToReturn = null;
      DataType.Name cqlCode;

      try
      {
         // Set all SQL data to the Cassandra DataType counter part.
         if (!sourceData.isNull())
         {
            switch (sourceSqlType)
            {
               case Types.BOOLEAN:
                  valueToReturn = sourceData.getBoolean();
                  break;
               case Types.LONGVARBINARY:
                  valueToReturn = ByteBuffer.wrap(sourceData.getLongVarBinary());
                  break;
               case Types.VARCHAR:
                  String value = sourceData.getVarChar();
                  cqlCode = cqlType.getName();
                  switch (cqlCode)
                  {
                     case ASCII:
                     case VARCHAR:
                     case TEXT:
                        valueToReturn = value;
                        break;
                     case INET:
                        // An empty string is returned as "" instead of an InetAddress, so callers
                        // can receive either type; InetAddress.getByName("") would otherwise yield
                        // the loopback address.
                        if (value.isEmpty())
                        {
                           valueToReturn = "";
                        }
                        else
                        {
                           valueToReturn = stringToInet(value);
                        }
                        break;
                     case TIMEUUID:
                     case UUID:
                        valueToReturn = UUID.fromString(value);
                        break;
                     case TUPLE:
                        valueToReturn = stringToTuple(value, (TupleType) cqlType);
                        break;
                     case UDT:
                        valueToReturn = stringToUDT(value, (UserType) cqlType);
                        break;
                     default:
                        // Any other CQL type gets the string's bytes in the platform default
                        // charset, handed over as an unvalidated ByteBuffer.
                        valueToReturn = ByteBuffer.wrap(value.getBytes());
                  }
                  break;
               case Types.DOUBLE:
                  valueToReturn = sourceData.getDouble();
                  break;
               case Types.INTEGER:
                  valueToReturn = sourceData.getInteger().intValue();
                  break;
               case Types.DATE:
                  String dateStr = sourceData.getDate().toString();
                  int year = 0;
                  int month = 0;
                  int day = 0;
                  if (!dateStr.isEmpty())
                  {
                     String dateParts[] = dateStr.split("-");
                     year = Integer.parseInt(dateParts[0]);
                     month = Integer.parseInt(dateParts[1]);
                     day = Integer.parseInt(dateParts[2]);

                     if ( LocalDate.fromMillisSinceEpoch(
                        sourceData.getDate().getTime()).getYear() < 0)
                     {
                        year = -year;
                     }
                  }
                  // Here an empty date string reaches fromYearMonthDay as 0, 0, 0 without any log
                  // entry.
                  valueToReturn = LocalDate.fromYearMonthDay(year, month, day);
                  break;
               case Types.REAL:
                  valueToReturn = sourceData.getReal();
                  break;
               case Types.DECIMAL:
                  valueToReturn = sourceData.getDecimal();
                  break;
               case Types.SMALLINT:
                  valueToReturn = sourceData.getSmallInt().shortValue();
                  break;
               case Types.TINYINT:
                  valueToReturn = sourceData.getTinyInt().byteValue();
                  break;
               case Types.TIME:
                  TimeTz time = sourceData.getTimeTz();
                  // The result is nanoseconds since midnight in the JVM default zone; for example,
                  // 10:15:30 gives 36,930,000,000,000.
                  DateTime timestamp = new DateTime(time.getTime());
                  valueToReturn = TimeUnit.NANOSECONDS.convert(timestamp.getMillisOfDay(), TimeUnit.MILLISECONDS);
                  break;
               case Types.TIMESTAMP:
                  // Returns a java.util.Date that holds the adjusted timestamp's milliseconds.
                  valueToReturn = sqlTimestampToDate(sourceData.getTimestampTz());
                  break;
               case Types.BIGINT:
                  valueToReturn = sourceData.getBigIntAsLong();
                  break;
               case Types.NUMERIC:
                  // The fraction is dropped toward zero, so 7.99 becomes 7.
                  valueToReturn = sourceData.getNumeric().toBigInteger();
                  break;
               default:
                  break;
            }
         }
      }
      catch (Exception e)
      {
         ErrorException ex = CDBJDBCDriver.s_DriverMessages.createGeneralException(
            CDBJDBCMessageKey.DATA_CONVERSION_ERR.name(),
            new String[]{
               e.getLocalizedMessage()});

         // As in bindSqlDataToCassValue, the caught exception's cause is attached rather than the
         // exception itself.
         ex.initCause(e.getCause());
         throw ex;
      }

      return valueToReturn;
   }

   /**
    * Create a column metadata object based on the Cassandra column definition.
    *
    * @param colDef
    *        The Cassandra ColumnDefinition that is used to build the column metadata.
    * @param connSettings
    *        Connection settings for the connection, used to set default column sizes,
    *        decimal scales and precision for the metadata.
    * @return ColumnMetadata
    *         A column metadata object that encompasses the specified Cassandra column definition.
    * @throws ErrorException
    *         If an exception occurs.
    */
   public static ColumnMetadata createColumn(
      ColumnDefinitions.Definition colDef,
      CDBJDBCConnectionSettings connSettings)
      throws ErrorException
   {
      ColumnMetadata colInfo = null;

      // CQL types missing from the mapping default to VARCHAR; if no type metadata exists for the
      // result, null is returned.
      int sqlconvtype = toSQLType(colDef.getType().getName());

      TypeMetadata tmd = TypeMetadata.createTypeMetadata(sqlconvtype);
      if (null != tmd)
      {
         colInfo = new ColumnMetadata(tmd);

         // Set information about the column.
         colInfo.setCatalogName(connSettings.m_catalog);
         colInfo.setSchemaName(colDef.getKeyspace());
         colInfo.setTableName(colDef.getTable());
         colInfo.setName(colDef.getName());
         colInfo.setLabel(colDef.getName());

         // Result-set columns built here are always marked nullable.
         updateMetadata(colInfo, connSettings, false);
      }

      return colInfo;
   }

   /**
    * Create a parameter metadata object based on the Cassandra column definition.
    *
    * @param parameterIndex
    *        index of the Parameter.
    * @param colDef
    *        The Cassandra ColumnDefinition that is used to build the column metadata.
    * @param connSettings
    *        Connection settings for the connection, used to set default column sizes,
    *        decimal scales and precision for the metadata.
    * @return ParameterMetadata
    *         A parameter metadata object that encompasses the specified Cassandra column definition.
    * @throws ErrorException
    *         If an exception occurs.
    */
   public static ParameterMetadata createParameterColumn(
      int parameterIndex,
      ColumnDefinitions.Definition colDef,
      CDBJDBCConnectionSettings connSettings)
      throws ErrorException
   {
      ParameterMetadata colInfo = null;

      int sqlconvtype = toSQLType(colDef.getType().getName());

      TypeMetadata tmd = TypeMetadata.createTypeMetadata(sqlconvtype);
      String colName = colDef.getName();
      if (null != tmd)
      {
         if (TypeUtilities.isBinaryType(sqlconvtype) || TypeUtilities.isCharacterType(sqlconvtype))
         {
            // Binary parameters use the binary length. Character parameters replace it with the
            // string length, which also becomes their interval precision.
            int length = connSettings.m_binaryColumnLength;

            if (TypeUtilities.isCharacterType(sqlconvtype))
            {
               length = connSettings.m_stringColumnLength;
               tmd.setIntervalPrecision(length);
            }

            colInfo = new ParameterMetadata(
               parameterIndex,
               ParameterType.INPUT,
               tmd,
               length,
               colName,
               true,
               Nullable.NULLABLE);
         }
         else
         {
            // Other types get no length. Only DECIMAL gets both precision and scale from the
            // settings; NUMERIC gets precision only.
            colInfo = new ParameterMetadata(parameterIndex, ParameterType.INPUT, sqlconvtype, true);
            colInfo.setName(colName);
            // Set Decimal/int scale and precision to the value provided in the connection settings.
            if (Types.DECIMAL == sqlconvtype)
            {
               TypeMetadata tmdInfo = colInfo.getTypeMetadata();
               tmdInfo.setPrecision(connSettings.m_decimalColumnPrecision);
               tmdInfo.setScale(connSettings.m_decimalColumnScale);
            }
            else if (Types.NUMERIC == sqlconvtype)
            {
               TypeMetadata tmdInfo = colInfo.getTypeMetadata();
               tmdInfo.setPrecision(connSettings.m_varintColumnPrecision);
            }
         }
      }

      return colInfo;
   }

   /**
    * Return the contents of the list as a string. THis will be for SQL data types.
    *
    * @param row
    *        Represent a single Cassandra row returned from a query.
    * @param columnIndex
    *        The index of the column that contains the list.
    * @return String
    *         The string representation of the information within the list.
    */
   public static String  listToString(Row row, int columnIndex)
   {
      List<DataType> list = null;
      Iterator<?> it = null;
      DataType cqlType;

      cqlType = row.getColumnDefinitions().getType(columnIndex);
      list = cqlType.getTypeArguments();

      // A new registry carries only the default codecs, so the element class is resolved from
      // those alone.
      CodecRegistry registry = new CodecRegistry();
      Class<?> cassJavaClass =
         registry.codecFor(list.get(0)).getJavaType().getRawType();
      List<?> innerList = row.getList(columnIndex, cassJavaClass);
      it = innerList.iterator();

      // The opening bracket is written only before the first element, so an empty list yields just
      // "]". Elements are joined with "," and strings are not quoted, so the output looks like
      // [a,b].
      return listSetToString(it, '[', ']');
   }

   /**
    * Return the contents of the map as a string.
    * This will be for SQL data types.
    *
    * @param row
    *        Represent a single Cassandra row returned from a query.
    * @param columnIndex
    *        The index of the column that contains the map.
    * @return String
    *         The string representation of the information within the map.
    */
   public static String mapToString(Row row, int columnIndex)
   {
      List<DataType> list = null;
      DataType cqlType;

      cqlType = row.getColumnDefinitions().getType(columnIndex);
      list = cqlType.getTypeArguments();

      CodecRegistry registry = new CodecRegistry();
      // Type arguments 0 and 1 are the key type and the value type.
      Class<?> cassJavaClassFirst =
         registry.codecFor(list.get(0)).getJavaType().getRawType();
      Class<?> cassJavaClassSecond =
         registry.codecFor(list.get(1)).getJavaType().getRawType();

      Map<?, ?> map = row.getMap(columnIndex, cassJavaClassFirst, cassJavaClassSecond);
      Iterator<?> it = map.keySet().iterator();
      Object key;
      Object value;
      StringBuilder sb = new StringBuilder();
      while (it.hasNext())
      {
         key  = it.next();
         value = map.get(key);
         // The brace opens only before the first key, so an empty map yields just "}". A
         // text-keyed int map reads {'a':1,'b':2}; keys are quoted according to their type, but
         // values never are.
         if (0 == sb.length())
         {
            sb.append("{");
         }
         else
         {
            sb.append(",");
         }

         // Only inet, text, varchar, ascii and timestamp keys are quoted, so for example uuid or
         // int keys are written bare.
         DataType keyType = list.get(0);
         boolean quoteContent = false;

         switch (keyType.getName())
         {
            case INET:
            case TEXT:
            case VARCHAR:
            case ASCII:
            case TIMESTAMP:
               sb.append("'");
               quoteContent = true;
               break;
            default:
         }

         appendSubValue(sb, key);
         if (quoteContent)
         {
            sb.append("'");
         }

         sb.append(":");
         appendSubValue(sb, value);
      }

      sb.append("}");

      return sb.toString();
   }

   /**
    * Return the contents of the tuple as a string.
    * This will be for SQL data types.
    *
    * @param tuple
    *        The data tuple.
    *
    * @return String
    *         The string representation of the information within the tuple.
    */
   public static String TupleToString(TupleValue tuple)
   {
      // Components are read by position in declared order. The output looks like (1, 'a'): strings
      // are quoted and TIME components are shown as HH:mm:ss.
      Iterator<?> it = tuple.getType().getComponentTypes().iterator();
      DataType type = null;
      int index = 0;

      StringBuilder sb = new StringBuilder();
      sb.append("(");
      while (it.hasNext())
      {
         type = (DataType) it.next();
         // A length of 1 means only "(" has been written, so no separator goes before the first
         // component.
         if (1 != sb.length())
         {
            sb.append(", ");
         }

         appendSubValue(sb, tuple.getObject(index), type);

         index++;
      }

      sb.append(")");

      return sb.toString();
   }

   /**
    * Return the contents of the UDT as a string.
    * This will be for SQL data types.
    *
    * @param udt
    *        The data UDT.
    *
    * @return String
    *         The string representation of the information within the UDT.
    *
    */
   public static String UDTToString(UDTValue udt)
   {
      // Fields follow the type's declared order, producing {name: 'x', age: 3} with field names
      // left unquoted.
      Iterator<?> it = udt.getType().iterator();
      String name = null;
      DataType type = null;
      Object value = null;

      StringBuilder sb = new StringBuilder();
      sb.append("{");
      while (it.hasNext())
      {
         UserType.Field field = (UserType.Field) it.next();
         name = field.getName();
         type = field.getType();
         value = udt.getObject(name);

         if (1 != sb.length())
         {
            sb.append(", ");
         }

         sb.append(name);
         sb.append(": ");
         appendSubValue(sb, value, type);
      }

      sb.append("}");

      return sb.toString();
   }

   /**
    * Convert map to string.
    *
    * @param map
    * The map to convert
    *
    * @return
    * Return the map elements as a string.
    */
   public static String mapToString(Map<?, ?> map)
   {
      // Unlike the Row overload, this writes "{}" for an empty map, uses ", " between entries and
      // " : " between key and value, and quotes every String: {'a' : 1}.
      Iterator<?> it = map.keySet().iterator();
      Object key;
      Object value;
      StringBuilder sb = new StringBuilder();
      sb.append("{");
      while (it.hasNext())
      {
         key = it.next();
         value = map.get(key);
         if (1 != sb.length())
         {
            sb.append(", ");
         }

         appendSubValue(sb, key, null);

         sb.append(" : ");

         appendSubValue(sb, value, null);
      }

      sb.append("}");

      return sb.toString();
   }

   /**
    * Convert list to string.
    *
    * @param list
    * The list to convert.
    *
    * @return
    * Return the list elements as a string.
    */
   private static String listToString(List<?> list)
   {
      // Same layout rules as mapToString(Map): an empty list gives "[]", entries are separated by
      // ", ", and Strings are quoted, as in ['a', 'b'].
      StringBuilder sb = new StringBuilder();
      Iterator<?> it = list.iterator();
      sb.append("[");
      while (it.hasNext())
      {
         // A length of 1 means only the opening bracket has been written, so this is the first
         // element and needs no separator.
         if (1 != sb.length())
         {
            sb.append(", ");
         }

        appendSubValue(sb, it.next(), null);
      }

      sb.append("]");

      return sb.toString();
   }

   /**
    * Convert set to string.
    *
    * @param set
    * The set to convert.
    *
    * @return
    * Return the set elements as a string.
    */
   private static String setToString(Set<?> set)
   {
      // An empty set gives "{}"; otherwise entries are separated by ", " and Strings are quoted.
      StringBuilder sb = new StringBuilder();
      Iterator<?> it = set.iterator();
      sb.append("{");
      while (it.hasNext())
      {
         if (1 != sb.length())
         {
            sb.append(", ");
         }

         appendSubValue(sb, it.next(), null);
      }

      sb.append("}");

      return sb.toString();
   }

   /**
    * Return the contents of the set as a string.
    * This will be for SQL data types.
    *
    * @param row
    *        Represent a single Cassandra row returned from a query.
    * @param columnIndex
    *        The index of the column that contains the set.
    * @return String
    *         The string representation of the information within the set.
    */
   public static String setToString(Row row, int columnIndex)
   {
      List<DataType> list = null;
      Iterator<?> it = null;
      DataType cqlType;

      cqlType = row.getColumnDefinitions().getType(columnIndex);
      list = cqlType.getTypeArguments();

      CodecRegistry registry = new CodecRegistry();
      Class<?> cassJavaClass =
         registry.codecFor(list.get(0)).getJavaType().getRawType();
      Set<?> innerSet = row.getSet(columnIndex, cassJavaClass);
      it = innerSet.iterator();

      // Same layout as listToString(Row, int): an empty set yields just "}", and a non-empty one
      // looks like {a,b}.
      return listSetToString(it, '{', '}');
   }

   /**
    * Convert cassandra data type name to JDBC standard SQL const.
    *
    * @param cassandraType
    *        The Cassandra type that will be converted.
    * @return int
    *         Converted type.
    */
   public static int toSQLType(DataType.Name cassandraType)
   {
      // Any name missing from the mapping is reported as VARCHAR.
      int returnType = Types.VARCHAR;

      if (s_cqlToSql.containsKey(cassandraType))
      {
         returnType = s_cqlToSql.get(cassandraType);
      }

      return returnType;
   }

   /**
    * Updates the metadata with relevant information.
    *
    * @param metadata
    *        The metadata about a specific column.
    * @param connSettings
    *        Default values that are applied in certain circumstances on the metadata.
    * @param forceDisableNull
     *       forces the column as not nullable.
    * @throws ErrorException
    *         If an exception occurs.
    */
   public static void updateMetadata(
      ColumnMetadata metadata,
      CDBJDBCConnectionSettings connSettings,
      boolean forceDisableNull)
      throws ErrorException
   {
      try
      {
         TypeMetadata tmd = metadata.getTypeMetadata();
         short type = tmd.getType();

         // All number types are flagged as signed. DECIMAL gets precision and scale from the
         // settings, and NUMERIC gets precision only.
         if (TypeUtilities.isNumberType(type))
         {
            tmd.setSigned(true);

            if (Types.DECIMAL == type)
            {
               tmd.setPrecision(connSettings.m_decimalColumnPrecision);
               tmd.setScale(connSettings.m_decimalColumnScale);
            }
            else if (Types.NUMERIC == type)
            {
               tmd.setPrecision(connSettings.m_varintColumnPrecision);
            }
         }

         if (TypeUtilities.isBinaryType(type))
         {
            metadata.setColumnLength(connSettings.m_binaryColumnLength);
         }

         // Interval types take the string length as their interval precision but keep their column
         // length; only character types also get it as column length.
         if (TypeUtilities.isCharacterType(type) || TypeUtilities.isIntervalType(type))
         {
            int length = connSettings.m_stringColumnLength;
            tmd.setIntervalPrecision(length);
            if (TypeUtilities.isCharacterType(type))
            {
               metadata.setColumnLength(length);
            }
         }

         if (Types.TIME == type)
         {
            // Every TIME column gets the same fixed precision and scale.
            tmd.setPrecision(TIME_PRECISION);
            tmd.setScale(TIME_SCALE_PRECISION);
         }

         if (forceDisableNull)
         {
            // forceDisableNull is the only way to get NO_NULLS; otherwise the column is always
            // NULLABLE.
            metadata.setNullable(Nullable.NO_NULLS);
         }
         else
         {
            metadata.setNullable(Nullable.NULLABLE);
         }
      }
      catch (Exception e)
      {
         ErrorException ex = CDBJDBCDriver.s_DriverMessages.createGeneralException(
            CDBJDBCMessageKey.METADATA_INITIALIZATION_ERR.name(),
            e.getMessage());

         // Unlike the binding and conversion methods, this attaches the caught exception itself as
         // the cause.
         ex.initCause(e);
         throw ex;
      }
   }

   private static void appendSubValue(StringBuilder sb, Object value)
   {
      if (value instanceof ByteBuffer)
      {
         ByteBuffer buf = (ByteBuffer) value;
         byte bytes[] = new byte[buf.limit() - buf.position()];
         // Reading the bytes moves the buffer's position to its limit, so the same buffer renders
         // as "0x" if appended again.
         buf.get(bytes);
         sb.append(byteArrayToCassString(bytes));
      }
      else if (value instanceof InetAddress)
      {
         // Only the numeric address text is written, never a host name.
         sb.append(((InetAddress) value).getHostAddress());
      }
      else if (value instanceof java.util.Date)
      {
         // The shared formatter is not thread-safe.
         synchronized (DATE_FORMAT)
         {
            // DATE_FORMAT has no millisecond field and uses the JVM default zone, so a timestamp
            // prints as local yyyy-MM-dd HH:mm:ss with its milliseconds dropped.
            sb.append(DATE_FORMAT.format((java.util.Date) value));
         }
      }
      else
      {
         sb.append(value);
      }
   }

   private static void appendSubValue(StringBuilder sb, Object value, DataType type)
   {
      // A null TIME value falls through to the plain append below and prints as null.
      if ((null != type) && (DataType.Name.TIME == type.getName()) && (null != value))
      {
         // The TIME value is in nanoseconds since midnight. It is cut to milliseconds and rendered
         // through java.sql.Time, whose text is HH:mm:ss, so 49,530,250,000,000 ns prints as
         // 13:45:30 and the milliseconds are lost.
         long sourceNanoSecondData = (Long) value;
         LocalTime localTime = LocalTime.fromMillisOfDay(
            TimeUnit.MILLISECONDS.convert(sourceNanoSecondData, TimeUnit.NANOSECONDS));

         int hour = localTime.getHourOfDay();
         int minutes = localTime.getMinuteOfHour();
         int seconds = localTime.getSecondOfMinute();
         int nanos = (int) TimeUnit.NANOSECONDS.convert(
            localTime.getMillisOfSecond(),
            TimeUnit.MILLISECONDS);

         // Calendar and Time.toString both use the JVM default zone, so the wall-clock fields come
         // back as they went in; the date part is pinned to 1970-01-01.
         Calendar cal = Calendar.getInstance();
         cal.set(1970, Calendar.JANUARY, 1, hour, minutes, seconds);
         // nanos holds whole milliseconds times one million, so this division restores the
         // millisecond count, for example 250,000,000 becomes 250.
         cal.set(Calendar.MILLISECOND, nanos / 1000000);

         Time sqlTime = new Time(cal.getTimeInMillis());

         sb.append(sqlTime);
      }
      else if (value instanceof ByteBuffer)
      {
         ByteBuffer buf = (ByteBuffer) value;
         byte bytes[] = new byte[buf.limit() - buf.position()];
         // Same as the two-argument overload: the buffer is drained by this read.
         buf.get(bytes);
         sb.append(byteArrayToCassString(bytes));
      }
      else if (value instanceof InetAddress)
      {
         sb.append(((InetAddress) value).getHostAddress());
      }
      else if (value instanceof java.util.Date)
      {
         // The shared formatter is not thread-safe.
         synchronized (DATE_FORMAT)
         {
            // Same output rule as the two-argument overload: local time, no milliseconds.
            sb.append(DATE_FORMAT.format((java.util.Date) value));
         }
      }
      else if (value instanceof String)
      {
         // The value is wrapped in single quotes as it stands; quotes inside it are not doubled.
         sb.append("'");
         sb.append(value);
         sb.append("'");
      }
      else
      {
         sb.append(value);
      }
   }

   private static Map<DataType.Name, Integer> initializeTypeMapping()
   {
      Map<DataType.Name, Integer> cqlToSql = new HashMap<DataType.Name, Integer>(22);
      cqlToSql.put(DataType.Name.ASCII, Types.VARCHAR);
      cqlToSql.put(DataType.Name.BIGINT, Types.BIGINT);
      cqlToSql.put(DataType.Name.BLOB, Types.LONGVARBINARY);
      cqlToSql.put(DataType.Name.BOOLEAN, Types.BOOLEAN);
      cqlToSql.put(DataType.Name.COUNTER, Types.BIGINT);
      cqlToSql.put(DataType.Name.DECIMAL, Types.DECIMAL);
      cqlToSql.put(DataType.Name.DOUBLE, Types.DOUBLE);
      cqlToSql.put(DataType.Name.DATE, Types.DATE);
      cqlToSql.put(DataType.Name.FLOAT, Types.REAL);
      // INET, UUID, TIMEUUID and the collection, UDT, tuple and custom types all surface as
      // VARCHAR, so reading them goes through the string conversion paths.
      cqlToSql.put(DataType.Name.INET, Types.VARCHAR);
      cqlToSql.put(DataType.Name.INT, Types.INTEGER);
      cqlToSql.put(DataType.Name.SMALLINT, Types.SMALLINT);
      cqlToSql.put(DataType.Name.TINYINT, Types.TINYINT);
      cqlToSql.put(DataType.Name.TEXT, Types.VARCHAR);
      cqlToSql.put(DataType.Name.TIME, Types.TIME);
      cqlToSql.put(DataType.Name.TIMESTAMP, Types.TIMESTAMP);
      cqlToSql.put(DataType.Name.UUID, Types.VARCHAR);
      cqlToSql.put(DataType.Name.VARCHAR, Types.VARCHAR);
      cqlToSql.put(DataType.Name.VARINT, Types.NUMERIC);
      cqlToSql.put(DataType.Name.TIMEUUID, Types.VARCHAR);
      // Collection return types.
      cqlToSql.put(DataType.Name.LIST, Types.VARCHAR);
      cqlToSql.put(DataType.Name.SET, Types.VARCHAR);
      cqlToSql.put(DataType.Name.MAP, Types.VARCHAR);
      cqlToSql.put(DataType.Name.UDT, Types.VARCHAR);
      cqlToSql.put(DataType.Name.TUPLE, Types.VARCHAR);
      cqlToSql.put(DataType.Name.CUSTOM, Types.VARCHAR);

      return cqlToSql;
   }

   private static String listSetToString(Iterator<?> it, char begin, char end)
   {
      StringBuilder sb = new StringBuilder();
      while (it.hasNext())
      {
         if (0 == sb.length())
         {
            sb.append(begin);
         }
         else
         {
            sb.append(",");
         }
         appendSubValue(sb, it.next());
      }

      sb.append(end);

      return sb.toString();
   }

   private static Date sqlTimestampToDate(TimestampTz timestampTz)
   {
      // Setting the millis on the zone calendar leaves the instant unchanged, so the returned Date
      // carries exactly the adjusted timestamp's milliseconds.
      Calendar cal = timestampTz.getTimezoneCalendar();
      cal.setTimeInMillis(timestampTz.getAdjustedTimestamp().getTime());
      return cal.getTime();
   }

   private static InetAddress stringToInet(String val) throws UnknownHostException {
      // getByName accepts literal IPv4 and IPv6 addresses as well as host names, which it resolves
      // through a name lookup; when resolution fails it throws UnknownHostException.
      return InetAddress.getByName(val);
   }

   private static TupleValue stringToTuple(
      String strValue,
      TupleType tupleType)
      throws Exception
   {
      strValue = strValue.trim();
      // The literal null in any letter case yields a null tuple.
      if (strValue.equalsIgnoreCase("null"))
      {
         return null;
      }
      else if (strValue.startsWith("(") && strValue.endsWith(")"))
      {
         strValue = strValue.substring(1, strValue.length() - 1);
         // This splits on commas outside single quotes, since the lookahead requires an even
         // number of quotes after the comma: (1, 'a,b', 3) gives 1, 'a,b' and 3.
         String[] tupleFields =
            strValue.trim().split(",(?=(?:[^']*'[^']*')*[^']*$)");
         TupleValue tuple = tupleType.newValue();
         int index = 0;

         for (DataType subType : tupleType.getComponentTypes())
         {
            DataType.Name cqlCode = subType.getName();

            // If there are fewer fields than components, the rest stay unset; extra fields are
            // ignored.
            if (index >= tupleFields.length)
            {
               break;
            }

            // Parse and bind all strings in tuple to their object counterparts.
            tupleFields[index] = tupleFields[index].trim();
            try
            {
               // Each field is parsed as a CQL literal, so text components need their own quotes.
               bindStringToCassValue(tuple, index, cqlCode, tupleFields[index]);
               index++;
            }
            catch (Exception e)
            {
               // Only the failing position and message are kept; the original exception is not
               // chained.
               throw new Exception("Failed to bind value at index " + index + " in tuple "
                  + tupleType.toString() + ". Cause: " + e.getMessage());
            }

         }

         return tuple;
      }
      else
      {
         throw new Exception("Tuple must be surrounded in ( )");
      }
   }

   private static UDTValue stringToUDT(
      String strValue,
      UserType udtType)
      throws Exception
   {
      strValue = strValue.trim();

      if (strValue.equalsIgnoreCase("null"))
      {
         return null;
      }
      else if (strValue.startsWith("{") && strValue.endsWith("}"))
      {
         Map<String, String> definedFields = new HashMap<String, String>();

         // Separate out each field.
         strValue = strValue.substring(1, strValue.length() - 1);
         String[] udtFields =
            strValue.trim().split(",(?=(?:[^']*'[^']*')*[^']*$)");

         for (String field : udtFields)
         {
            // This splits on the first colon only, so values that contain colons, such as
            // '10:15:30', stay whole.
            String[] nameAndValue = field.trim().split(":", 2);

            if (2 != nameAndValue.length)
            {
               throw new Exception("UDT must contain both field name and value");
            }
            else
            {
               // A repeated field name keeps its last value.
               definedFields.put(nameAndValue[0].trim(), nameAndValue[1].trim());
            }
         }

         UDTValue udt = udtType.newValue();
         String fieldName;
         String fieldValue;
         int index;

         // Parse and bind all strings in UDT to their object counterparts.
         Collection<String> udtFieldNames = udtType.getFieldNames();
         // Binding follows HashMap order, which is harmless because each field is bound at its
         // declared position.
         for (Map.Entry<String, String> entry : definedFields.entrySet())
         {
            fieldName = entry.getKey();
            if (udtType.contains(fieldName))
            {
               fieldValue = entry.getValue();
               DataType.Name fieldTypeName = udtType.getFieldType(fieldName).getName();
               index = 0;
               // The declared position is found by matching names case-insensitively.
               for (String name : udtFieldNames)
               {
                  if (fieldName.equalsIgnoreCase(name))
                  {
                     break;
                  }
                  index++;
               }
               try
               {
                  bindStringToCassValue(udt, index, fieldTypeName, fieldValue);
               }
               catch (Exception e)
               {
                  throw new Exception("Failed to bind \"" + fieldName +
                     "\"" + " in " + "user defined type " + udtType.toString()
                  + ". Cause: " + e.getMessage());
               }
            }
            else
            {
               // Names unknown to the UDT are rejected; declared fields left out of the input stay
               // unset.
               throw new Exception("\"" + fieldName +
                  "\"" + " is not present in user " + "defined type " + udtType.toString());
            }
         }

         return udt;
      }
      else
      {
         throw new Exception("UDT must be surrounded with { }");
      }
   }
}
