package com.bs.rmi;

/**
 * <p>Description: XMOP URL.</p>
 */

public class NameUri {
  public String host = null;
  public int port = 0;
  public String code = null;

  /**
   * Constructor
   * @param _url UrlString
   * @throws Exception
   */
  public NameUri(String _url)throws Exception {
    if (!parse(_url)) {
      throw new Exception ("Error FORMAT of " + _url);
    }
  }

  public NameUri(String _host, int _port, String _code) {
    host = _host;
    port = _port;
    code = _code;
  }

  /**
   * To String Url.
   * @return XMOP://host:port/code
   */
  private String buildUrl() {
    StringBuffer sb = new StringBuffer();

    sb.append("XMOP://").append(host);
    sb.append(":").append(port);
    sb.append("/").append(code);

    return sb.toString();
  }

  /**
   * Parse url.
   * @param _url
   * @return rc
   */
  private boolean parse(String _url) {
    try {
      _url = new String(_url.getBytes("ISO8859_1"), "GBK");
    }catch(Exception e) {
      System.out.println(e);
    }
    String url = _url.toLowerCase();
    if (!url.startsWith("xmop"))
      return false;
    int pos1 = url.indexOf("//");
    if (pos1 <= 0)
      return false;
    int pos2 = url.indexOf(":", pos1);
    if (pos2 <= 0)
      return false;
    int pos3 = url.indexOf("/", pos2);
    if (pos3 <= 0)
      return false;
    host = url.substring(pos1+2, pos2);
    // A non-numeric port throws NumberFormatException out of the constructor instead of returning
    // false.
    port = Integer.parseInt(url.substring(pos2+1, pos3));
    code = url.substring(pos3+1);
    return true;
  }

  public static void main(String[] args) throws Exception{
    NameUri aUrl = new NameUri("xmop://host:4444/area");

    aUrl.printInfo();
    aUrl.port = 9999;
    aUrl.code = "修改后重新编码";
    aUrl = new NameUri(aUrl.toString());
    aUrl.printInfo();
  }

  public void printInfo() {
    System.out.println("host = " + host + ":" + port + "..." + code);
    System.out.println("Url  = " + toString());
  }
  
  public String toString()
  {
    return buildUrl();
  }
}
