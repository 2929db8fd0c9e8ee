/*
 * Trust checks are delegated to the platform's default X509 trust manager, with server chains and
 * server-side failures logged at debug level. The constructor points the javax.net.ssl.trustStore
 * property at the given file when it exists, builds the default manager, then loads the same file
 * as a keystore. That keystore is used only by getAcceptedIssuers, which appends its certificates
 * after the default issuers.
 */
package com.bs.portlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class TrustManagerCheckOnly implements X509TrustManager {
  private static LoggerInf logger = new Logger4("CTMCheckOnly");

  private TrustManager trustManager = null;
  private char[] password = null;
  private String keyStorePath = null;
  private KeyStore keyStore = null;

  /**
   * The password must not be null, since it is converted to a char array first.
   */
  TrustManagerCheckOnly(String keyStorePath, String password) throws Exception {
    this.keyStorePath = keyStorePath;
    this.password = password.toCharArray();

    try {
      // A SecurityException here leaves the property unchanged and construction continues.
      if(new File(this.keyStorePath).exists())
        System.setProperty("javax.net.ssl.trustStore", this.keyStorePath);
    } catch(SecurityException e) {
      /* ignore this error */
    }

    TrustManagerFactory tmFactory =
      TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

    // A null keystore makes the factory use its default trust source.
    tmFactory.init((KeyStore) null);

    // Only the first manager is kept; every method casts it to X509TrustManager.
    this.trustManager = tmFactory.getTrustManagers()[0];

    if(this.trustManager == null)
      throw new SSLException("不能获得缺省的TrustManager句柄");
  
    /* Load the UserKeyStore file */
    FileInputStream keyStoreInputStream = null;
    try {
      // A missing file leaves the stream null, and load(null, password) then creates an empty
      // keystore instead of failing.
      keyStoreInputStream = new FileInputStream(keyStorePath);
    } catch(FileNotFoundException e) {
      /* If there is no userKeyStore configured, then just load with an empty
       * in-memory key store.
       */
    }
    try {
      keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      keyStore.load(keyStoreInputStream, this.password);
    } catch(KeyStoreException e) {
      logger.warn("Loading https keystore <" + keyStorePath + "> failed. e: " + e.toString());
      // With keyStore null, getAcceptedIssuers returns only the default issuers; errors other than
      // KeyStoreException leave the constructor.
      this.keyStore = null;
    } finally {
      if(keyStoreInputStream != null)
        keyStoreInputStream.close();
    }
  }

  public void checkClientTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    ((X509TrustManager) trustManager).checkClientTrusted(chain, authType);
  }	
					
  public void checkServerTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {

    logger.debug("从服务器获取X509证书链:");
    for(int i = 0; i < chain.length; i++)
    	logger.debug("- chain[" + i + "]: " + chain[i].getSubjectDN().getName());
      
    try {
      ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
    } catch(CertificateException e) {
    	logger.debug("认证类型: " + authType + "\t证书异常: " + e.getMessage());
      
      // The exception is rethrown after logging, so a rejection still reaches the caller.
      throw e;
    }
  }

  public X509Certificate[] getAcceptedIssuers() {
    X509Certificate[] allCfs = null;
    X509Certificate[] orgCfs = ((X509TrustManager) this.trustManager).getAcceptedIssuers();

    logger.debug("IN# getAcceptedIssuers()");

    allCfs = orgCfs;
    if(this.keyStore != null) {
      try {
        Enumeration e = keyStore.aliases();
        Vector tmp = new Vector();
        while(e.hasMoreElements()) {
          Object o = e.nextElement();
          tmp.add(keyStore.getCertificate(o.toString()));
        }
        
        // Example: 3 default issuers and 2 aliases give 5 slots, indices 0 to 2 from the default
        // array and 3 to 4 from the keystore in alias order.
        int totalCf = orgCfs.length + tmp.size();
        allCfs = new X509Certificate[totalCf];
          
        Iterator it = tmp.iterator();
        for(int i = 0; i < totalCf; i++) {
          if(i < orgCfs.length)
            allCfs[i] = orgCfs[i];
          else
            allCfs[i] = (X509Certificate) it.next();
        }
      } catch(KeyStoreException e) {
        /* nothing to retrieve */
      }
    }

    for(int i = 0; i < allCfs.length; i++)
      logger.debug("allCfs[" + i + "]: " + allCfs[i].getIssuerDN());

    return allCfs;
  }
}
