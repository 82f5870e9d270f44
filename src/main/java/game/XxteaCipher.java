package game;

import java.io.UnsupportedEncodingException;

/**
 * This class processes Strings using the Corrected Block TEA (XXTEA) algorithm.
 *
 */
public final class XxteaCipher   {


    private static final int DELTA = 0x9e3779b9;

    private static int mix(int sum, int y, int z, int p, int e, int[] k) {
        return (((((z>>>5) ^ (y<<2)) + ((y>>>3) ^ (z<<4)))) ^ ((sum ^ y) + (k[p & 3 ^ e] ^ z)));
    }

    /**
     * Decrypt data using XXTEA and a String key value.
     *
     * @param data The encrypted data
     * @param key The secret key
     * @return The decrypted data, or null if error
     */
    public static final byte[] decryptWithKey(byte[] data, String key) {
        try {
            byte[] keyBytes = key.getBytes("UTF-8");
            return decrypt(data, keyBytes);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Decrypt a byte array with a key byte array
     *
     * @param data The encrypted data
     * @param keyBytes The secret key
     * @return The decrypted data
     */
    public static final byte[] decrypt(byte[] data, byte[] keyBytes) {
        if (data.length == 0) {
            return data;
        }
        return wordsToBytes(decryptWords(bytesToWords(data, false), bytesToWords(padKey(keyBytes), false)), true);
    }

    private static int[] decryptWords(int[] v, int[] k) {
        final int n = v.length - 1;

        if (n < 1) {
            return v;
        }

        int z = v[n];
        int y = v[0];
        int sum;
        int e;

        int rounds = (6 + (52/(n+1)));
        sum = rounds*DELTA;

        while (sum != 0) {
            e = (sum >>> 2) & 3;
            int p;
            for (p = n; p > 0; p--) {
                z = v[p - 1];
                y = v[p] -= mix(sum, y, z, p, e, k);
            }
            z = v[n];
            y = v[0] -= mix(sum, y, z, p, e, k);
            sum -= DELTA;
        }

        return v;
    }

    /**
     * Decrypt data using XXTEA and a String key value, returning the result as a String.
     *
     * @param data The encrypted data
     * @param key The secret key
     * @return The decrypted String, or null if error
     */
    public static final String decryptToString(byte[] data, String key) {
        try {
            final byte[] decrypted = decryptWithKey(data, key);
            if (decrypted == null) {
                return null;
            }
            return new String(decrypted, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    private static byte[] padKey(byte[] keyBytes) {
        final int desiredLength = (1 << 4);
        final byte[] paddedKey;

        if (keyBytes.length == desiredLength) {
            return keyBytes;
        } else {
            paddedKey = new byte[desiredLength];
            System.arraycopy(keyBytes, 0, paddedKey, 0, keyBytes.length < desiredLength ? keyBytes.length : desiredLength);

            return paddedKey;
        }
    }

    private static byte[] wordsToBytes(int[] data, boolean includeLength) {
        int dataLen = data.length;
        int len = (dataLen << 2);

        if (includeLength) {
            int m = data[dataLen - 1];
            len -= 4;
            if (m < len - 3 || m > len) {
                return null;
            }
            len = m;
        }

        byte[] out = new byte[len];

        for (int i = 0; i < len; i++) {
            out[i] = (byte) ((((data[i >>> 2]) >>> ((i & 3) << 3))));
        }

        return out;
    }

    private static int[] bytesToWords(byte[] data, boolean includeLength) {
        int len = (((data.length & 3) == 0) ?
                (data.length >>>2) :
                ((data.length >>>2) + 1));
        final int[] out;

        if (includeLength) {
            out = new int[len + 1];
            out[len] = data.length;
        } else {
            out = new int[len];
        }

        len = data.length;

        for (int i = 0; i < len; i++) {
            out[i >>> 2] |= (data[i] & 0xff) << ((i & 3) << 3);
        }

        return out;
    }



}
