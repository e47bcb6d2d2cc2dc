// Opens JNCryptor 1.2.0's package-private PasswordKey(SecretKey, byte[]) constructor to the app.
package org.cryptonode.jncryptor;

import javax.crypto.SecretKey;

public final class PasswordKeyFactory {

    private PasswordKeyFactory() {
    }

    public static PasswordKey create(SecretKey key, byte[] salt) {
        return new PasswordKey(key, salt);
    }
}
