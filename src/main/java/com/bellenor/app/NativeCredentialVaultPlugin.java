/*
 * Keeps one credential per device ID in app-private shared preferences, encrypted with an AES-GCM
 * key held in the Android keystore. store encrypts with the device ID as additional authenticated
 * data and saves base64(IV), a dot, then base64(ciphertext) under "credential:" plus the ID.
 * retrieve splits that value, decrypts it and checks its format again, while remove deletes the
 * entry. Every method validates the ID first, and the key is created the first time store or
 * retrieve needs it.
 */
package com.bellenor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "NativeCredentialVault")
public class NativeCredentialVaultPlugin extends Plugin {
  private static final String KEY_ALIAS = "healthy-pockets-device-credentials-v1";
  private static final String PREFS_NAME = "healthy_pockets_credential_vault";
  private static final String PREFIX = "credential:";
  /**
   * GCM tag length in bits; decryption must use the same value that encryption used.
   */
  private static final int GCM_TAG_BITS = 128;

  @PluginMethod
  public void store(PluginCall call) {
    String deviceId = call.getString("deviceId");
    String credential = call.getString("credential");
    // The credential must be exactly 43 characters drawn from letters, digits, '-' and '_';
    // anything else is rejected before any crypto runs.
    if (!validDeviceId(deviceId) || credential == null || !credential.matches("[A-Za-z0-9_-]{43}")) {
      call.reject("Invalid credential vault request.");
      return;
    }

    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed, so the cipher generates a random one, as the key requires; it is read
      // back with getIV after doFinal.
      cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
      // Binding the device ID as AAD means the ciphertext only decrypts under the same ID; a value
      // copied to another ID's entry fails the tag check.
      cipher.updateAAD(deviceId.getBytes(StandardCharsets.UTF_8));
      byte[] encrypted = cipher.doFinal(credential.getBytes(StandardCharsets.UTF_8));
      String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
        + "."
        + Base64.encodeToString(encrypted, Base64.NO_WRAP);
      // commit writes synchronously and returns false on failure, so the call is not resolved
      // before the data is saved.
      if (!preferences().edit().putString(PREFIX + deviceId, stored).commit()) {
        call.reject("Secure credential storage failed.");
        return;
      }
      call.resolve();
    } catch (Exception error) {
      // Any keystore or cipher failure gets a fixed message; the exception itself is not passed
      // back.
      call.reject("Secure credential storage is unavailable.");
    }
  }

  @PluginMethod
  public void retrieve(PluginCall call) {
    String deviceId = call.getString("deviceId");
    if (!validDeviceId(deviceId)) {
      call.reject("Invalid credential vault request.");
      return;
    }

    try {
      String stored = preferences().getString(PREFIX + deviceId, null);
      if (stored == null) {
        // A missing entry is not an error: the call resolves with credential set to an empty
        // string.
        call.resolve(new JSObject().put("credential", ""));
        return;
      }

      // Limit 2 splits at the first dot only; Base64 text never contains a dot, so a well-formed
      // entry gives exactly two fields.
      String[] fields = stored.split("\\.", 2);
      if (fields.length != 2) throw new IllegalStateException("Invalid encrypted credential.");
      byte[] iv = Base64.decode(fields[0], Base64.NO_WRAP);
      byte[] ciphertext = Base64.decode(fields[1], Base64.NO_WRAP);

      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // A wrong key, IV, ID or altered ciphertext makes doFinal throw rather than return bad data.
      cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(GCM_TAG_BITS, iv));
      cipher.updateAAD(deviceId.getBytes(StandardCharsets.UTF_8));
      String credential = new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
      // Checks the decrypted text against the same pattern store enforced.
      if (!credential.matches("[A-Za-z0-9_-]{43}")) throw new IllegalStateException("Invalid credential.");
      call.resolve(new JSObject().put("credential", credential));
    } catch (Exception error) {
      // Malformed entries, failed tag checks and keystore errors all end here with one message.
      call.reject("Secure credential retrieval failed. Pair this device again.");
    }
  }

  @PluginMethod
  public void remove(PluginCall call) {
    String deviceId = call.getString("deviceId");
    if (!validDeviceId(deviceId)) {
      call.reject("Invalid credential vault request.");
      return;
    }
    // Removing an entry that does not exist still commits and resolves; this path never touches
    // the key.
    if (!preferences().edit().remove(PREFIX + deviceId).commit()) {
      call.reject("Secure credential removal failed.");
      return;
    }
    call.resolve();
  }

  private SharedPreferences preferences() {
    return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Loads the keystore with null parameters and reuses the key under the alias if there is one;
   * otherwise it generates an AES key there, good for GCM with no padding and randomized
   * encryption only.
   */
  private SecretKey getOrCreateKey() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    Key existing = keyStore.getKey(KEY_ALIAS, null);
    if (existing instanceof SecretKey) return (SecretKey) existing;

    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(
      new KeyGenParameterSpec.Builder(
        KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .build()
    );
    return generator.generateKey();
  }

  /**
   * Accepts only version-4 UUID text in either case: the third group starts with 4 and the fourth
   * with 8, 9, a or b, e.g. 123e4567-e89b-42d3-a456-426614174000 passes.
   */
  private boolean validDeviceId(String value) {
    return value != null
      && value.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}");
  }
}
