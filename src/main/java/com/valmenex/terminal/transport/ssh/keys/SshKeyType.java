package com.valmenex.terminal.transport.ssh.keys;

/**
 * SSH key algorithms. The ordinal is the key type number passed to the key generator, so the order
 * must not change.
 */
public enum SshKeyType {
    NONE, RSA, DSA, ECDSA, ED25519
}
