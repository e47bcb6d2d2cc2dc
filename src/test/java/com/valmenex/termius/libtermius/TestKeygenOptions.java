package com.valmenex.termius.libtermius;

/** Keygen options for the tests: a key type, a curve (ECDSA) or bit count (RSA, DSA), and an optional password. */
class TestKeygenOptions implements Keygen.IKeygenOptions {

    private final int keyType;
    private final String curve;
    private final String password;

    TestKeygenOptions(int keyType, String curve, String password) {
        this.keyType = keyType;
        this.curve = curve;
        this.password = password;
    }

    @Override
    public int getKeyType() {
        return keyType;
    }

    @Override
    public int getBits() {
        return 0;
    }

    @Override
    public String getCurve() {
        return curve;
    }

    @Override
    public boolean isIncludePublicKey() {
        return true;
    }

    @Override
    public int getEncoding() {
        return password != null ? 2 : 0;
    }

    @Override
    public String getPassword() {
        return password;
    }
}
