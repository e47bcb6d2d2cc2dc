/*
 * Mutable holder of the settings for one key generation, filled through its setters and handed to
 * Keygen.generateKey, which reads them back through the Keygen.IKeygenOptions getters.
 */
package com.valmenex.termius.libtermius.wrappers.options;

import com.valmenex.termius.libtermius.Keygen;

/**
 * Settings for one key generation. Key type 1 RSA and 2 DSA take bits; 3 ECDSA takes a curve; 4
 * ED25519 takes neither. Encoding 2 encrypts the private key with the password.
 */
public class KeygenOptions implements Keygen.IKeygenOptions {

    /**
     * Each field keeps its Java default (0, false or null) until its setter is called, and nothing
     * here checks that bits, curve or password fit the chosen key type.
     */
    private int mKeyType;
    private int mBits;
    private String mCurve;
    private boolean mIncludePublicKey;
    private int mEncoding;
    private String mPassword;

    @Override
    public int getKeyType() {
        return mKeyType;
    }

    public void setKeyType(int keyType) {
        mKeyType = keyType;
    }

    @Override
    public int getBits() {
        return mBits;
    }

    public void setBits(int bits) {
        mBits = bits;
    }

    @Override
    public String getCurve() {
        return mCurve;
    }

    public void setCurve(String curve) {
        mCurve = curve;
    }

    @Override
    public boolean isIncludePublicKey() {
        return mIncludePublicKey;
    }

    public void setIncludePublicKey(boolean includePublicKey) {
        mIncludePublicKey = includePublicKey;
    }

    @Override
    public int getEncoding() {
        return mEncoding;
    }

    /**
     * The setter stores any int as given; only encoding 2 is given a meaning in the class comment.
     */
    public void setEncoding(int encoding) {
        mEncoding = encoding;
    }

    @Override
    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }
}
