// Stand-in for the absent host SDK: turns hexadecimal digits into bytes.
package com.brameto.cassandra.support.conv;

public final class HexToBinaryConverter
{
    private HexToBinaryConverter()
    {
    }

    /**
     * The bytes of an even number of hex digits, at most maxLength of them; the result state says
     * whether a digit was invalid or the value was cut short.
     */
    public static byte[] toBinary(String hex, long maxLength, ConversionResult result)
    {
        int length = (int) Math.min(hex.length() / 2, maxLength);
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                result.setState(ConversionResult.TypeConversionState.INVALID_CHARACTER);
                return null;
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        if (length < hex.length() / 2) {
            result.setState(ConversionResult.TypeConversionState.STRING_RIGHT_TRUNCATION);
        }
        return bytes;
    }
}
