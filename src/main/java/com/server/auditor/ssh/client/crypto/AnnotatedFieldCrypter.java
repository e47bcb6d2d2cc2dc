/*
 * Walks an object's @Encrypted fields by reflection and rewrites each one in place with the
 * Cryptor's output. Decryption also recurses into annotated fields that are not strings.
 * Encryption instead visits declared fields all the way up the superclass chain. Both methods
 * return the same object cast to the requested class, or null when the object is not an instance
 * of it.
 */
package com.server.auditor.ssh.client.crypto;

import com.server.auditor.ssh.client.annotations.Encrypted;
import com.server.auditor.ssh.client.crypto.api.Cryptor;
import com.server.auditor.ssh.client.utils.NetworkUtils;

import java.lang.reflect.Field;

/**
 * Encrypts and decrypts object properties marked with the {@link Encrypted} annotation.
 */
public class AnnotatedFieldCrypter {

    private final Cryptor cipher;

    public AnnotatedFieldCrypter(Cryptor cipher) {
        this.cipher = cipher;
    }


    /**
     * Only public fields from getFields are visited, including inherited public ones.
     */
    public <T> T decryptFields(Object object, Class<T> clazz) {
        if (!clazz.isInstance(object)) return null;

        Class<?> objectClass = object.getClass();

        for (Field nodeField : objectClass.getFields()) {
            if (nodeField.isAnnotationPresent(Encrypted.class)) {

                if (nodeField.getType().equals(String.class)) {
                    try {
                        String base64Data = (String) nodeField.get(object);
                        // The stored text is passed through NetworkUtils.normalizeBase64 before it
                        // is decrypted.
                        base64Data = NetworkUtils.normalizeBase64(base64Data);

                        String plainText = cipher.decrypt(base64Data);

                        // A failed decryption aborts the whole call with null, and fields already
                        // replaced earlier stay decrypted.
                        if (plainText == null) {
                            return null;
                        } else {
                            nodeField.set(object, plainText);
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Object fieldObject = nodeField.get(object);
                        // The nested object is decrypted in place and the returned value is
                        // ignored; a null nested field makes the recursive call return null at
                        // once.
                        decryptFields(fieldObject, nodeField.getType());
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return (T) clazz.cast(object);
    }

    public <T> T encryptFields(Object object, Class<T> clazz) {
        if (!clazz.isInstance(object)) return null;

        Class<?> objectClass = object.getClass();
        // Uses getDeclaredFields on each class up to Object, so private and inherited fields are
        // seen. Without setAccessible, reading a non-public field throws IllegalAccessException,
        // which is logged and the field is skipped.
        while (objectClass != null) {
            Field[] fields = objectClass.getDeclaredFields();

            for (Field nodeField : fields) {
                if (nodeField.isAnnotationPresent(Encrypted.class)) {
                    try {
                        Object value = nodeField.get(object);
                        if (value == null) continue;
                        // Non-string values are turned into text with String.valueOf; writing the
                        // encrypted String back into a non-String field throws
                        // IllegalArgumentException, which is logged.
                        String plainText = String.valueOf(value);
                        String encrypted = cipher.encrypt(plainText);

                        // A null result from the cipher leaves the original value in place.
                        if (encrypted == null) {
                            continue;
                        }

                        nodeField.set(object, encrypted);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
            objectClass = objectClass.getSuperclass();
        }
        return (T) clazz.cast(object);
    }

}
