package com.bs.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import java.util.Base64;

/**
 * UtilSign 加密签名<p>
 * public static byte[] doSign(byte[] message, PrivateKey pKey, String alg) throws Exception {<p>
 * public static String doSignPEM(byte[] message, PrivateKey pKey, String alg) throws Exception {<p>
 * public static boolean doVerify(byte[] message, PublicKey pKey, String alg, byte[] signature) throws Exception {<p>
 * public static boolean doVerifyPEM(byte[] message, PublicKey pKey, String alg, String strSignature) throws Exception {<p>
 * <p>
 * public static X509Certificate getX509Cert(byte[] b) throws Exception {<p>
 * public static PublicKey getX509PKey(X509Certificate cert) throws Exception {<p>
 * public static PrivateKey getX509VKey(byte[] b) throws Exception {
 */
public class UtilSign {
	
	/**
	 * public static byte[] doSign(byte[] message, PrivateKey pKey, String alg) throws Exception {<p>
	 * 签名 
	 * @param message		明文
	 * @param pKey			私钥
	 * @param alg			算法ex: "SHA1withRSA","MD5withRSA","MD2withRSA"
	 * @return 签名byte[]
	 * @throws Exception
	 */
	public static byte[] doSign(byte[] message, PrivateKey pKey, String alg) throws Exception {
		Signature signer = Signature.getInstance(alg);
    	signer.initSign(pKey);
    	signer.update(message);
    	return signer.sign();
	}
	
	/**
	 * public static String doSignPEM(byte[] message, PrivateKey pKey, String alg) throws Exception {<p>
	 * 签名
	 * @param message	明文
	 * @param pKey		私钥
	 * @param alg		算法ex: "SHA1withRSA","MD5withRSA","MD2withRSA"
	 * @return 签名String (Base64)
	 * @throws Exception
	 */
	public static String doSignPEM(byte[] message, PrivateKey pKey, String alg) throws Exception {
		byte[] signature = doSign(message, pKey, alg);
		Base64.Encoder enc = Base64.getMimeEncoder();
		return enc.encodeToString(signature);
	}
	
	/**
	 * public static boolean doVerify(byte[] message, PublicKey pKey, String alg, byte[] signature) throws Exception {<p>
	 * 验证签名
	 * @param message		明文
	 * @param pKey			公钥
	 * @param alg			算法ex: "SHA1withRSA","MD5withRSA","MD2withRSA"
	 * @param signature		签名byte[]
	 * @return true正确，false错误
	 * @throws Exception
	 */
	public static boolean doVerify(byte[] message, PublicKey pKey, String alg, byte[] signature) throws Exception {
		Signature sig = Signature.getInstance(alg);
    	sig.initVerify(pKey);
    	sig.update(message);
    	return sig.verify(signature);
	}
	
	/**
	 * public static boolean doVerifyPEM(byte[] message, PublicKey pKey, String alg, String strSignature) throws Exception {<p>
	 * 验证签名
	 * @param message		明文
	 * @param pKey			公钥
	 * @param alg			算法ex: "SHA1withRSA","MD5withRSA","MD2withRSA"
	 * @param strSignature	签名String
	 * @return true正确，false错误
	 * @throws Exception
	 */
	public static boolean doVerifyPEM(byte[] message, PublicKey pKey, String alg, String strSignature) throws Exception {
		Base64.Decoder decoder = Base64.getMimeDecoder();
		byte[] signature = decoder.decode(strSignature);
		return doVerify(message, pKey, alg, signature);
	}
	
	/**
	 * public static X509Certificate getX509Cert(byte[] b) throws Exception {<p>
	 * byte[] 转换成 证书
	 * @param b byte[]
	 * @return 证书
	 * @throws Exception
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
	 * public static PublicKey getX509PKey(X509Certificate cert) throws Exception {<p>
	 * 从 证书 取得 公钥
	 * @param cert	证书
	 * @return		公钥
	 * @throws Exception
	 */
	public static PublicKey getX509PKey(X509Certificate cert) throws Exception {
		if( cert != null ) {
			return cert.getPublicKey();
		} else {
			return null;
		}
	}
	
	/**
	 * public static PrivateKey getX509VKey(byte[] b) throws Exception {<p>
	 * 从 byte[] PKCS#8 取得 私钥
	 * @param b		byte[] PKCS#8
	 * @return		私钥
	 * @throws Exception
	 */
	public static PrivateKey getX509VKey(byte[] b) throws Exception {
		PKCS8EncodedKeySpec priKeySpec = new PKCS8EncodedKeySpec(b);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		return keyFactory.generatePrivate(priKeySpec);
	}
	
	public static void main(String[] args) throws Exception {
		String[] algSign = {"SHA1withRSA","MD5withRSA","MD2withRSA"};
		for(int i=0;i<algSign.length;i++) {
			System.out.println("==========加密签名==========");
			testSign(algSign[i]);
		}
		for(int i=0;i<algSign.length;i++) {
			System.out.println("==========加密签名==========");
			testSignPEM(algSign[i]);
		}
	}
	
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
	
	public static void testSign(String alg) throws Exception {		
		String content = "原始数据";
		byte[] bytes = content.getBytes();
		
		String vkey_file = "cert_2d58.key.p8";
		byte[] keyBytes = readBinary(vkey_file);
		byte[] signature = doSign(bytes, getX509VKey(keyBytes), alg);
		System.out.println("doSign("+alg+")...OK " + signature.length);		
		
		String cert_file = "cert_2d58.crt";
		byte[] certBytes = readBinary(cert_file);
		X509Certificate cert = getX509Cert(certBytes);
		boolean verf = doVerify(bytes, cert.getPublicKey(), alg, signature);
		System.out.println("doVerifyPEM("+alg+")...OK " + verf);
	}
	
	public static void testSignPEM(String alg) throws Exception {
		String content = "原始数据";
		byte[] bytes = content.getBytes();
		
		String vkey_file = "cert_2d58.key.p8";
		byte[] keyBytes = readBinary(vkey_file);
		String signature = doSignPEM(bytes, getX509VKey(keyBytes), alg);
		System.out.println("doSignPEM("+alg+")...OK " + signature.length());
		System.out.println(signature);
		
		String cert_file = "cert_2d58.crt";
		byte[] certBytes = readBinary(cert_file);
		X509Certificate cert = getX509Cert(certBytes);
		boolean verf = doVerifyPEM(bytes, cert.getPublicKey(), alg, signature);
		System.out.println("doVerifyPEM("+alg+")...OK " + verf);
	}
}
