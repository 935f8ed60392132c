/*
 * Produces random bytes from one shared SecureRandom and turns them into hex or Base64 strings of
 * an exact length.
 */
package com.lorrirel.utils;

import java.security.SecureRandom;

public class RandomUtils {
    private static final SecureRandom random = new SecureRandom();
    
    public static byte[] randomBytes(int count)
    {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        
        return bytes;
    }
    
    public static String randomHexString(int count) {
        // Each byte gives two hex characters, so count 5 takes 3 bytes, gives 6 characters, and is
        // trimmed to 5.
        return HashUtils.byteArrayToHexString(randomBytes((count + 1) / 2)).substring(0, count);
    }
    
    public static String randomBase64String(int count)
    {        
        return HashUtils.byteArrayToBase64String(randomBytes((int) Math.ceil(((double) count) * 3d / 4d))).substring(0, count);
    }
}
