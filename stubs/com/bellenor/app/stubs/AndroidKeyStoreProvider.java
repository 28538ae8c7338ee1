package com.bellenor.app.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a phone's AndroidKeyStore, part of the device, which Robolectric lacks: a JCA
 * provider named "AndroidKeyStore" whose KeyStore hands out the keys kept under their aliases, in
 * memory for the life of the process, and whose AES KeyGenerator makes a random key of the size
 * that a KeyGenParameterSpec asks for and keeps it under the spec's alias. The encryption itself
 * stays the JDK's. It is not part of the app.
 */
public final class AndroidKeyStoreProvider extends Provider {
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "Stand-in for the device's AndroidKeyStore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", AesGenerator.class.getName());
  }

  public static final class AesGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    private SecureRandom random;

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      this.spec = (KeyGenParameterSpec) params;
      this.random = random == null ? new SecureRandom() : random;
    }

    @Override
    protected SecretKey engineGenerateKey() {
      // 256 bits where the spec leaves the size unset, as on a device.
      byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
      random.nextBytes(bytes);
      SecretKey key = new SecretKeySpec(bytes, "AES");
      KEYS.put(spec.getKeystoreAlias(), key);
      return key;
    }

    @Override
    protected void engineInit(SecureRandom random) {
      throw unused();
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
      throw unused();
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override
    public void engineLoad(InputStream stream, char[] password) {
      // The keys live in memory; there is nothing to read.
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      return KEYS.get(alias);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      throw unused();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      throw unused();
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      throw unused();
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw unused();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw unused();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw unused();
    }

    @Override
    public void engineDeleteEntry(String alias) {
      throw unused();
    }

    @Override
    public Enumeration<String> engineAliases() {
      throw unused();
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      throw unused();
    }

    @Override
    public int engineSize() {
      throw unused();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      throw unused();
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      throw unused();
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      throw unused();
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw unused();
    }
  }

  private static UnsupportedOperationException unused() {
    return new UnsupportedOperationException("The app does not call this.");
  }
}
