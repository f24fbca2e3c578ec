package com.bravarel.iab.utils;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by the store, with the app's public key.
 */
public class Security {

	private static final String TAG = "IABUtil/Security";

	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * True only when signature is a valid signature of signedData for the Base64 X.509 RSA key
	 * base64PublicKey. Missing values and undecodable keys or signatures give false.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			Logger.e(TAG, "Purchase verification failed: missing data.");
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey)));
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(key);
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature));
		} catch (GeneralSecurityException e) {
			Logger.e(TAG, "Purchase verification failed: " + e);
		} catch (Base64DecoderException e) {
			Logger.e(TAG, "Purchase verification failed: " + e.getMessage());
		}
		return false;
	}
}
