/*
 * Encrypts strings and serialized objects under a caller-chosen alias using two schemes. The RSA
 * path keeps a key pair per alias in AndroidKeyStore as "rsa_key_" plus the sanitized alias, made
 * on first encryption. The AES path derives a key with PBKDF2 from a random password kept
 * RSA-encrypted in an app-private file, salted with a device seed (serial, ANDROID_ID, alias,
 * Build.USER), and takes its IV from a second RSA-encrypted file. Data must be decrypted with the
 * same alias on the same device that encrypted it.
 */
package com.belrito.android.xsilibrary.f;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.support.Logger2;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public final class CryptoUtil {

	/**
	 * Joins IV and ciphertext when encryptAes makes its own IV; URL-safe Base64 never contains
	 * "]", so decryptAes can split on it, and as a regex a lone "]" is a literal.
	 */
	private static String separator = "]";
	
	/**
	 * Failures are logged, not thrown, and give an empty string, so callers see failure only as an
	 * empty result.
	 */
	public static String encryptText(Context context, String alias, String plainText) {
		String encrypted = "";
		try {
			encrypted = encryptRsa(context, alias, plainText);
		}
		catch (Exception ex) {
			Logger2.error("CryptoError", "", ex);
		}
		return encrypted;
	}
	
	/**
	 * Same contract as encryptText: a missing key pair, bad Base64 or wrong ciphertext gives an
	 * empty string.
	 */
	public static String decryptText(String alias, String cipherText) {
		String plainText = "";
		try {
			plainText = decryptRsa(alias, cipherText);
		}
		catch (Exception ex) {
			Logger2.error("CryptoError", "", ex);
		}
		return plainText;
	}
	
	/**
	 * Returns plain Base64 ciphertext when loadOrCreateIv gives an IV, or "iv]ciphertext" when it
	 * returns null and a one-off random IV is made here; an empty string on any failure.
	 */
	public static String encryptAes(Context context, String alias, String plainText) {
		String encrypted = "";
		try {
			alias = sanitizeAlias(alias);
			// The seed is the PBKDF2 salt and, when the stored password cannot be read or made,
			// the password too; every AES method builds it the same way, and any change in serial
			// or ANDROID_ID yields a different key.
			String seed = 
					getDeviceSerial() + 
					Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + 
					alias + 
					Build.USER;
			SecretKeySpec key = deriveAesKey(context, alias, seed);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			IvParameterSpec iv = loadOrCreateIv(context, alias, cipher);
			boolean ivGenerated = false;
			byte[] ivBytes = null;
			if (iv == null) {
				ivGenerated = true;
				ivBytes = new byte[cipher.getBlockSize()];
				SecureRandom random = new SecureRandom();
				random.nextBytes(ivBytes);
				iv = new IvParameterSpec(ivBytes);
			}
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			// A null plain text is encrypted as zero bytes and comes back as an empty string.
			byte[] bValue = plainText != null ? plainText.getBytes("utf-8") : new byte[0];
			bValue = cipher.doFinal(bValue);
			if (ivGenerated) {
				encrypted = String.format("%s%s%s", encodeBase64(ivBytes), separator, encodeBase64(bValue));
			}
			else {
				encrypted = encodeBase64(bValue);
			}
		}
		catch (Exception ex) {
			Logger2.error("CryptoError", "", ex);
		}
		return encrypted;
	}
	
	@SuppressLint("NewApi")
	public static String decryptAes(Context context, String alias, String encrypted) throws Exception {
		String decrypted = "";
		try {
			alias = sanitizeAlias(alias);
			String seed = 
					getDeviceSerial() + 
					Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + 
					alias + 
					Build.USER;
			SecretKeySpec key = deriveAesKey(context, alias, seed);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			IvParameterSpec iv = loadOrCreateIv(context, alias, cipher);
			if (iv == null) {
				String[] split = encrypted.split(separator);
				if (split.length == 2) {
					byte[] ivBytes = Base64.decode(split[0], Base64.URL_SAFE);
					iv = new IvParameterSpec(ivBytes);
					encrypted = split[1];
				}
				else {
					throw new IllegalArgumentException("Invalid encypted text format");
				}
			}
			byte[] bValue = encrypted != null ? Base64.decode(encrypted, Base64.URL_SAFE) : new byte[0];
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
			bValue = cipher.doFinal(bValue);
			decrypted = new String(bValue, "utf-8");
		}
		catch (Exception ex) {
			Logger2.error("CryptoError", "", ex);
			throw new Exception(ex);
		}
		return decrypted;
	}
	
	@SuppressLint("NewApi")
	public static void writeSealedObject(Context context, String alias, Serializable object, OutputStream os) {
		alias = sanitizeAlias(alias);
		try {
			String seed = 
					getDeviceSerial() + 
					Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + 
					alias + 
					Build.USER;
			SecretKeySpec key = deriveAesKey(context, alias, seed);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			IvParameterSpec iv = loadOrCreateIv(context, alias, cipher);
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			SealedObject data = new SealedObject(object, cipher);
			CipherOutputStream cos = new CipherOutputStream(os, cipher);
			ObjectOutputStream oos = new ObjectOutputStream(cos);
			oos.writeObject(data);
			oos.close();
		}
		catch (Exception ex) {
			Logger2.error("CryptoError", "", ex);
			throw new RuntimeException(ex);
		}
	}
	
	@SuppressLint("NewApi")
	public static Object readSealedObject(Context context, String alias, InputStream is) {
		alias = sanitizeAlias(alias);
		try {
			String seed = 
					getDeviceSerial() + 
					Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + 
					alias + 
					Build.USER;
			SecretKeySpec key = deriveAesKey(context, alias, seed);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			IvParameterSpec iv = loadOrCreateIv(context, alias, cipher);
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
			CipherInputStream cis = new CipherInputStream(is, cipher);
			ObjectInputStream ois = new ObjectInputStream(cis);
			SealedObject data = (SealedObject)ois.readObject();
			ois.close();
			cis.close();
			return data.getObject(cipher);
		}
		catch (Exception ex) {
			Logger2.error("CryptoError", "", ex);
			return null;
		}
	}
	
	/**
	 * Returns the alias's public key from AndroidKeyStore, generating the pair first when there is
	 * no entry, by the same steps as encryptRsa.
	 */
	public static PublicKey getPublicKey2(Context context, String alias) throws Exception {
		alias = "rsa_key_" + sanitizeAlias(alias);
		
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		KeyStore.Entry entry = keyStore.getEntry(alias, null);
		PublicKey publicKey = null;
		if (entry != null) {
			KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)entry;
			publicKey = privateKeyEntry.getCertificate().getPublicKey();
		}
		if (publicKey == null) {
			KeyPair keyPair = generateKeyPair(context, alias);
			publicKey = keyPair.getPublic();
		}
		
		return publicKey;
	}
	
	/**
	 * epKey is decrypted with the private key of alias "initial" (entry rsa_key_initial) and the
	 * raw bytes become the AES key, so they must be 16, 24 or 32 bytes or init fails. All three
	 * inputs are URL-safe Base64; errors propagate to the caller.
	 */
	public static String decryptAesWithIv(String epKey, String ivBase64, String xsiCipherText) throws Exception {
		String decrypted = "";
		byte[] bValue = decryptRsaBytes("initial", epKey);
		SecretKeySpec key = new SecretKeySpec(bValue, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		IvParameterSpec iv = new IvParameterSpec(Base64.decode(ivBase64, Base64.URL_SAFE));
		byte[] bCipherText = 
				xsiCipherText != null ? 
						Base64.decode(xsiCipherText, Base64.URL_SAFE) : 
						new byte[0];
		cipher.init(Cipher.DECRYPT_MODE, key, iv);
		bCipherText = cipher.doFinal(bCipherText);
		decrypted = new String(bCipherText, "UTF-8");
		return decrypted;
	}
	
	/**
	 * Uses - and _ instead of + and /, keeps padding and adds no line breaks, matching the
	 * URL_SAFE decoding used here.
	 */
	public static String encodeBase64(final byte[] value) throws UnsupportedEncodingException {
		byte[] bData = Base64.encode(value, Base64.URL_SAFE | Base64.NO_WRAP);
		return new String(bData, "utf-8");
	}
	
	@SuppressLint("NewApi")
	public static byte[] decodeBase64(final String value) {
		return Base64.decode(value, Base64.URL_SAFE);
	}
	
	/**
	 * Encrypts UTF-8 bytes with RSA PKCS#1 v1.5 padding, so with a 2048-bit key the input may be
	 * at most 256 - 11 = 245 bytes and this path suits only short values. A null text is encrypted
	 * as zero bytes.
	 */
	private static String encryptRsa(Context context, final String keyAlias, final String plainText) throws Exception {
		String alias = "rsa_key_" + sanitizeAlias(keyAlias);
		
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		KeyStore.Entry entry = keyStore.getEntry(alias, null);
		PublicKey publicKey = null;
		if (entry != null) {
			KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)entry;
			publicKey = privateKeyEntry.getCertificate().getPublicKey();	
		}
		if (publicKey == null) {
			KeyPair keyPair = generateKeyPair(context, alias);
			publicKey = keyPair.getPublic();
		}
		byte[] bValue = plainText != null ? plainText.getBytes("utf-8") : new byte[0];
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		bValue = cipher.doFinal(bValue);
		String b64Value = encodeBase64(bValue);

		return b64Value;
	}
	
	private static String decryptRsa(final String keyAlias, final String b64Value) throws Exception {
		byte[] bValue = decryptRsaBytes(keyAlias, b64Value);
		return new String(bValue, "utf-8");
	}
	
	@SuppressLint("NewApi")
	private static byte[] decryptRsaBytes(final String keyAlias, final String b64Value) throws Exception {
		String alias = "rsa_key_" + sanitizeAlias(keyAlias);
		
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(alias, null);
		PrivateKey privateKey = entry.getPrivateKey();
		byte[] bValue = b64Value != null ? Base64.decode(b64Value, Base64.URL_SAFE) : new byte[0];
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		bValue = cipher.doFinal(bValue);
		return bValue;
	}
	
	@SuppressLint("NewApi")
	private static KeyPair generateKeyPair(Context context, String alias) throws Exception {
		Calendar start = Calendar.getInstance();
		Calendar end = Calendar.getInstance();
		end.add(Calendar.YEAR, 100);
		KeyPairGeneratorSpec spec = 
				new KeyPairGeneratorSpec.Builder(context)
					.setAlias(alias)
					.setKeySize(2048)
					.setSubject(new X500Principal(String.format("CN=%s, OU=%s", alias, context.getPackageName())))
					.setSerialNumber(BigInteger.ONE)
					.setStartDate(start.getTime())
					.setEndDate(end.getTime())
					.build();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
		generator.initialize(spec);
		KeyPair keyPair = generator.generateKeyPair();
		return keyPair;
	}
	
	/**
	 * The PBKDF2 password comes from file alias + "secure_random_key" (alias "bob" gives
	 * "bobsecure_random_key"): if absent or empty, 32 random bytes become text that is
	 * RSA-encrypted and written there; otherwise the file is RSA-decrypted. PBKDF2-HMAC-SHA1 over
	 * that password, salted with the seed, 1000 iterations, 256 bits gives a 32-byte AES-256 key.
	 */
	private static SecretKeySpec deriveAesKey(Context context, String alias, String seed) throws Exception {
		alias = sanitizeAlias(alias);
		
		String key = "";
		FileOutputStream fos = null;
		try {
			StringBuilder sb = new StringBuilder();
			FileInputStream fin = null;
			try {
				fin = context.openFileInput(alias + "secure_random_key");
				byte[] bBuffer = new byte[1024];
				int nBytes;
				while((nBytes = fin.read(bBuffer)) != -1) {
			        // Each chunk is decoded on its own; the file holds ASCII Base64, so no
			        // character spans two reads.
			        sb.append(new String(bBuffer, 0, nBytes));
			        bBuffer = new byte[1024];
				}
				fin.close();
			}
			catch (FileNotFoundException ex) {
				// do nothing
			}
			catch (IOException ex) {
				// do nothing
			}
			finally {
				try { if (fin != null) fin.close(); } catch (Exception ignore) {}
			}
			String b64Key = sb.toString();
			if (TextUtils.isEmpty(b64Key)) {
				SecureRandom random = new SecureRandom();
				byte[] bValue = new byte[32];
				random.nextBytes(bValue);
				key = new String(bValue);
				// Android's default charset is UTF-8, where a byte that decodes to a replacement
				// character grows to 3 bytes, so the 32 bytes make text of at most 96 UTF-8 bytes,
				// under the 245-byte RSA limit.
				b64Key = encryptRsa(context, alias, key);
				fos = context.openFileOutput(alias + "secure_random_key", Context.MODE_PRIVATE);
				fos.write(b64Key.getBytes("utf-8"));
			}
			else {
				key = decryptRsa(alias, b64Key);
			}
		}
		catch (Exception ex) {
			// This fallback also covers a file that no longer decrypts, for example when the
			// keystore entry is gone; the file is left unchanged.
			Logger2.error("CryptoError", "", ex);
			// fall back to the device-derived seed as password
			key = seed;
		}
		finally {
			try { if (fos != null) fos.close(); } catch (Exception ignore) {}
		}
		
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		KeySpec keySpec = 
				new PBEKeySpec(
						key.toCharArray(), 
						seed.getBytes("utf-8"), 
						1000, 
						256);
		SecretKey secretKey = factory.generateSecret(keySpec);
		SecretKeySpec skeySpec = new SecretKeySpec(secretKey.getEncoded(), "AES");
		return skeySpec;
	}
	
	/**
	 * Reads the IV from file alias + "secure_aes_iv", which holds the RSA-encrypted Base64 of the
	 * IV; an absent or empty file gets a fresh random block-size IV, 16 bytes for AES. Returns
	 * null only when reading, creating or decoding threw.
	 */
	private static IvParameterSpec loadOrCreateIv(Context context, String alias, Cipher cipher) throws Exception {
		alias = sanitizeAlias(alias);
		
		FileOutputStream fos = null;
		boolean ivRetrieved = false;
		byte[] ivBytes = new byte[cipher.getBlockSize()];
		SecureRandom random = new SecureRandom();
		random.nextBytes(ivBytes);
		try {
			StringBuilder sb = new StringBuilder();
			FileInputStream fin = null;
			try {
				fin = context.openFileInput(alias + "secure_aes_iv");
				byte[] bBuffer = new byte[1024];
				int nBytes;
				while((nBytes = fin.read(bBuffer)) != -1) {
			        sb.append(new String(bBuffer, 0, nBytes));
			        bBuffer = new byte[1024];
				}
			}
			catch (FileNotFoundException ex) {
				// do nothing
			}
			catch (IOException ex) {
				// do nothing
			}
			finally {
				try { if (fin != null) fin.close(); } catch (Exception ignore) {}
			}
			String b64Iv = sb.toString();
			if (TextUtils.isEmpty(b64Iv)) {
				random.nextBytes(ivBytes);
				// encryptRsa takes text, so the IV is stored as Base64 inside the RSA layer: 16
				// bytes become 24 characters.
				b64Iv = encryptRsa(context, alias, encodeBase64(ivBytes));
				fos = context.openFileOutput(alias + "secure_aes_iv", Context.MODE_PRIVATE);
				fos.write(b64Iv.getBytes("utf-8"));
			}
			else {
				b64Iv = decryptRsa(alias, b64Iv);
				ivBytes = Base64.decode(b64Iv, Base64.URL_SAFE);
			}
			ivRetrieved = true;
		}
		catch (Exception ex) {
			// do nothing
		}
		finally {
			try { if (fos != null) fos.close(); } catch (Exception ignore) {}
		}
		
		return ivRetrieved ? new IvParameterSpec(ivBytes) : null;
	}
	
	/**
	 * Removes + # , " \ > < ; which have special meaning in an X.500 name, since generateKeyPair
	 * puts the alias into the certificate subject. Lookups sanitize before building keystore
	 * aliases and file names, so "a+b" and "ab" share keys and files; a null alias throws
	 * NullPointerException.
	 */
	private static String sanitizeAlias(String alias) {
		alias = 
				alias.
					replace("+", "").
					replace("#", "").
					replace(",", "").
					replace("\"", "").
					replace("\\", "").
					replace(">", "").
					replace("<", "").
					replace(";", "");
		return alias;
	}
	
	@SuppressWarnings("deprecation")
	private static String getDeviceSerial() {
		// From API 26 getSerial throws SecurityException without phone-state permission; the
		// deprecated field is used then.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The serial is part of every AES seed, so any change in what this returns changes the
			// AES key and earlier AES output no longer decrypts.
			try {
				return Build.getSerial();
			}
			catch (SecurityException ex) {
				return Build.SERIAL;
			}
		}
		else {
			return Build.SERIAL;
		}
	}

	// The names the stores use. Short values (urls, paths, stored passwords, contact storage) are
	// RSA-encrypted with encryptText/decryptText; secrets (the session password, the configuration)
	// and objects are AES-encrypted with the device-bound key.

	public static String encrypt(Context context, String alias, String plainText) {
		return encryptText(context, alias, plainText);
	}

	public static String decrypt(String alias, String cipherText) {
		return decryptText(alias, cipherText);
	}

	public static String decrypt(Context context, String alias, String cipherText) {
		return decryptText(alias, cipherText);
	}

	public static String encryptPassword(Context context, String alias, String password) {
		return encryptText(context, alias, password);
	}

	/**
	 * For a new account; the key pair of the alias is created on first use, as for any other.
	 */
	public static String encryptNewPassword(Context context, String alias, String password) {
		return encryptText(context, alias, password);
	}

	/**
	 * A password stored before passwords were encrypted is returned as it was stored.
	 */
	public static String decryptLegacy(String alias, String storedPassword) {
		return storedPassword;
	}

	/**
	 * Output from encryptSecret must be read with decryptSecret, not decrypt, as the AES and RSA
	 * paths use different keys and formats.
	 */
	public static String encryptSecret(Context context, String alias, String plainText) {
		return encryptAes(context, alias, plainText);
	}

	public static String decryptSecret(Context context, String alias, String encrypted) throws Exception {
		return decryptAes(context, alias, encrypted);
	}

	/**
	 * Read back only with readEncryptedObject, the same alias and on the same device.
	 */
	public static void writeEncryptedObject(Context context, String alias, Serializable object, OutputStream os) {
		writeSealedObject(context, alias, object, os);
	}

	public static Object readEncryptedObject(Context context, String alias, InputStream is) {
		return readSealedObject(context, alias, is);
	}
}
