/*
 * Hashes strings, byte arrays and files with Guava's MD5, SHA-1 and SHA-256 and returns lowercase
 * hex digests. It also converts between byte arrays, hex strings and Base64. String hashes encode
 * the text as UTF-8 unless a Charset is given, so the same text hashed with different encodings
 * gives different digests.
 */
package com.lorrirel.utils;

import android.util.Base64;

import com.google.common.base.Charsets;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteProcessor;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

public class HashUtils {

    // hash an anaray of bytes
    public static String hashMD5(byte[] data) {
        // HashCode.toString gives two lowercase hex characters per byte, so an MD5 digest is 32
        // characters long.
        return Hashing.md5()
                .newHasher()
                .putBytes(data)
                .hash().toString();
    }
    
    // hashes a string which is encoded in UTF-8
    public static String hashMD5(String string) {
        return Hashing.md5()
                .newHasher()
                .putString(string, Charsets.UTF_8)
                .hash().toString();
    }
    
    public static String hashSHA1(String string) {
        return Hashing.sha1()
                .newHasher()
                .putString(string, Charsets.UTF_8)
                .hash().toString();
    }
         
    public static String hashSHA256(String data) {
        return Hashing.sha256()
                .newHasher()
                .putString (data, Charsets.UTF_8)
                .hash().toString();
    }
    
    public static String hashMD5WithEncoding(String string, Charset encoding) {
        return Hashing.md5()
                .newHasher()
                .putString(string, encoding)
                .hash().toString();
    }
    
    public static String hashSHA1WithEncoding(String string, Charset encoding) {
        return Hashing.sha1()
                .newHasher()
                .putString(string, encoding)
                .hash().toString();
    }
    
    public static String hashSHA256WithEncodung(String data,Charset encoding ) {
        return Hashing.sha256()
                .newHasher()
                .putString (data, encoding)
                .hash().toString();
    }

    // convert a hexadecimal string to a byte array
    public static byte[] hexStringToByteArray(String hexData) {
        int len = hexData == null ? 0 : hexData.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each pair of characters becomes one byte, high digit first: "0aF3" gives {0x0A,
            // (byte) 0xF3}, and a null input gives an empty array.
            data[i / 2] = (byte) ((Character.digit(hexData.charAt(i), 16) << 4)
                    + Character.digit(hexData.charAt(i + 1), 16));
        }
        return data;
    }

    public static String hexStringToString(String string, Charset encoding) {
        return new String(hexStringToByteArray(string), encoding);
    }

    // create a 2 chars hexadecimal string representation of the given byte
    private static String byteToHexString(byte b) {
        int cLow = b & 0xF;
        // The shift keeps the sign, so the mask is needed: for (byte) 0xF3 the shift gives -1, the
        // mask turns that into 15, and the result is "f3".
        int cHigh = (b >> 4) & 0xF;
        return "" + Character.forDigit(cHigh, 16) + Character.forDigit(cLow, 16);
    }

    public static String stringToHexString(String string, Charset encoding) {
        // The string is encoded with the given charset before conversion, so "A" in UTF-8 gives
        // "41".
        return byteArrayToHexString(string.getBytes(encoding));
    }


    // create a (filename) safe string representation of the given byte array
    public static String byteArrayToHexString(byte[] data) {
        // A capacity of two characters per byte matches the output length exactly.
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(byteToHexString(b));
        }
        return sb.toString();
    }
    
    public static String byteArrayToBase64String(byte[] data)
    {
        // NO_WRAP leaves out line breaks, so the result stays on one line.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
    
    public static String hashMD5(File dataFile) throws IOException {
        // The file is read in chunks and every chunk is fed to the same hasher. Returning true
        // keeps the reading going, and getResult produces the digest after the last chunk.
        return Files.readBytes(dataFile, new ByteProcessor<String>() {
            final Hasher hasher = Hashing.md5().newHasher();
            @Override  public boolean processBytes(byte[] buf, int off, int len) throws IOException {
                hasher.putBytes(buf, off, len);
                return true;
            }

            @Override public String getResult() {
                return hasher.hash().toString();
            }
        });
    }
}
