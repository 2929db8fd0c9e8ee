/*
 * Bundles static cryptographic helpers over the JCA. They cover symmetric encryption through
 * Cipher (crypt, crypt_old) or through a shared BlockDES instance applied block by block
 * (cryptDES, which cryptDES3 calls three times), and message digests. They also cover RSA signing
 * and verification, optionally as MIME Base64 text, and loading X.509 certificates and RSA keys
 * from bytes or files. RSA private keys arrive either as PKCS#8 or as bare key bytes that
 * wrapPkcs8 puts in a PKCS#8 envelope. The only shared state is the lazily created blockCipher,
 * which cryptDES guards by being synchronized.
 */
package com.bs.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

import java.util.Base64;

public class UtilJce {
	/**
	 * Direction flags for the crypt methods; each of them tests only for ENCODE, so DECODE or any
	 * other int selects decryption.
	 */
	public static final int ENCODE = 1;
	public static final int DECODE = 2;
	
	/**
	 * Created on the first cryptDES call and rekeyed on every call, so all callers share it;
	 * cryptDES is synchronized so that one call's key cannot be swapped in the middle of another
	 * call's loop.
	 */
	private static BlockCipher blockCipher = null;
	
	/**
	 * Writes v big-endian into two bytes; for example 622 (0x026E) becomes 0x02 then 0x6E. The
	 * caller must leave room at offset and offset+1.
	 */
	private static void putShort(short v, byte[] buf, int offset) {
		buf[offset]   = (byte)((v>>>8) & 0xFF);		
		buf[offset+1] = (byte)(v & 0xFF);		
	}
	
	// Prepends a PKCS#8 header (RSA algorithm identifier) to raw private key bytes
	private static byte[] wrapPkcs8(byte[] privateKeyInfo) {
		// Each constant starts with a byte below 0x80, so toByteArray adds no sign byte and the
		// fixed parts stay 2, 3, 15 and 2 bytes long. The 0x82 in 3082 and 0482 is the DER marker
		// for a two-byte length, which putShort then writes.
		BigInteger pkcs8 = new BigInteger("3082",16);
		BigInteger bversion = new BigInteger("020100",16);  //  版本号
		BigInteger algorithm = new BigInteger("300D06092A864886F70D0101010500",16);
		BigInteger keyHeader = new BigInteger("0482",16);
		
		// 2 bytes for the outer tag, 2 for its length, and 22 for version (3), algorithm (15),
		// inner tag (2) and inner length (2), then the key; a 600-byte key gives a 626-byte
		// buffer.
		byte[] buf = new byte[2+22+2+privateKeyInfo.length];

		int offset = 0;
		byte[] tmp = pkcs8.toByteArray(); 
	    System.arraycopy(tmp,0,buf,offset,tmp.length);
	    offset += tmp.length;
	    // The outer length counts everything after itself, 22 + 600 = 622 in the example; the
	    // short cast keeps the low 16 bits, so totals up to 65535 still encode correctly.
	    putShort((short)(22+privateKeyInfo.length),buf,offset);
	    offset += 2;
	    tmp = bversion.toByteArray(); 
	    System.arraycopy(tmp,0,buf,offset,tmp.length);
	    offset += tmp.length;	
	    tmp = algorithm.toByteArray(); 
	    System.arraycopy(tmp,0,buf,offset,tmp.length);
	    offset += tmp.length;	
	    tmp = keyHeader.toByteArray(); 
	    System.arraycopy(tmp,0,buf,offset,tmp.length);
	    offset += tmp.length;	
	    // The inner length is the bare key length, 600 in the example.
	    putShort((short)privateKeyInfo.length,buf,offset);
	    offset += 2;
	    System.arraycopy(privateKeyInfo,0,buf,offset,privateKeyInfo.length);
	    offset += privateKeyInfo.length;
	    
	    return buf;
	}
	
	// Raw IDEA key wrapper
	private static class IDEA_K implements Key {
		private static final long serialVersionUID = 1L;
		private final byte[] keyBytes;
		private final String algorithm;

		IDEA_K(String algorithm, byte[] keyBytes) {
			this.algorithm = algorithm;
			this.keyBytes = keyBytes;
		}

		public String getAlgorithm() {
			return algorithm;
		}

		public byte[] getEncoded() {
			return keyBytes.clone();
		}

		public String getFormat() {
			return "RAW";
		}
	}
	
