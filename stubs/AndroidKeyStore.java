// Stand-in for the phone's key store (the provider "AndroidKeyStore"), which Robolectric lacks. It
// holds HmacSHA256 keys by alias in memory; tests install it with Security.addProvider, as Android
// installs its own. Only what Studio's Mobile.device calls works; the rest throws.
package stubs;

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

public final class AndroidKeyStore extends Provider {
	private static final Map<String, Key> keys = new ConcurrentHashMap<>();

	public AndroidKeyStore() {
		super("AndroidKeyStore", "1.0", "Stand-in for the phone's key store");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.HmacSHA256", Generator.class.getName());
	}

	public static final class Generator extends KeyGeneratorSpi {
		private String alias;

		@Override
		protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
			// Only the alias is taken from the spec; its purposes and key size are ignored,
			// whereas Android's generator applies them to the key it creates.
			alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
		}

		@Override
		protected SecretKey engineGenerateKey() {
			byte[] secret = new byte[32];
			new SecureRandom().nextBytes(secret);
			// getEncoded gives the key bytes here, unlike keys from Android's key store, which
			// give null.
			SecretKey key = new SecretKeySpec(secret, "HmacSHA256");
			keys.put(alias, key);
			return key;
		}

		@Override
		protected void engineInit(SecureRandom random) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected void engineInit(int size, SecureRandom random) {
			throw new UnsupportedOperationException();
		}
	}

	public static final class Store extends KeyStoreSpi {
		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return keys.containsKey(alias);
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			return keys.get(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			// Listing, counting, deleting and the other entry calls throw here, whereas Android's
			// store answers them.
			throw new UnsupportedOperationException();
		}

		@Override
		public int engineSize() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate certificate) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String engineGetCertificateAlias(Certificate certificate) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
	}
}
