/*
 * Decides whether to trust a TLS server certificate chain in three stages. First the JSSE default
 * trust manager checks it, then a trust manager built over a JKS keystore file loaded at
 * construction, and last a modal Swing dialog in which the user inspects the chain and answers Yes
 * or No. A Yes adds every certificate of the chain to the keystore and writes it back to the same
 * file, so later checks pass at the second stage without asking. Client checks and the issuer list
 * rely on the default trust manager, and the issuer list appends whatever the keystore holds.
 */
package com.bs.portlet;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A TrustManager implementation that relies on KeyStore functionality to
 * authenticate server certificates and that through the usage of a
 * GUI lets the user decide about certificates unknown to the KeyStore.
 */
class AskAndStoreTrustManager implements X509TrustManager {

  private static LoggerInf logger = new Logger4("CTMAskAndStore");

  /**
   * Internally this trust manager uses an instance of the
   * trust manager-type created by the default factory.
   */
  private TrustManager trustManager = null;

  /**
   * Password and path are kept after construction because checkServerTrusted writes the keystore
   * back to path with this same password; a null keyStore means loading failed and turns off the
   * keystore and dialog stages.
   */
  private char[] password = null;
  private String path = null;
  private KeyStore keyStore = null;

  /**
   * _pass must be non-null. A missing file at _path is not an error: the stream stays null, and
   * loading from null yields an empty keystore that is filled and saved on the first accepted
   * chain. A KeyStoreException leaves keyStore null, while other load failures, such as a wrong
   * password, propagate out of the constructor.
   */
  AskAndStoreTrustManager(String _path, String _pass) throws Exception {
    path = _path;
    password = _pass.toCharArray();

    String type = TrustManagerFactory.getDefaultAlgorithm();
    TrustManagerFactory factory = TrustManagerFactory.getInstance(type);
    // A null KeyStore makes the factory use the JSSE default trust material, so the first stage
    // trusts what the platform trusts.
    factory.init((KeyStore) null);
    // Only the first manager is used; every delegating method casts it to X509TrustManager.
    trustManager = factory.getTrustManagers()[0];
    if (trustManager == null) {
      throw new SSLException("不能获得缺省的TrustManager句柄");
    }

    FileInputStream is = null;
    try {
      is = new FileInputStream(path);
    } catch(FileNotFoundException e)
    {
      // no keystore yet: load an empty one
    }
    try {
      keyStore = KeyStore.getInstance("JKS");
      // With is null, load creates an empty keystore instead of reading one.
      keyStore.load(is, password);
    }catch(KeyStoreException e) {
      logger.warn("Loading https keystore <" + path + "> failed. e: " + e);
      keyStore = null;
    }finally{
      if(is != null){
        is.close();
      }
    }

  }


