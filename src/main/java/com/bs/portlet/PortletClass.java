/*
 * Static entry point to the compiling loader: forName and newInstance4 load through one shared
 * PortletClassLoader3, while newInstance0 uses Class.forName and never compiles. The shared loader
 * is created on first use, replaced on every getBundle call and replaced after a LinkageError, so
 * a changed class can be defined again in a fresh loader.
 */
package com.bs.portlet;

import java.util.Locale;
import java.util.ResourceBundle;

public class PortletClass extends ClassLoader {
    private static PortletClassLoader3 loader = null;

    private static Class loadSystemClass(String className)
            throws ClassNotFoundException {
        return Class.forName(className);
    }

    private static Class loadByLoader(String className)
        throws ClassNotFoundException
    {
        // A LinkageError, such as one from defining a name this loader already defined, is
        // answered by discarding the loader and retrying once in a new one; a second LinkageError
        // propagates.
        if(loader == null) loader = new PortletClassLoader3();
        Class clazz = null;
        try {
            clazz = loader.findClass(className);
        } catch(LinkageError e) {
            loader = new PortletClassLoader3();
            clazz = loader.findClass(className);
        }

        if(clazz == null) {

            throw new ClassNotFoundException(
                "PCL.forName4("+className+")");
        }
        return clazz;
    }

    public static synchronized Class forName(String className)
            throws ClassNotFoundException {
        return loadByLoader(className);
    }

    public static synchronized ResourceBundle getBundle(String name) {
        // Each call starts a new shared loader, so later forName calls load classes afresh;
        // bundles are looked up for Locale.PRC.
        loader = new PortletClassLoader3();
        return ResourceBundle.getBundle(name, Locale.PRC, loader);
    }

    public static Object newInstance0(String className)
            throws ClassNotFoundException,
                InstantiationException,
                IllegalAccessException {
        // Class.forName uses the loader of this class, so no compiling happens.
        return loadSystemClass(className).newInstance();
    }

    /**
     * Goes through the compiling loader under the lock that forName holds.
     */
    public static Object newInstance4(String className)
            throws ClassNotFoundException,
                InstantiationException,
                IllegalAccessException {
        return forName(className).newInstance();
    }
}
