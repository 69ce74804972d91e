// Stand-in for the absent host SDK: one typed cell, the SQL type (java.sql.Types) and its value.
package com.brameto.cassandra.dsi.dataengine.utilities;

import com.brameto.cassandra.dsi.exceptions.IncorrectTypeException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Holds one SQL type code and one value, starting as Types.NULL with no value; each typed getter
 * returns the value only when the stored code is one it accepts, else throws
 * IncorrectTypeException. setData checks the Java class against the type and stores integer types
 * as Long, REAL as Float, FLOAT and DOUBLE as Double, and dates and times as java.sql.Date, TimeTz
 * or a TimestampTz with a UTC calendar. Narrow integer getters convert the stored Long, so a
 * SMALLINT of 7 reads back as the Integer 7; getBigIntAsLong throws NullPointerException on a null
 * BIGINT, where getBigInt gives null.
 */
public class DataWrapper
{
    private int m_type = Types.NULL;
    private Object m_value;

    public int getType()
    {
        return m_type;
    }

    public boolean isNull()
    {
        return null == m_value;
    }

    public Object getObject()
    {
        return m_value;
    }

    public void copyData(DataWrapper other)
    {
        m_type = other.m_type;
        m_value = other.m_value;
    }

    public void setNull(int type)
    {
        set(type, null);
    }

    /** Sets a value of the given type from a Java object of a type that can hold it. */
    public void setData(int type, Object value) throws IncorrectTypeException
    {
        if (null == value) {
            setNull(type);
            return;
        }
        switch (type) {
            case Types.BIT:
            case Types.BOOLEAN:
                set(type, expect(value, Boolean.class));
                break;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                set(type, ((Number) expect(value, Byte.class, Short.class, Integer.class, Long.class)).longValue());
                break;
            case Types.REAL:
                set(type, ((Number) expect(value, Float.class)).floatValue());
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                set(type, ((Number) expect(value, Float.class, Double.class)).doubleValue());
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
                set(type, expect(value, BigDecimal.class));
                break;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                set(type, expect(value, String.class));
                break;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                set(type, expect(value, byte[].class));
                break;
            case Types.DATE:
                set(type, new Date(((java.util.Date) expect(value, java.util.Date.class)).getTime()));
                break;
            case Types.TIME:
                set(type, new TimeTz(((java.util.Date) expect(value, java.util.Date.class)).getTime()));
                break;
            case Types.TIMESTAMP:
                setTimestamp(new Timestamp(((java.util.Date) expect(value, java.util.Date.class)).getTime()));
                break;
            default:
                throw new IncorrectTypeException("Unsupported SQL type " + type);
        }
    }

    private static Object expect(Object value, Class<?>... types) throws IncorrectTypeException
    {
        for (Class<?> type : types) {
            if (type.isInstance(value)) {
                return value;
            }
        }
        throw new IncorrectTypeException("Value of " + value.getClass().getName() + " does not fit the type");
    }

    private void set(int type, Object value)
    {
        m_type = type;
        m_value = value;
    }

    private Object get(int... types) throws IncorrectTypeException
    {
        for (int type : types) {
            if (type == m_type) {
                return m_value;
            }
        }
        throw new IncorrectTypeException("The value has SQL type " + m_type);
    }

    public void setVarChar(String value)
    {
        set(Types.VARCHAR, value);
    }

    public void setChar(String value)
    {
        set(Types.CHAR, value);
    }

    public void setLongVarChar(String value)
    {
        set(Types.LONGVARCHAR, value);
    }

    public void setBoolean(boolean value)
    {
        set(Types.BOOLEAN, value);
    }

    public void setTinyInt(long value)
    {
        set(Types.TINYINT, value);
    }

    public void setSmallInt(long value)
    {
        set(Types.SMALLINT, value);
    }

    public void setInteger(long value)
    {
        set(Types.INTEGER, value);
    }

    public void setBigInt(long value)
    {
        set(Types.BIGINT, value);
    }

