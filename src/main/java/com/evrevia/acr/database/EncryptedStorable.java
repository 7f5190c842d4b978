/*
 * Turns a serialized subclass instance into a Base64 string and back, encrypting with AES in CBC
 * mode under a key hashed from a caller-given secret. save writes the object with
 * ObjectOutputStream, encrypts the bytes and Base64-encodes them. load undoes those steps in
 * reverse order and casts the result to EncryptedStorable. Both use one fixed IV and the same key
 * derivation, so text decrypts only with the secret it was saved under. A subclass must be
 * Serializable for writeObject to succeed, and any failure in load ends in null.
 */
package com.evrevia.acr.database;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class EncryptedStorable {
    static final String kAlgo = "AES";
    static final String kAlgoPadding = "AES/CBC/ISO10126Padding";
    /**
     * One IV shared by save and load, because decryption needs exactly the IV used to encrypt.
     */
    private final static byte kIV[] = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
    private final static IvParameterSpec kIVSpec = new IvParameterSpec(kIV);

    // AES takes 16-byte keys, so the secret is hashed down to that length whatever its size.
    private static Key toAesKey(String secretKey) throws NoSuchAlgorithmException {
        return new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secretKey.getBytes()), 16), kAlgo);
    }

    /**
     * An empty string returns null before any cipher work. If decryption throws, data stays null
     * and the stream constructor in the second try throws too, so the result is null there as
     * well.
     */
    protected static EncryptedStorable load(String encrypted, String secretKey) {
        if (encrypted.isEmpty()) {
            return null;
        }

        byte[] encoded = Base64.decode(encrypted, Base64.DEFAULT);
        byte[] data = null;
        Cipher cipher;

        try {
            cipher = Cipher.getInstance(kAlgoPadding);
            cipher.init(Cipher.DECRYPT_MODE, toAesKey(secretKey), kIVSpec);
            data = cipher.doFinal(encoded);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(bais);
            // A stored object of any other type makes this cast throw, which is caught below and
            // gives null.
            EncryptedStorable instance = (EncryptedStorable) ois.readObject();
            ois.close();
            bais.close();

            return instance;
        } catch (Exception restoreError) {
            restoreError.printStackTrace();
        }

        return null;
    }

    /**
     * Serializes this whole object, subclass fields included, and returns Base64 of the
     * ciphertext. ISO10126 padding always adds at least one byte up to the next multiple of 16, so
     * 100 serialized bytes become 112 and 112 become 128.
     */
    public String save(String secretKey) {
        byte[] serialized = null;
        byte[] encoded = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);

            oos.writeObject(this);
            oos.close();
            baos.close();

            // The buffer is read after close, which ByteArrayOutputStream allows; closing oos
            // first flushes the last object bytes into it.
            serialized = baos.toByteArray();
        } catch (Exception serializeError) {
        }

        Cipher cipher;

        try {
            cipher = Cipher.getInstance(kAlgoPadding);
            cipher.init(Cipher.ENCRYPT_MODE, toAesKey(secretKey), kIVSpec);
            encoded = cipher.doFinal(serialized);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Base64.encodeToString(encoded, Base64.DEFAULT);
    }
}
