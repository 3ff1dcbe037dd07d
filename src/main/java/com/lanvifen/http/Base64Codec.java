/*
 * Decodes standard Base64 text (letters, digits, '+', '/' and '=' padding) into bytes, and returns
 * null instead of throwing for any malformed input. A static block fills a 128-entry lookup table
 * that maps each ASCII character to its six-bit value, or to -1. decode strips spaces, tabs and
 * line breaks in place and requires a multiple of four characters. It decodes every full quartet
 * but the last in a loop, then handles the last quartet on its own so that it can carry one or two
 * padding characters.
 */
package com.lanvifen.http;

/**
 * Base64 decoder without external dependency
 */
public final class Base64Codec {

    private static char PAD_CHAR = '=';
    /**
     * Indexed by character code, with -1 marking characters outside the alphabet; callers must
     * check that the code is below 128 before indexing.
     */
    private static byte[] DECODE_TABLE = new byte[128];
    /**
     * Reverse of DECODE_TABLE, mapping a six-bit value back to its character.
     */
    private static char[] ENCODE_TABLE = new char[64];

    static {
        for (int i = 0; i < 128; i++) {
            DECODE_TABLE[i] = -1;
        }
        for (int c = 'Z'; c >= 'A'; c--) {
            DECODE_TABLE[c] = (byte) (c - 'A');
        }
        for (int c = 'z'; c >= 'a'; c--) {
            DECODE_TABLE[c] = (byte) (c - 'a' + 26);
        }
        for (int c = '9'; c >= '0'; c--) {
            DECODE_TABLE[c] = (byte) (c - '0' + 52);
        }
        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;

        for (int c = 0; c <= 25; c++) {
            ENCODE_TABLE[c] = (char) ('A' + c);
        }
        for (int c = 26, d = 0; c <= 51; c++, d++) {
            ENCODE_TABLE[c] = (char) ('a' + d);
        }
        for (int c = 52, d = 0; c <= 61; c++, d++) {
            ENCODE_TABLE[c] = (char) ('0' + d);
        }
        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';
    }

    private static boolean isPaddingChar(char c) {
        return c == PAD_CHAR;
    }

    private static boolean isBase64Char(char c) {
        // The bound check comes first so DECODE_TABLE is never indexed past 127; '=' maps to -1
        // and is therefore rejected here.
        return c < 128 && DECODE_TABLE[c] != -1;
    }

    public static byte[] decode(String value) {
        if (value == null) return null;

        char[] base64Data = value.toCharArray();
        // Works on the private copy from toCharArray; afterwards len, not the array length, is the
        // number of usable characters.
        int len = stripWhitespace(base64Data);
        // Unpadded input such as the three characters "TWE" is rejected rather than padded.
        if (len % 4 != 0) {
            return null;
        }

        int numSixtets = len / 4;
        // Empty or whitespace-only input decodes to an empty array, not null.
        if (numSixtets == 0) {
            return new byte[0];
        }
        // Sized for the unpadded case; the padding branches copy into a shorter array.
        byte[] decodedBytes = new byte[numSixtets * 3];

        int i = 0;
        int essentials = 0;
        int encodedIndex = 0;
        // Covers every quartet except the last, and padding is only accepted in the last, so an
        // '=' earlier fails isBase64Char.
        for (i = 0, encodedIndex = 0; i < numSixtets - 1; i++) {
            char c1 = base64Data[encodedIndex++];
            char c2 = base64Data[encodedIndex++];
            char c3 = base64Data[encodedIndex++];
            char c4 = base64Data[encodedIndex++];
            if (!isBase64Char(c1) || !isBase64Char(c2) || !isBase64Char(c3) || !isBase64Char(c4)) {
                return null;
            }
            byte b1 = DECODE_TABLE[c1];
            byte b2 = DECODE_TABLE[c2];
            byte b3 = DECODE_TABLE[c3];
            byte b4 = DECODE_TABLE[c4];
            // Four six-bit values pack into three bytes: b1's six bits plus b2's top two, then
            // b2's low four plus b3's top four, then b3's low two plus all of b4.
            decodedBytes[essentials++] = (byte) ((b1 << 2) | (b2 >> 4));
            decodedBytes[essentials++] = (byte) ((b2 & 0x0F) << 4 | ((b3 >> 2) & 0x0F));
            decodedBytes[essentials++] = (byte) ((b3 << 6) | b4);
        }

        char d1 = base64Data[encodedIndex++];
        char d2 = base64Data[encodedIndex++];
        if (!isBase64Char(d1) || !isBase64Char(d2)) {
            return null;
        }
        byte e1 = DECODE_TABLE[d1];
        byte e2 = DECODE_TABLE[d2];

        char d3 = base64Data[encodedIndex++];
        char d4 = base64Data[encodedIndex++];
        if (!isBase64Char(d3) || !isBase64Char(d4)) {
            if (isPaddingChar(d3) && isPaddingChar(d4)) {
                // With "==" only one byte is encoded, so e2's low four bits must be zero;
                // otherwise the input is rejected.
                if ((e2 & 0x0F) != 0) {
                    return null;
                }
                // At this point essentials equals i * 3, the count of bytes from the full
                // quartets.
                byte[] lastBytes = new byte[i * 3 + 1];
                System.arraycopy(decodedBytes, 0, lastBytes, 0, i * 3);
                lastBytes[essentials] = (byte) ((e1 << 2) | (e2 >> 4));
                return lastBytes;
            } else if (!isPaddingChar(d3) && isPaddingChar(d4)) {
                byte f3 = DECODE_TABLE[d3];
                if ((f3 & 0x03) != 0) {
                    return null;
                }
                byte[] lastBytes = new byte[i * 3 + 2];
                System.arraycopy(decodedBytes, 0, lastBytes, 0, i * 3);
                lastBytes[essentials] = (byte) ((e1 << 2) | (e2 >> 4));
                lastBytes[essentials + 1] = (byte) (((e2 & 0x0F) << 4) | ((f3 >> 2) & 0x0F));
                return lastBytes;
            }
            // Reached for '=' followed by a non-padding character, or for any character outside
            // the alphabet.
            return null;
        }
        byte f3 = DECODE_TABLE[d3];
        byte f4 = DECODE_TABLE[d4];

        decodedBytes[essentials++] = (byte) ((e1 << 2) | (e2 >> 4));
        decodedBytes[essentials++] = (byte) ((e2 & 0x0F) << 4 | ((f3 >> 2) & 0x0F));
        decodedBytes[essentials++] = (byte) (f4 | (f3 << 6));

        return decodedBytes;
    }

    private static int stripWhitespace(char[] chars) {
        // Compacts the array in place and returns the new length; slots past that length keep
        // stale characters.
        if (chars == null) return 0;
        int count = chars.length;
        int index = 0;
        for (int i = 0; i < count; i++) {
            if (!isWhitespace(chars[i])) {
                chars[index++] = chars[i];
            }
        }
        return index;
    }

    private static boolean isWhitespace(char c) {
        return (c == ' ' || c == '\r' || c == '\n' || c == '\t');
    }
}