    public void setReal(float value)
    {
        set(Types.REAL, value);
    }

    public void setDouble(double value)
    {
        set(Types.DOUBLE, value);
    }

    public void setDecimal(BigDecimal value)
    {
        set(Types.DECIMAL, value);
    }

    public void setNumeric(BigDecimal value)
    {
        set(Types.NUMERIC, value);
    }

    public void setLongVarBinary(byte[] value)
    {
        set(Types.LONGVARBINARY, value);
    }

    /** A date from its year, zero-based month and day, at local midnight as java.sql.Date has it. */
    public void setDate(int year, int month, int day)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        set(Types.DATE, new Date(calendar.getTimeInMillis()));
    }

    /** A local time of day on 1970-01-01, as java.sql.Time has it. */
    public void setTime(int hour, int minute, int second, int nanos)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(1970, Calendar.JANUARY, 1, hour, minute, second);
        set(Types.TIME, new TimeTz(calendar.getTimeInMillis() + nanos / 1000000));
    }

    public void setTimestamp(java.util.Date value)
    {
        set(Types.TIMESTAMP, null == value ? null
            : new TimestampTz(value.getTime(), Calendar.getInstance(TimeZone.getTimeZone("UTC"))));
    }

    public String getVarChar() throws IncorrectTypeException
    {
        return (String) get(Types.VARCHAR);
    }

    public String getChar() throws IncorrectTypeException
    {
        return (String) get(Types.CHAR);
    }

    public String getLongVarChar() throws IncorrectTypeException
    {
        return (String) get(Types.LONGVARCHAR);
    }

    public Boolean getBoolean() throws IncorrectTypeException
    {
        return (Boolean) get(Types.BOOLEAN, Types.BIT);
    }

    public Short getTinyInt() throws IncorrectTypeException
    {
        Long value = (Long) get(Types.TINYINT);
        return null == value ? null : value.shortValue();
    }

    public Integer getSmallInt() throws IncorrectTypeException
    {
        Long value = (Long) get(Types.SMALLINT);
        return null == value ? null : value.intValue();
    }

    public Long getInteger() throws IncorrectTypeException
    {
        return (Long) get(Types.INTEGER);
    }

    public BigInteger getBigInt() throws IncorrectTypeException
    {
        Long value = (Long) get(Types.BIGINT);
        return null == value ? null : BigInteger.valueOf(value);
    }

    public long getBigIntAsLong() throws IncorrectTypeException
    {
        return (Long) get(Types.BIGINT);
    }

    public Float getReal() throws IncorrectTypeException
    {
        return (Float) get(Types.REAL);
    }

    public Double getDouble() throws IncorrectTypeException
    {
        return (Double) get(Types.DOUBLE, Types.FLOAT);
    }

    public BigDecimal getDecimal() throws IncorrectTypeException
    {
        return (BigDecimal) get(Types.DECIMAL);
    }

    public BigDecimal getNumeric() throws IncorrectTypeException
    {
        return (BigDecimal) get(Types.NUMERIC);
    }

    public byte[] getBinary() throws IncorrectTypeException
    {
        return (byte[]) get(Types.BINARY, Types.VARBINARY);
    }

    public byte[] getLongVarBinary() throws IncorrectTypeException
    {
        return (byte[]) get(Types.LONGVARBINARY);
    }

    public Date getDate() throws IncorrectTypeException
    {
        return (Date) get(Types.DATE);
    }

    public TimeTz getTimeTz() throws IncorrectTypeException
    {
        return (TimeTz) get(Types.TIME);
    }

    public TimestampTz getTimestampTz() throws IncorrectTypeException
    {
        return (TimestampTz) get(Types.TIMESTAMP);
    }

    public Timestamp getTimestamp() throws IncorrectTypeException
    {
        return getTimestampTz();
    }

    @Override
    public String toString()
    {
        return String.valueOf(m_value);
    }
}