	/**
	 * Builds a key from raw bytes by algorithm name and runs one doFinal over the whole block. DES
	 * needs at least 8 key bytes and DESede/TripleDES at least 24, and the key specs use only
	 * those first bytes. Both run in the provider's default mode and padding, and any other name
	 * throws.
	 */
	public static byte[] crypt(String alg, byte[] key, int encode, byte[] block) throws Exception {
		Key desKey = null;
		Cipher cipher = null;
		
		SecureRandom sr = new SecureRandom();
		byte raw[] = key;
		if( alg.equals("DES") ) {
			DESKeySpec dks = new DESKeySpec(raw);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(alg);
			desKey = keyFactory.generateSecret(dks);
			cipher = Cipher.getInstance(alg);
		} else if( alg.equals("DESede") || alg.equals("TripleDES") ) {
			DESedeKeySpec dks = new DESedeKeySpec(raw);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(alg);
			desKey = keyFactory.generateSecret(dks);
			cipher = Cipher.getInstance(alg);
		} else if( alg.equals("IDEA") ) {
			// ECB mode, no padding
			cipher = Cipher.getInstance(alg+"/ECB/None", "CryptixCrypto");
			// The raw bytes become the key unchanged; because the cipher runs without padding,
			// block must be a whole number of cipher blocks, and getInstance fails if the
			// CryptixCrypto provider is not registered.
			desKey = new IDEA_K(alg, key);
		} else {
			throw new Exception("Unknown ALG="+alg);
		}

		if( encode == UtilJce.ENCODE ) {
			cipher.init(Cipher.ENCRYPT_MODE, desKey, sr);
		} else {
			cipher.init(Cipher.DECRYPT_MODE, desKey, sr);
		}
		return cipher.doFinal(block);
	}
	
	/**
	 * Applies the shared block cipher to each 8-byte block on its own, with no chaining, writing
	 * into a new array and leaving block untouched; a 24-byte input is processed at offsets 0, 8
	 * and 16. The key must be exactly one block long and the data a whole number of blocks, else
	 * IllegalBlockSizeException.
	 */
	public static synchronized byte[] cryptDES(byte[] bkey, int encode, byte[] block) throws Exception {
		if( blockCipher == null ) {
			blockCipher = new BlockDES();
		}
		int blocksize = blockCipher.getBlockSize();
		if( bkey.length != blocksize) {
			throw new IllegalBlockSizeException("bkey.length!=8");
		}
		if( (block.length%blocksize) != 0 ) {
			throw new IllegalBlockSizeException("(block.length%8)!=0");
		}
		// Rekeyed on every call because the instance is shared, which is why the whole method
		// holds the class lock.
		blockCipher.initializeKey(bkey);
		byte[] block2 = new byte[block.length];
		int blocks = block.length/8;
		if( encode == UtilJce.ENCODE ) {			
			for(int i=0;i<blocks;i++) {				
				blockCipher.blockEncrypt(block,i*8,block2,i*8);				
			}
		} else {
			for(int i=0;i<blocks;i++) {				
				blockCipher.blockDecrypt(block,i*8,block2,i*8);				
			}
		}
		return block2;
	}
	
	/**
	 * Two-key triple DES built from cryptDES: bytes 0-7 form K1 and bytes 8-15 form K2, anything
	 * past 16 is ignored, and a shorter key makes arraycopy throw. Encryption runs E(K1), D(K2),
	 * E(K1), and decryption runs D(K1), E(K2), D(K1), so each direction undoes the other.
	 */
	public static byte[] cryptDES3(byte[] key, int encode, byte[] block) throws Exception {
		byte[] bkey1 = new byte[8];
		System.arraycopy(key, 0, bkey1, 0, bkey1.length);
		byte[] bkey2 = new byte[8];
		System.arraycopy(key, 8, bkey2, 0, bkey2.length);
		if( encode == UtilJce.ENCODE ) {
			byte[] b1 = cryptDES(bkey1, UtilJce.ENCODE, block);
			byte[] b2 = cryptDES(bkey2, UtilJce.DECODE, b1);
			byte[] b3 = cryptDES(bkey1, UtilJce.ENCODE, b2);
			block = b3;
		} else {
			byte[] b1 = cryptDES(bkey1, UtilJce.DECODE, block);
			byte[] b2 = cryptDES(bkey2, UtilJce.ENCODE, b1);
			byte[] b3 = cryptDES(bkey1, UtilJce.DECODE, b2);
			block = b3;
		}
		return block;
	}
	
