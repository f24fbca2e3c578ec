package com.bravarel.iab.utils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An Obfuscator that uses AES to encrypt data.
 */
public class AESObfuscator {

    private static final String UTF8 = "UTF-8";
    /**
     * Password-based key derivation name; if no installed provider offers it, the constructor
     * throws RuntimeException.
     */
    private static final String KEYGEN_ALGORITHM = "PBEWITHSHAAND256BITAES-CBC-BC";
    /**
     * Fixed 16-byte IV, one AES block, so the same input and key always give the same output.
     */
    private static final byte[] IV =
            {
                    26, 54, 31, -60, 82, 107, -17, 22, 121, -19, 0, -14, 80, 45, -13, 71};
    /**
     * Changing this prefix makes every previously stored value fail the header check.
     */
    private static final String header =
            "com.divogames.billing.utils.AESObfuscator-1|";

    private Cipher mEncryptor;
    private Cipher mDecryptor;

    public AESObfuscator(byte[] salt, String password) {
        try {
            SecretKeyFactory factory =
                    SecretKeyFactory.getInstance(KEYGEN_ALGORITHM);
            KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt,
                    1024, 256);
            SecretKey tmp = factory.generateSecret(keySpec);
            // The derived bytes are rewrapped as a plain AES key so the AES/CBC cipher accepts
            // them.
            SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");
            mEncryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            mEncryptor.init(Cipher.ENCRYPT_MODE, secret,
                    new IvParameterSpec(IV));
            mDecryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            mDecryptor.init(Cipher.DECRYPT_MODE, secret,
                    new IvParameterSpec(IV));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    public String obfuscate(String original) {
        try {
            // A null input returns null without encrypting.
            return original == null ? null : Base64.encode(mEncryptor.doFinal((header + original)
                    .getBytes(UTF8)));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Invalid environment", e);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    public String unobfuscate(String obfuscated)
            throws ValidationException {
        try {
            if (obfuscated == null) {
                return null;
            }
            // A wrong key or altered data usually fails padding here; if it decrypts anyway, the
            // header check below catches it.
            String result = new String(mDecryptor.doFinal(Base64.decode(obfuscated)),
                    UTF8);
            // Check for presence of header. This serves as a final integrity check,
            // for cases
            // where the block cipher does not catch any tampering.
            int headerIndex = result.indexOf(header);
            // indexOf returns -1 when the header is absent and a positive index when it is
            // misplaced; both are rejected.
            if (headerIndex != 0) {
                throw new ValidationException("Header not found (invalid data or " +
                        "key):" + obfuscated);
            }
            return result.substring(header.length(), result.length());
        } catch (Base64DecoderException e) {
            throw new ValidationException(e.getMessage() + ":" + obfuscated);
        } catch (IllegalBlockSizeException e) {
            throw new ValidationException(e.getMessage() + ":" + obfuscated);
        } catch (BadPaddingException e) {
            throw new ValidationException(e.getMessage() + ":" + obfuscated);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    public class ValidationException extends Exception {
        private static final long serialVersionUID = 1L;

        public ValidationException() {
            super();
        }

        public ValidationException(String s) {
            super(s);
        }
    }
}
