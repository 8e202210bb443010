package com.velretro.helpers;

import android.content.Context;

import net.iharder.Base64;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The device's RSA key pair, the AES encryption the services use for tokens, and the encryption of
 * the database columns.
 */
public class SecurityManager {

	/**
	 * Key of the database column encryption (encryptDb and decryptDb).
	 */
	private static final byte[] DB_KEY = "VOdb-column-key1".getBytes();

	/** Base64 of the PKCS#8 private key, set by generateKeys. */
	public String PrivKey;
	/** Base64 of the X.509 public key, set by generateKeys. */
	public String PubKey;
	/** The public key as RSAKeyValue XML with Base64 modulus and exponent, as the services take it. */
	public String XMLPubKey;
	/** The stored private key, set by initializePrivateKey. */
	public PrivateKey privateKey;

	public void generateKeys(int bits) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(bits);
			KeyPair pair = generator.generateKeyPair();
			PrivKey = Base64.encodeBytes(pair.getPrivate().getEncoded());
			PubKey = Base64.encodeBytes(pair.getPublic().getEncoded());
			RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
			XMLPubKey = "<RSAKeyValue><Modulus>" + Base64.encodeBytes(unsignedBytes(publicKey.getModulus()))
					+ "</Modulus><Exponent>" + Base64.encodeBytes(unsignedBytes(publicKey.getPublicExponent()))
					+ "</Exponent></RSAKeyValue>";
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Big-endian bytes without the sign byte that BigInteger adds to a number whose top bit is set.
	 */
	private static byte[] unsignedBytes(BigInteger value) {
		byte[] bytes = value.toByteArray();
		if (bytes.length > 1 && bytes[0] == 0)
			return Arrays.copyOfRange(bytes, 1, bytes.length);
		return bytes;
	}

	public void initializePrivateKey(Context context) throws Exception {
		DBAdapter db = new DBAdapter(context);
		db.open();
		String storedKey = db.getPrivKey();
		db.close();
		privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(storedKey)));
	}

	public static byte[] decryptRSA(PrivateKey key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(data);
	}

	public static byte[] encryptAES(byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}

	public static byte[] decryptAES(byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}

	public static String encryptDb(String value) throws Exception {
		return Base64.encodeBytes(encryptAES(DB_KEY, value.getBytes("UTF-8")));
	}

	public static String decryptDb(String value) throws Exception {
		return new String(decryptAES(DB_KEY, Base64.decode(value)), "UTF-8");
	}
}
