/*
 * Returns the app's AES key from the Android keystore under the alias lorrevel-ai-encryption,
 * generating it on first use so that later calls get the same key.
 */
package app.lorrevel.ui2;

import android.security.keystore.KeyGenParameterSpec;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import kotlin.jvm.internal.Intrinsics;

public final class KeyStoreHelper {
    public static final KeyStoreHelper INSTANCE = new KeyStoreHelper();

    public static SecretKey getSecretKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore instance = KeyStore.getInstance("AndroidKeyStore");
        // The keystore must be loaded, with a null parameter for AndroidKeyStore, before any
        // lookup.
        instance.load((KeyStore.LoadStoreParameter) null);
        Key key = instance.getKey("lorrevel-ai-encryption", (char[]) null);
        // An entry that is absent, or is not a secret key, falls through to generation under the
        // same alias.
        SecretKey secretKey = key instanceof SecretKey ? (SecretKey) key : null;
        if (secretKey != null) {
            return secretKey;
        }
        KeyGenerator instance2 = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // Purpose 3 combines encrypt (1) and decrypt (2); the key is limited to GCM without
        // padding, so callers must use AES/GCM/NoPadding with it.
        instance2.init(new KeyGenParameterSpec.Builder("lorrevel-ai-encryption", 3).setBlockModes(new String[]{"GCM"}).setEncryptionPaddings(new String[]{"NoPadding"}).build());
        SecretKey generateKey = instance2.generateKey();
        Intrinsics.checkNotNullExpressionValue(generateKey, "run(...)");
        return generateKey;
    }
}