  /**
   * Proxies the original TrustManager implementation supplied by the
   * JSSE provider.
   */
  public void checkClientTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    ((X509TrustManager) trustManager).checkClientTrusted(chain, authType);
  }

  /**
   * Proxies the original TrustManager implementation supplied by the
   * JSSE provider. If that rejects the cert-chain supplied by the server,
   * the local keystore is checked, and then the user decides whether to
   * trust it; trusted certificates are stored in the local keystore.
   *
   * @param chain    the server's certificate-chain.
   * @param authType the authentication type
   *
   * @throws CertificateException
   */
  public void checkServerTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {

    logger.debug("从服务器获取X509证书链:");
    for (int i = 0; i < chain.length; i++) {
      logger.debug("chain[" + i + "]: " + chain[i].getSubjectDN().getName());
    }

    // Stage one: if the default manager accepts the chain, return without touching the keystore or
    // asking the user.
    try {
      ((X509TrustManager)trustManager).checkServerTrusted(chain, authType);
      return ;
    }catch(CertificateException e) {
        logger.debug("认证类型: " + authType + "\t证书异常: " + e.getMessage());

        // Without a loaded keystore there is nowhere to look up or store a decision, so the
        // original failure stands.
        if( keyStore == null){
          throw e;
        }
        if( chain == null || chain.length ==0){
          throw e;
        }

        try { // certificates accepted before, in this run or an earlier one, are in the local keystore
          // The factory is rebuilt over the current keystore on every call, so chains accepted
          // earlier in this run, added by setCertificateEntry, are recognised without reloading
          // the file.
          TrustManagerFactory local = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
          local.init(keyStore);
          ((X509TrustManager) local.getTrustManagers()[0]).checkServerTrusted(chain, authType);
          return;
        }catch(Exception x) {
          logger.debug("本地证书库不信任: " + x.getMessage());
        }

        try {
          // Stage three: this call blocks until the modal dialog closes.
          CertificateDialog certDialog = new CertificateDialog(chain);
          boolean trustRet = certDialog.showCertificateAndGetDecision();

          if (trustRet){ //信任这证书，保存证书
            for(int i=0; i<chain.length; i++){
              // The alias is the subject DN string, so a certificate whose subject already has a
              // trusted entry overwrites it. Every certificate of the chain, not only the
              // server's, is stored as a trusted entry.
              keyStore.setCertificateEntry(chain[i].getSubjectDN().toString(), chain[i]);
            }
            FileOutputStream fos = null;
            try {
              // The whole keystore is rewritten to path, replacing the file's earlier content.
              fos = new FileOutputStream(path);
              keyStore.store(fos, password);
            } finally {
              if (fos != null) {
                fos.close();
              }
            }
            logger.debug("用户选择信任该证书，保存证书到：" + path);
          } else{ //不信任这证书
            logger.debug("用户选择不信任该证书，重新抛出异常");
            // This throw is caught by the handler below, which logs it and throws the same
            // original exception. A rejection, a failed dialog and a failed save therefore all end
            // with the first stage's error.
            throw e;
          }
        }catch(Exception x) {
          logger.warn(x.toString());
          throw e;
        }
    }//end catch

  }

  /**
   * Returns all certificates accepted by the default trust manager
   * plus those from the local KeyStore.
   *
   * @return certificates accepted by the trust manager created by the
   *         factory supplied by JSSE and any certificates in the local KeyStore.
   */
  public X509Certificate[] getAcceptedIssuers() {
    // The default manager's issuers come first and the keystore certificates follow them.
    X509Certificate issuers[], currentIssuers[] = ((X509TrustManager)
        trustManager).getAcceptedIssuers();
    logger.debug("IN# getAcceptedIssuers()");

    if (keyStore == null) {
      issuers = currentIssuers;
    } else {
      try {
        Enumeration myCAs = keyStore.aliases();
        Vector vector = new Vector();
        while (myCAs.hasMoreElements()) {
          Object obj = myCAs.nextElement();
          vector.add(keyStore.getCertificate(obj.toString()));
        }

        // With 3 default issuers and 2 keystore aliases the array has 5 slots: indices 0 to 2 copy
        // the default issuers, and 3 and 4 take the keystore certificates in alias enumeration
        // order.
        issuers = new X509Certificate[currentIssuers.length + vector.size()];
        Iterator iter = vector.iterator();
        for (int i = 0; i < issuers.length; i++) {
          if (i < currentIssuers.length) {
            issuers[i] = currentIssuers[i];
          } else {
            // The cast requires every keystore alias to hold an X.509 certificate.
            issuers[i] = (X509Certificate) iter.next();
          }
        }
      }catch(KeyStoreException e) {
        // If reading the aliases or certificates fails, only the default issuers are returned.
        issuers = currentIssuers;
      }
    }

    for (int i = 0; i < issuers.length; i++) {
      logger.debug("allCfs[" + i + "]: " + issuers[i].getIssuerDN());
    }
    return issuers;
  }

