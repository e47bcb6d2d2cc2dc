// Stands in for the native key store behind SshAgentStorage that agent forwarding serves.
package com.valmenex.host;

import com.valmenex.termius.libtermius.SshAgentStorage;
import com.valmenex.termius.libtermius.SshAgentStorageObserver;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.KeyPair;
import java.security.PublicKey;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(SshAgentStorage.class)
public class ShadowSshAgentStorage {

    /** The event the observer hears when a key is added. */
    public static final int EVENT_KEY_ADDED = 1;

    final List<KeyPair> keys = new CopyOnWriteArrayList<>();
    private SshAgentStorageObserver observer;

    @Implementation
    protected void init(SshAgentStorageObserver observer) {
        this.observer = observer;
    }

    @Implementation
    protected synchronized void addKey(String publicKey, String privateKey, String passphrase) {
        List<KeyPair> pairs;
        try {
            pairs = ShadowKeygen.loadKeyPairs(privateKey, passphrase);
        } catch (Exception e) {
            return; // a key that cannot be read is not stored
        }
        for (KeyPair pair : pairs) {
            if (find(pair.getPublic()) == null) {
                keys.add(pair);
                if (observer != null) {
                    observer.onStateChanged(EVENT_KEY_ADDED);
                }
            }
        }
    }

    @Implementation
    protected void dispose() {
        keys.clear();
        observer = null;
    }

    KeyPair find(PublicKey publicKey) {
        for (KeyPair key : keys) {
            if (KeyUtils.compareKeys(key.getPublic(), publicKey)) {
                return key;
            }
        }
        return null;
    }
}
