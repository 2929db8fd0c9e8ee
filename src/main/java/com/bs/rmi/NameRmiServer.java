/*
 * Publishes a name-lookup service over Java RMI that maps a mobile number or a node ID to a URI
 * string. main installs an RMISecurityManager, sets the codebase property, starts the registry
 * through Main and rebinds a server exported on Main.PORT_Name under Main.BASE_URL plus "Name".
 * Each constructor builds a NameImpByIni2 delegate and then calls OnInit, which logs and registers
 * a shutdown hook whose thread calls OnExit. Both remote lookups forward to that delegate and
 * print the result.
 */
package com.bs.rmi;

import com.bs.portlet.Logger4;
import com.bs.portlet.LoggerInf;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/*
 * 名字服务
 */

public class NameRmiServer extends UnicastRemoteObject implements NameRmiInf{
  private static final long serialVersionUID = -7892624907842900503L;
    
  private static LoggerInf logger = new Logger4("NameRmiServer");
  /**
   * Both constructors set this before calling OnInit, which reads its class name, so a null here
   * would fail there.
   */
  private NameRmiInf nameImp = null;
  /**
	 * @throws java.rmi.RemoteException
	 */
  public NameRmiServer() throws RemoteException {
	  nameImp = new NameImpByIni2();
    OnInit();
    logger.debug(Main.BASE_URL + "Name");
  }

  /**
   * @param port
   * @throws java.rmi.RemoteException
   */
  public NameRmiServer(int port) throws RemoteException {
    super(port);
    nameImp = new NameImpByIni2();
    OnInit();
    logger.debug(Main.BASE_URL + "Name " + port);
  }

  public void OnExit() {
  }
  public void OnInit() {
    logger.debug(nameImp.getClass().getName());
    addHook();
  }
  private static void print(String s) {
    System.out.println(s);
  }
  
  
  /**
   * Runs OnExit at JVM shutdown; each constructed server adds its own hook through addHook.
   */
  private static class HookThread extends Thread
  {
    private final NameRmiServer server;
    HookThread(NameRmiServer _server) {
      server = _server;
    }
    public void run() {
      setName("Hooking");
      server.OnExit();
    }
  }

  public void addHook() {
    Runtime.getRuntime().addShutdownHook(new HookThread(this));
  }

  public String getUriByMobile(String mobile) throws RemoteException {
    try {
      String res = nameImp.getUriByMobile(mobile);
      print ("getUriByMobile(" + mobile + ") => " + res);
      return res;
    }
    catch (Exception e) {
      e.printStackTrace();
      // Any failure in the delegate, checked or not, reaches the client as a RemoteException
      // carrying only the exception's text.
      throw new RemoteException(e.toString());
    }
  }

  public String getUriByNodeID(String nodeID) throws RemoteException {
    try {
      String res = nameImp.getUriByNodeID(nodeID);
      print ("getUriByNodeID(" + nodeID + ") => " + res);
      return res;
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new RemoteException(e.toString());
    }
  }

  public static void main(String[] args) {
    System.setSecurityManager(new RMISecurityManager());
    System.setProperty("java.rmi.server.codebase", Main.CODE_URL);
    int port = Main.PORT_Name;
    try {
      Main.startRegistry(0);
      Naming.rebind(Main.BASE_URL + "Name", new NameRmiServer(port));
    }catch (RemoteException e) {
      logger.warn("RemoteException:" + e);
    }catch (MalformedURLException e) {
      logger.warn("MalformedURLException: " + e);
    }catch (Exception e) {
      e.printStackTrace();
    }
  }
}
