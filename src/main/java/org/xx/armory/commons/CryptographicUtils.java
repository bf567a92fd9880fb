package org.xx.armory.commons;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest helpers.
 */
public final class CryptographicUtils {

    private CryptographicUtils() {

        throw new UnsupportedOperationException();
    }

    /**
     * 计算整数的MD5摘要
     *
     * @param value 整数
     * @return 整数的四个字节(高位在前)的MD5摘要，16个字节
     */
    public static byte[] hash(int value) {

        try {

            return MessageDigest.getInstance("MD5").digest(ByteBuffer.allocate(4).putInt(value).array());
        } catch(final NoSuchAlgorithmException ex) {

            // Every Java platform must provide MD5.
            throw new IllegalStateException(ex);
        }
    }
}
