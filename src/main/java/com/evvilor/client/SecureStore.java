/*
 * Keeps string values in a private preferences file, each one sealed with AES-GCM under a single
 * keystore key that key creates on first use. write encrypts with a fresh IV, binds the preference
 * key as associated data and commits synchronously. read reverses that layout and decrypts, so
 * tampered or moved data throws instead of returning a value. All three operations hold the same
 * static lock, which also covers key creation.
 */
package com.evvilor.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * String values encrypted at rest with AES-GCM under a key held in the Android keystore. Each
 * value is stored as base64 of the 12-byte IV followed by the ciphertext. One lock serialises
 * every access, so the store is safe from several threads.
 */
final class SecureStore {
    private static final Object LOCK = new Object();
    private static final String ALIAS = "talq.secure";
    private final SharedPreferences values;

    SecureStore(Context context) {
        values = context.getApplicationContext().getSharedPreferences("talq.secure", Context.MODE_PRIVATE);
    }

    String read(String key) throws Exception {
        synchronized (LOCK) {
            String stored = values.getString(key, null);
            // An absent key reads as null rather than throwing.
            if (stored == null) return null;
            ByteBuffer sealed = ByteBuffer.wrap(Base64.decode(stored, Base64.NO_WRAP));
            // The first 12 bytes are the IV that write placed in front; the rest is ciphertext
            // followed by the 128-bit tag.
            byte[] iv = new byte[12];
            sealed.get(iv);
            byte[] encrypted = new byte[sealed.remaining()];
            sealed.get(encrypted);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            // The key name is bound as associated data, so a value moved to another key fails.
            cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        }
    }

    void write(String key, String value) throws Exception {
        synchronized (LOCK) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher generates a fresh one for each write and getIV
            // returns it for storage.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] iv = cipher.getIV();
            byte[] sealed = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            // commit writes synchronously, so a failed save surfaces as an exception rather than
            // being lost silently.
            if (!values.edit().putString(key, Base64.encodeToString(sealed, Base64.NO_WRAP)).commit())
                throw new IllegalStateException("Could not save " + key);
        }
    }

    void remove(String key) {
        synchronized (LOCK) { values.edit().remove(key).commit(); }
    }

    private static SecretKey key() throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        // The keystore has to be loaded before any lookup; the Android keystore is loaded with
        // null.
        keys.load(null);
        // An existing key is always reused, so values written earlier stay readable.
        if (keys.containsAlias(ALIAS)) return (SecretKey) keys.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return generator.generateKey();
    }
}
