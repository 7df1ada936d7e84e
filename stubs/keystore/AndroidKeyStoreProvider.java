// Stand-in for the device keystore ("AndroidKeyStore"), which Robolectric lacks: keeps generated keys in
// memory under their alias and reports their KeyGenParameterSpec as KeyInfo. Install it once at process start.
package keystore;

import android.content.Context;
import android.content.pm.PackageManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

public class AndroidKeyStoreProvider extends Provider {
   private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();
   private static PackageManager packageManager;

   private static class Entry {
      final Key key;
      final PublicKey publicKey;
      final KeyGenParameterSpec spec;

      Entry(Key key, PublicKey publicKey, KeyGenParameterSpec spec) {
         this.key = key;
         this.publicKey = publicKey;
         this.spec = spec;
      }
   }

   public AndroidKeyStoreProvider() {
      super("AndroidKeyStore", "1.0", "device keystore stand-in");
      put("KeyStore.AndroidKeyStore", Store.class.getName());
      put("KeyPairGenerator.EC", EcGenerator.class.getName());
      put("KeyGenerator.AES", AesGenerator.class.getName());
      put("KeyFactory.EC", InfoFactory.class.getName());
      put("SecretKeyFactory.AES", SecretInfoFactory.class.getName());
   }

   /** What the platform does at process start; the context tells which keystore features the device has. */
   public static void install(Context context) {
      packageManager = context.getPackageManager();
      Security.removeProvider("AndroidKeyStore");
      Security.addProvider(new AndroidKeyStoreProvider());
   }

   private static KeyGenParameterSpec checked(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) {
         throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
      }
      KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
      if (spec.isStrongBoxBacked() && !packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)) {
         throw new StrongBoxUnavailableException();
      }
      return spec;
   }

   private static KeyInfo keyInfo(Key key) {
      for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
         if (e.getValue().key == key) {
            KeyGenParameterSpec s = e.getValue().spec;
            int level = s.isStrongBoxBacked() ? KeyProperties.SECURITY_LEVEL_STRONGBOX
                  : KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT;
            // Reports every key as inside secure hardware, with a level taken from the spec alone,
            // whereas the device keystore reports where the key really lives; the keys are
            // ordinary software keys, so purposes and user authentication are recorded but not
            // enforced when a cipher or signature uses them, unlike on a device.
            return new KeyInfo(e.getKey(), true, KeyProperties.ORIGIN_GENERATED, s.getKeySize(), null, null, null,
                  s.getPurposes(), s.getEncryptionPaddings(), s.getSignaturePaddings(),
                  s.isDigestsSpecified() ? s.getDigests() : new String[0], s.getBlockModes(),
                  s.isUserAuthenticationRequired(), s.getUserAuthenticationValidityDurationSeconds(),
                  s.getUserAuthenticationType(), s.isUserAuthenticationRequired(),
                  s.isUserAuthenticationValidWhileOnBody(), s.isUnlockedDeviceRequired(), s.isUserPresenceRequired(),
                  s.isInvalidatedByBiometricEnrollment(), s.isUserConfirmationRequired(), level,
                  KeyProperties.UNRESTRICTED_USAGE_COUNT);
         }
      }
      throw new IllegalArgumentException("not a key of this keystore");
   }

   public static class Store extends KeyStoreSpi {
      @Override public Key engineGetKey(String alias, char[] password) {
         Entry e = ENTRIES.get(alias);
         return e == null ? null : e.key;
      }

      @Override public Certificate engineGetCertificate(String alias) {
         Entry e = ENTRIES.get(alias);
         if (e == null || e.publicKey == null) return null;
         return new Certificate("X.509") {
            @Override public byte[] getEncoded() { return e.publicKey.getEncoded(); }
            @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
            @Override public void verify(PublicKey key, String sigProvider) { throw new UnsupportedOperationException(); }
            @Override public String toString() { return "certificate of " + alias; }
            @Override public PublicKey getPublicKey() { return e.publicKey; }
         };
      }

      @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
      @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
      @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
      @Override public int engineSize() { return ENTRIES.size(); }
      @Override public void engineLoad(InputStream stream, char[] password) { }
      /**
       * Gives a one-element array holding null for a secret key or an unknown alias, where the
       * device keystore returns null.
       */
      @Override public Certificate[] engineGetCertificateChain(String alias) { return new Certificate[] {engineGetCertificate(alias)}; }
      /**
       * No creation date is kept, so this is null, whereas the device keystore gives the date the
       * entry was made.
       */
      @Override public Date engineGetCreationDate(String alias) { return null; }
      /**
       * Importing a key or certificate throws here, while the device keystore can store imported
       * keys and trusted certificates.
       */
      @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw new UnsupportedOperationException(); }
      @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
      @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
      @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
      @Override public boolean engineIsCertificateEntry(String alias) { return false; }
      @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
      @Override public void engineStore(OutputStream stream, char[] password) { }
   }

   public static class EcGenerator extends KeyPairGeneratorSpi {
      private KeyGenParameterSpec spec;

      @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
         spec = checked(params);
      }

      @Override public void initialize(int keysize, SecureRandom random) {
         throw new UnsupportedOperationException("KeyGenParameterSpec required");
      }

      @Override public KeyPair generateKeyPair() {
         try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(spec.getAlgorithmParameterSpec());
            KeyPair pair = generator.generateKeyPair();
            ENTRIES.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), pair.getPublic(), spec));
            return pair;
         } catch (Exception e) {
            throw new IllegalStateException(e);
         }
      }
   }

   public static class AesGenerator extends KeyGeneratorSpi {
      private KeyGenParameterSpec spec;

      @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
         spec = checked(params);
      }

      @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }
      @Override protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }

      @Override protected SecretKey engineGenerateKey() {
         try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
            SecretKey key = generator.generateKey();
            ENTRIES.put(spec.getKeystoreAlias(), new Entry(key, null, spec));
            return key;
         } catch (Exception e) {
            throw new IllegalStateException(e);
         }
      }
   }

   public static class InfoFactory extends KeyFactorySpi {
      @Override @SuppressWarnings("unchecked")
      protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) { return (T) keyInfo(key); }
      @Override protected PublicKey engineGeneratePublic(KeySpec keySpec) { throw new UnsupportedOperationException(); }
      @Override protected PrivateKey engineGeneratePrivate(KeySpec keySpec) { throw new UnsupportedOperationException(); }
      @Override protected Key engineTranslateKey(Key key) { return key; }
   }

   public static class SecretInfoFactory extends SecretKeyFactorySpi {
      @Override protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) { return keyInfo(key); }
      @Override protected SecretKey engineGenerateSecret(KeySpec keySpec) { throw new UnsupportedOperationException(); }
      @Override protected SecretKey engineTranslateKey(SecretKey key) { return key; }
   }
}
