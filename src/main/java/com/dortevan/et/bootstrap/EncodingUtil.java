/*
 * Provides Base64 conversion through DatatypeConverter and Windows DPAPI protection through JNA's
 * Crypt32Util, with the caller's key passed as the extra entropy that must match on decryption.
 * encryptWithDpapi returns the protected blob as Base64 and decryptWithDpapi reverses it; both
 * return an empty string for empty input, and both log and return null on any failure.
 */
package com.dortevan.et.bootstrap;

import com.sun.jna.platform.win32.Crypt32Util;
import com.dortevan.et.bootstrap.logging.BootstrapLogger;

import javax.crypto.spec.IvParameterSpec;
import javax.xml.bind.DatatypeConverter;

public class EncodingUtil
{

    //16bytes
    private static final byte[] ivBytes = new byte[]
    {
        'u', 'D', '3', 'f', 0x00, 0x00, 'u', 0x00, 0x00, 0x00, 0x00, 'p', 0x00, '\'', 0x00, 0x00
    };

    private static final IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

    public static String encryptWithDpapi(String data, byte[] key)
    {
        try
        {
            if (data.isEmpty())
            {
                return "";
            }

            // Flags are 0 with no description or prompt, so the blob is tied to the current
            // Windows user; getBytes uses the platform charset, as does the String built in
            // decryptWithDpapi.
            return DatatypeConverter.printBase64Binary(Crypt32Util.cryptProtectData(data.getBytes(), key, 0, null, null));
        }
        catch (Exception e)
        {
            BootstrapLogger.logException(e);
        }
        return null;
    }

    public static String decryptWithDpapi(String encrypted, byte[] key)
    {
        try
        {
            if (encrypted.isEmpty())
            {
                return "";
            }

            byte[] val = Crypt32Util.cryptUnprotectData(DatatypeConverter.parseBase64Binary(encrypted), key, 0, null);
            return new String(val);
        }
        catch (Exception e)
        {
            BootstrapLogger.logException(e);
        }
        return null;
    }

    public static String base64EncodeString(String str)
    {
        return DatatypeConverter.printBase64Binary(str.getBytes());
    }

    public static String base64DecodeString(String base64Str)
    {
        return new String(DatatypeConverter.parseBase64Binary(base64Str));
    }

    public static String base64EncodeBytes(byte[] data)
    {
        return DatatypeConverter.printBase64Binary(data);
    }

    public static byte[] base64DecodeBytes(String str)
    {
        return DatatypeConverter.parseBase64Binary(str);
    }

    /**
     * Convert an long array into a string of bytes. The string will encode as a _big endian_ number.
     */
    public static String encodeLongArray(long[] data)
    {
        int dataLength = data.length;
        if (dataLength == 0)
        {
            return "";
        }

        StringBuilder sb = new StringBuilder(dataLength * 4);
        // Elements go last to first and each base-255 digit is inserted at the front, so the first
        // element's digits lead: {1, 2} gives chars 1 then 2, and {256} gives 1, 1 since 256 is
        // 1*255 + 1. Values of zero or less add no characters.
        for (int i = dataLength - 1; i >= 0; i--)
        {
            long value = data[i];
            while (value > 0)
            {
                char ch = (char)(value % 255);
                sb.insert(0, ch);
                value = value / 255;
            }
        }
        return sb.toString();
    }
}
