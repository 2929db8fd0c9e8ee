/*
 * Process-wide holder for the running portlet's setup. A lazily created singleton keeps the
 * params, the init hooks and the SMS sender installed through the protected use* methods, and
 * static helpers read and write a shared name-to-object map. sendSMS relays messages, such as
 * LinkletGeneric's warnings, to the configured sender.
 */
package com.bs.portlet;

import com.bs.utils.SendSMInf;

import java.util.Hashtable;
import java.util.Map;

public class PortletContext {
    public static final String VN_CONFIG = "runner.properties";

    private static PortletContext instance = null;

    private PortletParams  params       = null;
    private InitInf        myInit       = null;
    private InitInf        runner       = null;
    private SendSMInf      sender       = null;
    /**
     * Static, so every instance sees the same map; Hashtable rejects null names and values.
     */
    private static Map     vars         = new Hashtable();

    /**
     * Cached by the first sendSMS call that finds a sender; a later useSender call doesn't change
     * it.
     */
    private static SendSMInf defaultSender = null;

    private PortletContext() { }

    public String getConfig() {
        // Reads the system property named runner.properties; null if it isn't set.
        return System.getProperty(VN_CONFIG);
    }

    public static PortletContext getInstance() {
        if(instance == null) {
            instance = new PortletContext();
        }
        return instance;
    }

    public static int getInt(String name) {
        Object strObj = getObj(name);
        if(strObj != null) {
            // Expects the stored value to be a String: an absent name gives 0, a non-numeric
            // string throws NumberFormatException and any other type throws ClassCastException.
            return Integer.parseInt((String)strObj);
        }
        return 0;
    }

    public PortletThreads getMTPool() {
        return PortletThreads.getInstance();
    }

    public InitInf getMyInit() { return myInit; }

    public Map getMyVars() { return vars; }

    public static Object getObj(String name) {
        return getInstance().getMyVars().get(name);
    }

    public PortletParams getParams() { return params; }

    public InitInf getRunner() { return runner; }

    public SendSMInf getSender() { return sender; }

    public static String getStr(String name) {
        Object strObj = getObj(name);
        if(strObj != null) {
            return (String)strObj;
        }
        return null;
    }

    public static boolean sendSMS(int type, String msg) throws Exception {
        if(defaultSender == null)
            defaultSender = getInstance().getSender();
        if(defaultSender != null) {
            // When no sender has been set, nothing is sent and false is returned.
            defaultSender.sendSM(null, type, msg);
            return true;
        }
        return false;
    }

    public static void setObj(String name, Object obj) {
        getInstance().getMyVars().put(name, obj);
    }

    protected void useMyInit(InitInf initInf) { myInit = initInf; }

    protected void useParams(PortletParams ctxParams) { params = ctxParams; }

    protected void useRunner(InitInf initInf) { runner = initInf; }

    protected void useSender(SendSMInf sendSMInf) {
        sender = sendSMInf;
    }
}
