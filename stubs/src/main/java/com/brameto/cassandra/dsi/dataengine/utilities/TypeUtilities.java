// Stand-in for the absent host SDK: facts about SQL type codes (java.sql.Types).
package com.brameto.cassandra.dsi.dataengine.utilities;

import java.sql.Types;

public final class TypeUtilities
{
    private TypeUtilities()
    {
    }

    public static boolean isIntegerType(int type)
    {
        return Types.TINYINT == type || Types.SMALLINT == type || Types.INTEGER == type || Types.BIGINT == type;
    }

    public static boolean isExactNumericType(int type)
    {
        return Types.DECIMAL == type || Types.NUMERIC == type;
    }

    public static boolean isApproximateNumericType(int type)
    {
        return Types.REAL == type || Types.FLOAT == type || Types.DOUBLE == type;
    }

    public static boolean isNumberType(int type)
    {
        return isIntegerType(type) || isExactNumericType(type) || isApproximateNumericType(type);
    }

    public static boolean isCharacterType(int type)
    {
        return Types.CHAR == type || Types.VARCHAR == type || Types.LONGVARCHAR == type
            || Types.NCHAR == type || Types.NVARCHAR == type || Types.LONGNVARCHAR == type;
    }

    public static boolean isBinaryType(int type)
    {
        return Types.BINARY == type || Types.VARBINARY == type || Types.LONGVARBINARY == type;
    }

    public static boolean isCharacterOrBinaryType(int type)
    {
        return isCharacterType(type) || isBinaryType(type);
    }

    /** JDBC has no interval types. */
    public static boolean isIntervalType(int type)
    {
        return false;
    }

    /** The datetime subcode of a date or time type (1 date, 2 time, 3 timestamp), else 0. */
    public static short getIntervalCodeFromConciseType(int type)
    {
        switch (type) {
            case Types.DATE:
                return 1;
            case Types.TIME:
                return 2;
            case Types.TIMESTAMP:
                return 3;
            default:
                return 0;
        }
    }

    /** The verbose type of a concise one: 9 for every date and time type, else the type itself. */
    public static short getVerboseTypeFromConciseType(int type)
    {
        return (short) (0 == getIntervalCodeFromConciseType(type) ? type : 9);
    }

    /** The fixed size in bytes of a value of the type; 0 for types of variable length. */
    public static int getSizeInBytes(int type)
    {
        switch (type) {
            case Types.BIT:
            case Types.BOOLEAN:
            case Types.TINYINT:
                return 1;
            case Types.SMALLINT:
                return 2;
            case Types.INTEGER:
            case Types.REAL:
                return 4;
            case Types.BIGINT:
            case Types.DOUBLE:
            case Types.FLOAT:
                return 8;
            case Types.DATE:
            case Types.TIME:
                return 6;
            case Types.TIMESTAMP:
                return 16;
            default:
                return 0;
        }
    }

    /** The JDBC COLUMN_SIZE of a column: digits for numbers, characters for dates and text. */
    public static int getColumnSize(TypeMetadata type, long columnLength)
    {
        switch (type.getType()) {
            case Types.BIT:
            case Types.BOOLEAN:
                return 1;
            case Types.TINYINT:
                return 3;
            case Types.SMALLINT:
                return 5;
            case Types.INTEGER:
                return 10;
            case Types.BIGINT:
                return 19;
            case Types.REAL:
                return 7;
            case Types.FLOAT:
            case Types.DOUBLE:
                return 15;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return type.getPrecision();
            case Types.DATE:
                return 10;
            case Types.TIME:
                return 8 + (0 < type.getPrecision() ? type.getPrecision() + 1 : 0);
            case Types.TIMESTAMP:
                return 19 + (0 < type.getPrecision() ? type.getPrecision() + 1 : 0);
            default:
                return (int) columnLength;
        }
    }
}
