/*
 * XORs bytes with a repeating key. Each overload fills in defaults (full input length, key offset
 * 0, a new output array, input and output offsets 0) and passes them down to the seven-argument
 * loop. That loop starts the key index at offset modulo key length and wraps it back to zero.
 */
package com.lorrirel.utils;

/**
 * Mostly cryptography-related methods.
 */
public class CryptoUtils {
    /**
     * XORs specified input bytes and the key, starting from key offset 0.
     *
     * @param input the input bytes
     * @param key   the key to XOR with
     * @return output bytes with the XORed bytes
     */
    public static byte[] xorWithKey(final byte[] input, final byte[] key) {
        return xorWithKey(input, input.length, key);
    }

    public static byte[] xorWithKey(final byte[] input, final int length, final byte[] key) {
        return xorWithKey(input, length, key, 0L);
    }

    public static byte[] xorWithKey(final byte[] input, final byte[] key, final long offset) {
        return xorWithKey(input, input.length, key, offset);
    }

    public static byte[] xorWithKey(final byte[] input, final int length, final byte[] key, final long offset) {
        byte[] result;
        xorWithKey(input, result = new byte[length], length, key, offset);
        return result;
    }

    public static void xorWithKey(final byte[] input, final byte[] output, final int length, final byte[] key, final long offset) {
        xorWithKey(input, output, 0, 0, length, key, offset);
    }

    public static void xorWithKey(final byte[] input, final byte[] output, final int inputOffset, final int outputOffset, final int length, final byte[] key, final long offset) {
        // The offset counts stream bytes, so a long stream can be processed in pieces. For
        // example, with a 4-byte key and offset 6, the first input byte uses key[2], the next
        // key[3], then key[0].
        int keyIndex = (int) (offset % key.length);
        for (int i = 0; i < length; i++) {
            output[outputOffset + i] = xorWithKey(input[inputOffset + i], key[keyIndex]);
            keyIndex = (keyIndex + 1) % key.length;
        }
    }

    public static byte xorWithKey(final byte b, final byte[] key, final long offset) {
        return xorWithKey(b, key[(int) (offset % key.length)]);
    }

    public static byte xorWithKey(final byte b, final byte key) {
        // Masking both values to 0..255 stops sign extension, and the cast keeps the low eight
        // bits.
        return (byte) ((b & 0xff) ^ (key & 0xff));
    }
}
