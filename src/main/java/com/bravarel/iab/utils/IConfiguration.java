/*
 * Supplies a salt byte array and a public key string to its callers.
 */
package com.bravarel.iab.utils;

public interface IConfiguration {
	byte[] getObfuscationSalt();

	String getPublicKey();
}