	/**
	 * Same dispatch as crypt, but every name goes through a KeySpec and a SecretKeyFactory looked
	 * up by that name; the IDEA branch also builds a DESedeKeySpec, so it needs at least 24 key
	 * bytes.
	 */
	public static byte[] crypt_old(String alg, byte[] key, int encode, byte[] block) throws Exception {
		SecureRandom sr = new SecureRandom();
		KeySpec dks = null;
		byte raw[] = key;
		if( alg.equals("DES") ) {
			dks = new DESKeySpec(raw);
		} else if( alg.equals("DESede") || alg.equals("TripleDES") ) {
			dks = new DESedeKeySpec(raw);
		} else if( alg.equals("IDEA") ) {
			dks = new DESedeKeySpec(raw);
		} else {
			throw new Exception("Unknown ALG="+alg);
		}
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(alg);
		SecretKey key_ = keyFactory.generateSecret(dks);
		Cipher cipher = Cipher.getInstance(alg);
		if( encode == UtilJce.ENCODE ) {
			cipher.init(Cipher.ENCRYPT_MODE, key_, sr);
		} else {
			cipher.init(Cipher.DECRYPT_MODE, key_, sr);
		}
		return cipher.doFinal(block);
	}
	
	/**
	 * Returns null after printing the stack trace when alg is not a known digest name, so callers
	 * must check the result.
	 */
	public static byte[] digest(byte[] message, String alg) {
		MessageDigest digest = null;
		byte[] mac = null;
		try {
			digest = MessageDigest.getInstance(alg);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		if( digest != null ) {
			digest.reset();
			digest.update(message);
			mac = digest.digest();
		}
		return mac;
	}
	
	/**
	 * alg is a JCA signature name such as SHA1withRSA, and the key must suit it or initSign
	 * throws.
	 */
	public static byte[] doSign(byte[] message, PrivateKey pKey, String alg) throws Exception {
		Signature signer = Signature.getInstance(alg);
    	signer.initSign(pKey);
    	signer.update(message);
    	return signer.sign();
	}
	
	/**
	 * The MIME encoder breaks the text into lines of at most 76 characters separated by CRLF.
	 */
	public static String doSignPEM(byte[] message, PrivateKey pKey, String alg) throws Exception {
		byte[] signature = doSign(message, pKey, alg);
		Base64.Encoder enc = Base64.getMimeEncoder();
		return enc.encodeToString(signature);
	}
	
	public static boolean doVerify(byte[] message, PublicKey pKey, String alg, byte[] signature) throws Exception {
		Signature sig = Signature.getInstance(alg);
    	sig.initVerify(pKey);
    	sig.update(message);
    	return sig.verify(signature);
	}
	
	/**
	 * The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so text
	 * from doSignPEM decodes back to the original signature bytes.
	 */
	public static boolean doVerifyPEM(byte[] message, PublicKey pKey, String alg, String strSignature) throws Exception {
		Base64.Decoder decoder = Base64.getMimeDecoder();
		byte[] signature = decoder.decode(strSignature);
		return doVerify(message, pKey, alg, signature);
	}
	
	/**
	 * Returns only the encoded bytes of a fresh random key, in the form crypt takes as its key
	 * argument.
	 */
	public static byte[] genKey(String alg) throws Exception {
		KeyGenerator kg = KeyGenerator.getInstance(alg);
    	SecretKey key = kg.generateKey();
    	return key.getEncoded();
	}
	
	/**
	 * Parses certificates one after another until the stream is empty and returns the last one, so
	 * an empty file yields null. The finally block closes the stream even when parsing throws.
	 */
	public static X509Certificate getX509Cert(String file) throws Exception {
		BufferedInputStream bin = null;
		X509Certificate cert = null;
		try {
			bin = new BufferedInputStream(new FileInputStream(file));
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			while (bin.available() > 0) {
				cert = (X509Certificate)cf.generateCertificate(bin);
			}
		} finally {
			if(bin != null) {
				bin.close();
			}
		}
		return cert;
	}
	
	/**
	 * Same last-certificate-wins loop over an in-memory array; a null array is rejected up front.
	 */
	public static X509Certificate getX509Cert(byte[] b) throws Exception {
		if( b == null ) {
			throw new Exception("getX509Cert(NULL)...FAIL");
		}
		ByteArrayInputStream bin = new ByteArrayInputStream(b);
		X509Certificate cert = null;
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		while (bin.available() > 0) {
			cert = (X509Certificate)cf.generateCertificate(bin);
		}
		return cert;
	}
	
	/**
	 * b must be a DER X.509 SubjectPublicKeyInfo holding an RSA key.
	 */
	public static PublicKey getX509PKey(byte[] b) throws Exception {
		X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(b);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		return keyFactory.generatePublic(pubKeySpec);
	}
	
	/**
	 * b must be a DER PKCS#8 RSA private key.
	 */
	public static PrivateKey getX509VKey(byte[] b) throws Exception {
		PKCS8EncodedKeySpec priKeySpec = new PKCS8EncodedKeySpec(b);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		return keyFactory.generatePrivate(priKeySpec);
	}
	
	/**
	 * CTCA and RAW mean bare key bytes that wrapPkcs8 wraps first; PKCS#8, PKCS8 and any other
	 * format pass through unchanged, and a null format throws NullPointerException.
	 */
	public static PrivateKey getX509VKey(byte[] b, String format) throws Exception {
		byte[] pkcs8 = null;
		if( format.equals("CTCA") || format.equals("RAW") ) {
			pkcs8 = wrapPkcs8(b);
		} else if( format.equals("PKCS#8") || format.equals("PKCS8") ) {
			pkcs8 = b;
		} else {
			pkcs8 = b;
		}
	
		PKCS8EncodedKeySpec priKeySpec = new PKCS8EncodedKeySpec(pkcs8);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		return keyFactory.generatePrivate(priKeySpec);
	}
	
	/**
	 * Demo run: digests under several names without printing them, then a generate, encrypt and
	 * decrypt round trip per symmetric name, then testSign for each signature name.
	 */
	public static void main(String[] args) throws Exception {
		String str = "UtilJce.java : 1234567890 : 2002-7-22 17:27";
		byte[] bs = str.getBytes();
		System.out.println("==========加密容器========================================");
		System.out.println("==========数字摘要========================================\n"+str);
		String[] algMD = {"MD2", "MD4", "MD5", "SHA", "SHA0", "SHA1", "SHA-256", "SHA-384", "Tiger", "RIPEMD", "RIPEMD128", "RIPEMD160"};
		for(int i=0;i<algMD.length;i++) {
			byte[] mac = UtilJce.digest(bs, algMD[i]);
		}
		System.out.println("==========对称加密========================================");
		String[] algSC = {"DES", "DESede", "TripleDES", "HmacMD5", "HmacSHA1", "IDEA"};
		for(int i=0;i<algSC.length;i++) {
			System.out.println("--------- " + algSC[i] + " ---------");
			byte[] keyMAC = UtilJce.genKey(algSC[i]);
			System.out.println("Key : " + Util.px(keyMAC));
			byte[] enc = UtilJce.crypt(algSC[i], keyMAC, UtilJce.ENCODE, bs);
			System.out.println("ENC : " + Util.px(enc));
			byte[] dec = UtilJce.crypt(algSC[i], keyMAC, UtilJce.DECODE, enc);
			System.out.println("DEC : " + Util.px(dec));
			String decStr = new String(dec);
			System.out.println("STR : " + decStr);
		}

		System.out.println("==========加密签名========================================");
		String[] algSIGN = {"SHA1withRSA","MD5withRSA","MD2withRSA"};
		for(int i=0;i<algSIGN.length;i++) {
			testSign(algSIGN[i]);
		}
	}
	
	/**
	 * Reads the file into an array sized from File.length; on any exception it prints the file
	 * name and returns null.
	 */
	public static byte[] readBinary(String file) {
		DataInputStream bin = null;
		byte[] bs = null;
		try {
		  File f = new File(file);
		  int size = (int) f.length();
		  bin = new DataInputStream( new BufferedInputStream( new FileInputStream(f)));
		  bs = new byte[size];
		  try {
		    bin.read(bs, 0, size);
		  } finally {
		  	bin.close();
		  }
		}
		catch (Exception e) {
		  System.out.println("Exception : " + file + "\n" + e.toString());
		  bs = null;
		}
		return bs;
	}
	
	/**
	 * Reads one serialized Key object from the file; on any exception it prints the stack trace
	 * and returns null.
	 */
	public static Key readObjectKey(String file) {
		Key pKey =null;
		try {
			FileInputStream in = new FileInputStream(file);
			ObjectInputStream oin = new ObjectInputStream(in);
			pKey = (Key)oin.readObject();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pKey;
	}
	
	/**
	 * Signs a fixed string with the PKCS#8 key in cert_2d58.key.p8 and verifies it with the public
	 * key of the last certificate in cert_2d58.crt, both read from the working directory; getBytes
	 * uses the platform default charset.
	 */
	public static void testSign(String alg) throws Exception {
		String[] algSign = {"SHA1withRSA","MD5withRSA","MD2withRSA"};
		String test_content = "原始数据";
		byte[] bytes = test_content.getBytes();
		System.out.println("==========签名========================================");
		String vkey_file = "cert_2d58.key.p8";
		byte[] keyBytes = UtilJce.readBinary(vkey_file);
		byte[] signature = doSign(bytes, getX509VKey(keyBytes), algSign[2]);
		System.out.println("doSign("+algSign[2]+")...OK " + signature.length);		
		
		System.out.println("==========验证========================================");
		String cert_file = "cert_2d58.crt";
		byte[] certBytes = UtilJce.readBinary(cert_file);
		X509Certificate cert = getX509Cert(certBytes);
		boolean verf = doVerify(bytes, cert.getPublicKey(), algSign[2], signature);
		System.out.println("doVerify("+algSign[2]+")...OK " + verf);
	}
}
