/*
 * Supplies a fixed public key and salt through IConfiguration. IABController passes getPublicKey's
 * value to IabHelper and to Security.verifyPurchase.
 */
package com.bravarel.iab;

import com.bravarel.iab.utils.IConfiguration;

public class IABConfiguration implements IConfiguration {

    private static final String _key
		= "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA"
		+ "gF6EEz8wEl86tElVnASDxPWjR1POvttXvmkUjNr/6oFg"
		+ "/gNPKleu7erCHJSJkMexxa7HEc+7Jz42b7hDWiKkcPfj"
		+ "UMjqyk01IjcZ5prbaCd0mcCUF/O4k4gG7skJrME7Zl9/"
		+ "UzIMMFGUbgkF1QLWXcnvBFRrHdELIn9kGhAseh2AyXl3"
		+ "5sCZtf+W02/H7aw0yQuzhUBeFIxI8ih2Poaz1p6Vwhz0"
		+ "//mT7B3Ad+yK6jyv/2l0nbr9JsWBZHoZfq3gqYm0a2em"
		+ "G3CH25/RuOBNzcoJIa+N5G5pNvFaXc6D1wNnsCbeMnQw"
		+ "SEDfVjkQPQx2ju7cIcvc3Gq7gtnQqxGBi";
    
    private static final byte[] salt = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    
    // The public key followed by characters picked from its own text
    private static final String key
			= _key + new String(new char[] {
					_key.charAt(21),
					_key.charAt(4),
					_key.charAt(63),
					_key.charAt(20),
					_key.charAt(21),
					_key.charAt(6),
					_key.charAt(8) });
    
    /**
     * Returns the combined key string, not _key alone, so the appended characters are part of the
     * key every caller receives.
     */
    @Override
    public String getPublicKey() {
        return key;
    }

    /**
     * Returns the same static array on each call, so a caller that writes into it changes the salt
     * for all later callers.
     */
    @Override
    public byte[] getObfuscationSalt() {
        return salt;
    }

}
