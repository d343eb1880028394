/*
 * Decrypts a hex string with an AES key derived from the current app secret. decrypt checks its
 * inputs, hexToBytes validates and converts the text, and the decoded bytes are split into IV and
 * ciphertext. Any failure after the input check surfaces as an Exception carrying
 * MCRYPT_DECRYPT_ERROR with the cause attached.
 */
package com.valrovan.official.util;

import com.valrovan.official.common.Constant;
import com.valrovan.official.common.ValroVanContext;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 服务端下发敏感字段（partner、seller_email、private_key）的解密。
 * 编码：十六进制( 16字节IV + AES-128-CBC/PKCS5Padding 密文 )，密钥为 MD5(appkey)，appkey 即 ln_appkey。
 */
public class MCrypt {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String decrypt(String hex) throws Exception {
        // Empty input or a missing app secret fails early with MCRYPT_NULL_ERROR, outside the try
        // block, so it is not rewrapped.
        if (StringUtils.isEmpty(hex) || ValroVanContext.appInfo == null
                || StringUtils.isEmpty(ValroVanContext.appInfo.getAppSeceret())) {
            throw new Exception(Constant.Message.MCRYPT_NULL_ERROR);
        }
        try {
            byte[] raw = hexToBytes(hex.trim());
            // MD5 yields 16 bytes, which selects AES-128.
            byte[] key = MessageDigest.getInstance("MD5").digest(ValroVanContext.appInfo.getAppSeceret().getBytes(UTF8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(raw, 0, 16));
            return new String(cipher.doFinal(raw, 16, raw.length - 16), UTF8);
        } catch (Exception e) {
            throw new Exception(Constant.Message.MCRYPT_DECRYPT_ERROR, e);
        }
    }

    private static byte[] hexToBytes(String hex) {
        // 64 hex digits are 32 bytes: one 16-byte IV plus at least one 16-byte cipher block.
        if (hex.length() % 2 != 0 || hex.length() < 64) {
            throw new IllegalArgumentException("bad length " + hex.length());
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Each pair is parsed in base 16 and narrowed, so ff gives 255 and then byte -1. A
            // non-hex pair throws NumberFormatException.
            out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return out;
    }
}