//////////////////////////////////////////////////////////////////////////////////////////////

   class CertificateDialog implements ActionListener, ListSelectionListener {
    /**
     * actionPerformed compares event sources against these button instances to tell Yes from No.
     */
    private JButton yesButton = new JButton("Yes");
    private JButton noButton = new JButton("No");
    /**
     * Stays false unless Yes is pressed, so pressing No or closing the window reads as a
     * rejection.
     */
    private boolean accepted = false;
    private JDialog dialog = null;
    private JList certificateList = null;
    private JTextArea valueArea = null;
    private JComboBox chainComboBox = null;
    /**
     * The labels double as keys: valueChanged matches the selected label against these exact
     * strings. Index 5 is Subject, which is selected when the dialog opens.
     */
    private final String[] variableNames = {
        "Version", "Serial Number", "Signature Algorithm", "Issuer",
        "Validity Period", "Subject", "Signature", "Certificate Fingerprint"};
    private X509Certificate[] certificates;
    /**
     * Index of the chain certificate whose fields are shown; only the combo box changes it, and
     * only to an in-range value.
     */
    private int chainIndex = 0;


    CertificateDialog(X509Certificate[] chain) {
      certificates = chain;
    }


    /**
     * Formats bytes as lowercase two-digit hex joined by colons, so {0x0A, 0xFF} gives "0a:ff".
     * The mask turns the signed byte -1 into 255, and single digits get a leading zero.
     */
    private String toHex(byte[] bs) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < bs.length; i++) {
        if (i != 0) {
          sb.append(":");
        }
        int b = bs[i] & 0xFF;
        String hexString = Integer.toHexString(b);
        if (hexString.length() == 1) {
          sb.append("0");
        }
        sb.append(hexString);
      }
      return sb.toString();
    }


    /**
     * Digests the given bytes with the named algorithm. An unknown algorithm name throws, and
     * valueChanged then reports the failure in the value pane.
     */
    private String fingerprint(byte[] cert, String algorithm) throws Exception {
      MessageDigest md = MessageDigest.getInstance(algorithm);
      md.update(cert);
      return algorithm + ": " + toHex(md.digest());
    }


    public void actionPerformed(ActionEvent evt) {
      Object source = evt.getSource();
      if (source.equals(yesButton)) {
        accepted = true;
        dialog.dispose();
      } else {
        // The combo box fires on every selection change, including the first one made when it is
        // filled.
        if (source.equals(chainComboBox)) {
          int idx = chainComboBox.getSelectedIndex();
          if ((idx >= 0) && (idx < certificates.length)) {
            chainIndex = idx;
            // trick to update the variable value choice-dependent
            int vIdx = certificateList.getSelectedIndex();
            // Setting the same index again fires no selection event. Clearing first forces two
            // events: one blanks the pane, and the next shows the field for the new chainIndex.
            certificateList.clearSelection();
            certificateList.setSelectedIndex(vIdx);
          }
        } else {
          // Any other source, in practice the No button, closes the dialog with accepted still
          // false.
          dialog.dispose();
        }
      }
    }


    /**
     * Displays a modal dialog containing certificate information and
     * asks whether you want to trust it.
     *
     * @return true, if trusting certificate; false, otherwise.
     */
    public boolean showCertificateAndGetDecision() {
      // An empty or null chain is rejected without showing anything.
      if ((certificates == null) || (certificates.length == 0)) {
        return false;
      }
      // The dialog is modal with no owner frame, so setVisible below blocks until it is disposed
      // or closed.
      dialog = new JDialog((Frame) null,
                           "Untrusted server certificate for SSL connection",
                           true);

      Container contentPane = dialog.getContentPane();
      GridBagLayout gridbag = new GridBagLayout();
      contentPane.setLayout(gridbag);

      // setup JTextArea with warning icon
      JPanel infoPanel = new JPanel(new BorderLayout());

      Icon icon = UIManager.getIcon("OptionPane.warningIcon");
      JLabel imageLabel = new JLabel(icon);
      infoPanel.add(imageLabel, BorderLayout.WEST);

      // Showing the path tells the user which file to delete or edit to withdraw trust later.
      String export = "\n\n" + "Note: If you answer 'Yes' the certificate will be stored in the file\n" +
                      "\n" + path + "\n\n" +
                      "and the next time treated trustable automatically. If you want to remove\n" +
                      "the certificate delete the file or use keytool to remove certificates\n" +
                      "selectively.";

      JTextArea textArea = new JTextArea("The certificate sent by the server is unknown and not trustable!\n" +
                                         "Do you want to continue creating a SSL connection to that server ?" +
                                         export);
      textArea.setEditable(false);
      textArea.setBackground(contentPane.getBackground());
      Font usualFont = textArea.getFont();
      Font boldFont = usualFont.deriveFont(Font.BOLD);
      textArea.setFont(boldFont);
      infoPanel.add(textArea, BorderLayout.EAST);

      // Rows are placed by gridy: the warning text in row 0 by default, then the combo box in 1,
      // the field list in 2, the value pane in 3 and the buttons in 4. Only the value pane has
      // weighty, so it takes any extra height.
      GridBagConstraints gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridbag.setConstraints(infoPanel, gridBagConstraints);
      infoPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
      contentPane.add(infoPanel);

      Vector cList = new Vector();
      // Entries are numbered from 1, but entry index i still shows certificate i, which
      // actionPerformed relies on when it copies the index.
      for (int i = 0; i < certificates.length; i++) {
        cList.add(String.valueOf(i + 1) + ". certificate of chain");
      }
      chainComboBox = new JComboBox(cList);
      chainComboBox.setBackground(contentPane.getBackground());
      chainComboBox.setFont(boldFont);
      chainComboBox.addActionListener(this);
      JPanel hPanel = new JPanel(new BorderLayout());
      hPanel.add(chainComboBox);

      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.insets = new Insets(4, 4, 4, 4);
      gridBagConstraints.gridy = 1;
      gridbag.setConstraints(hPanel, gridBagConstraints);
      hPanel.setBorder(new TitledBorder(new EmptyBorder(0, 0, 0, 0),
                                        "Certificate chain"));
      contentPane.add(hPanel);
      certificateList = new JList(variableNames);
      certificateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      certificateList.addListSelectionListener(this);
      JPanel listPanel = new JPanel(new BorderLayout());
      listPanel.add(certificateList);
      listPanel.setBorder(new TitledBorder(new EtchedBorder(),
                                           "Certificate variables"));

      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.insets = new Insets(4, 4, 4, 4);
      gridBagConstraints.gridy = 2;
      gridbag.setConstraints(listPanel, gridBagConstraints);
      contentPane.add(listPanel);
      valueArea = new JTextArea();
      valueArea.setFont(boldFont);
      valueArea.setEditable(false);
      valueArea.setBackground(contentPane.getBackground());
      valueArea.setLineWrap(true);
      valueArea.setWrapStyleWord(true);
      JPanel textPanel = new JPanel(new BorderLayout());
      textPanel.add(valueArea);
      textPanel.setBorder(new TitledBorder(new EtchedBorder(), "Variable value"));

      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.insets = new Insets(4, 4, 4, 4);
      gridBagConstraints.weightx = 1;
      gridBagConstraints.weighty = 1;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      gridBagConstraints.gridy = 3;
      gridbag.setConstraints(textPanel, gridBagConstraints);
      contentPane.add(textPanel);

      // and finally the buttons ...
      Container buttonPanel = new JPanel();
      yesButton.addActionListener(this);
      noButton.addActionListener(this);
      buttonPanel.add(yesButton);
      buttonPanel.add(noButton);

      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.weightx = 1;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.gridy = 4;
      gridbag.setConstraints(buttonPanel, gridBagConstraints);
      contentPane.add(buttonPanel);
      // Selecting before the dialog is shown fires valueChanged, so the first certificate's
      // Subject is already displayed when it opens.
      certificateList.setSelectedIndex(5); // the subject is the most
      // interesting part I guess
      certificateList.requestFocus();
      dialog.pack();
      // The fixed size replaces the packed size.
      dialog.setSize(500, 600);
      dialog.setVisible(true);
      // Read only after the modal dialog has closed, by which point actionPerformed has set it or
      // left it false.
      return accepted;
    }


    /**
     * Shows the selected field of certificates[chainIndex]. An empty selection, such as the one
     * produced by the clear in actionPerformed, blanks the pane.
     */
    public void valueChanged(ListSelectionEvent evt) {
      // Intermediate events during a drag are skipped, so only the final selection is shown.
      if (evt.getValueIsAdjusting()) {
        return; // ignore
      }
      JList source = (JList) evt.getSource();
      if (source.isSelectionEmpty()) {
        valueArea.setText("");
        return;
      }
      String value = source.getSelectedValue().toString();
      if (value.equals("Version")) {
        valueArea.setText(String.valueOf(
            certificates[chainIndex].getVersion()));
      } else if (value.equals("Serial Number")) {
        // BigInteger.toByteArray is two's complement, so the hex can start with an extra 00 byte
        // when the top bit of the serial is set.
        valueArea.setText(toHex(
            certificates[chainIndex].getSerialNumber().toByteArray()));
      } else if (value.equals("Signature Algorithm")) {
        valueArea.setText(certificates[chainIndex].getSigAlgName());
      } else if (value.equals("Issuer")) {
        valueArea.setText(certificates[chainIndex].getIssuerDN().getName());
      } else if (value.equals("Validity Period")) {
        valueArea.setText(certificates[chainIndex].getNotBefore().toString() +
                          " - " + certificates[chainIndex].getNotAfter().toString());
      } else if (value.equals("Subject")) {
        valueArea.setText(certificates[chainIndex].getSubjectDN().getName());
      } else if (value.equals("Signature")) {
        valueArea.setText(toHex(certificates[chainIndex].getSignature()));
      } else if (value.equals("Certificate Fingerprint")) {
        try {
          // Both digests are taken over the same DER encoding. Any failure, including an encoding
          // error, is shown as text instead of being thrown.
          valueArea.setText(fingerprint(certificates[chainIndex].getEncoded(),
                                        "MD5") + "\n" +
                            fingerprint(certificates[chainIndex].getEncoded(),
                                        "SHA1"));
        } catch (Exception e) {
          valueArea.setText("Couldn't calculate fingerprints of the certificate.\n" +
                            "Reason: " + e.getMessage());
        }
      }
    }
  }


}//class end
