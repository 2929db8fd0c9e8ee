/*
 * Loads application classes from source files under the working directory: when
 * UtilFile.isModified reports a change, it compiles the .java file to its .class and then defines
 * the class from the class bytes. Names under the listed library prefixes bypass this and come
 * from the system loader. findClass chooses between fresh bytes from loadCompiled, a class this
 * loader already defined, or bytes from the static classCache, which all instances share. Because
 * loadClass is overridden without parent delegation, classes that the loaded code references also
 * pass through findClass.
 */
package com.bs.portlet;

import com.bs.utils.Util;
import com.bs.utils.UtilFile;
import com.bs.utils.UtilLog;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

public class PortletClassLoader3 extends ClassLoader {
    private static UtilLog log   = new UtilLog("CCL/PCL");

    /**
     * Keyed by class name and shared by all loaders, so a loader created to replace one that hit a
     * LinkageError reuses the bytes its predecessor read.
     */
    private static Map classCache = new Hashtable();

    private String className = null;

    /**
     * Per instance, so a fresh loader tries in-process compiling again.
     */
    private boolean useJit = true;

    public PortletClassLoader3() {
        className = Util.TrimClassName(getClass().getName());
        log.debug("new " + className);
    }

    /**
     * Compiles in process first; falls back to an external javac,
     * after which in-process compiling is no longer tried.
     */
    private boolean compileFile(String sourceFile) throws IOException {
        boolean ok = false;
        if(useJit) ok = compileInProcess(sourceFile);
        if( !ok) {
            ok = compileExternal(sourceFile);
            if(useJit) {
                useJit = false;
                log.debug("set JIT = " + useJit);
            }
        }
        return ok;
    }

    /**
     * Calls the in-process javac through reflection, with diagnostics printed to standard output.
     * A compile error, or any failure to find or invoke it, returns false.
     */
    private boolean compileInProcess(String sourceFile) {
        try {
            // Found by reflection; when the compiler isn't on the class path, findSystemClass
            // throws, this method returns false and compileFile falls back to the external javac.
            Class clazz  = findSystemClass("com.sun.tools.javac.Main");
            String[] sa = new String[] { sourceFile };
            PrintWriter pw = new PrintWriter(System.out);
            // The parameter types must match compile(String[], PrintWriter) exactly for getMethod
            // to find it.
            Class[]  cins = new Class[] { sa.getClass(), pw.getClass() };
            Object[] cinv = new Object[] { sa, pw };
            java.lang.reflect.Method method = clazz.getMethod("compile", cins);
            Object status = method.invoke(null, cinv);
            // javac's compile returns 0 on success.
            return ((Integer) status).intValue() == 0;
        } catch(Exception e) {
            return false;
        }
    }

    private boolean compileExternal(String sourceFile) throws IOException {
        // Passing the platform file.encoding makes javac read sources in the same encoding the JVM
        // uses by default.
        String enc = System.getProperty("file.encoding");
        String[] cmd = new String[] { "javac", "-encoding", enc, sourceFile };

        Process process = null;
        int     exit    = 0;
        int     ch;
        DataInputStream stream = null;

        try {
            process = Runtime.getRuntime().exec(cmd, null, null);

            stream = new DataInputStream(
                new BufferedInputStream(process.getErrorStream()));
            // javac's error stream is drained and echoed before waitFor, so the process can't
            // stall on a full pipe.
            while ( (ch = stream.read()) != -1) {
                System.out.print( (char) ch);
            }
            process.waitFor();
            exit = process.exitValue();
        } catch (InterruptedException e) {
            log.warn(e.toString());
        } finally {
            if (stream != null)
                stream.close();
            if (process != null) {
                process.getInputStream().close();
                process.getOutputStream().close();
                process.destroy();
            }
        }
        return exit == 0;
    }

    private byte[] readFile(String sourceFile) throws IOException {
        File f = new File(sourceFile);
        long len = f.length();
        // The array is sized from the file length and must be filled by one read; a short read
        // raises IOException, which callers turn into ClassNotFoundException.
        byte[] bytes = new byte[ (int) len];
        FileInputStream stream = new FileInputStream(sourceFile);

        try {
            int read;
            if ( (read = stream.read(bytes)) != len) {
                throw new IOException("Can't read all, " + read + " != " + len);
            }
        } finally {
            stream.close();
        }

        return bytes;
    }

    /**
     * Compiles the source file if needed and reads the class file
     * into the cache when it was modified.
     *
     * @param className name of the class
     * @return the class bytes, or null if the class file was not modified
     * @throws ClassNotFoundException if compiling or reading fails
     */

    private byte[] loadCompiled(String className) throws ClassNotFoundException {
        // For example, app.Job maps to app/Job.java and app/Job.class, relative to the working
        // directory.
        String fileName = className.replace('.', File.separatorChar);
        String sourceFile = fileName + ".java";
        String classFile = fileName + ".class";
        byte[] bytes = null;

        // A failed compile ends the load with ClassNotFoundException, which findClass answers with
        // a system-loader lookup.
        if (UtilFile.isModified(sourceFile, classFile)) {
            log.debug("JC: "+sourceFile);
            try {
                if ( !compileFile(sourceFile))
                    throw new ClassNotFoundException(
                        "Compile failed: "+ sourceFile);
            } catch (IOException e) {
                throw new ClassNotFoundException(e.toString());
            }
        }

        if (UtilFile.isModified(classFile)) {
            log.debug("CL: "+classFile);
            try {
                // Load cache
                bytes = readFile(classFile);
                // The cache is filled before findClass defines the class, so if defineClass then
                // throws a LinkageError, the replacement loader finds these bytes.
                classCache.put(className, bytes);
            } catch (IOException e) {
                throw new ClassNotFoundException(e.toString());
            }
        }
        return bytes;
    }

    private byte[] readClassBytes(String className) throws ClassNotFoundException {
        // Cached bytes are preferred; the class file is read only on a cache miss.
        byte[] bytes = (byte[]) classCache.get(className);
        if (bytes == null) {
            try {
                String fileName = className.replace('.', File.separatorChar);
                String classFile = fileName + ".class";
                bytes = readFile(classFile);
                classCache.put(className, bytes);
            } catch (IOException e) {
                throw new ClassNotFoundException(e.toString());
            }
        }
        return bytes;
    }

    /**
     * A prefix match sends the name to the system loader, e.g. java.util.Map or com.bs.utils.Util;
     * any other name, such as app.Job, is compiled and loaded here.
     */
    private boolean isSystemClass(String name) {
        String[] systemPrefixes = {
            "java.", "javax.", "org.",
            "com.bs.portlet.", "com.bs.utils.", "com.bs.rmi.",
            "com.bs.mpsp.common.", "com.bs.mpsp.ussd.", "com.bs.mpsp.cmpp.",
            "com.bs.mpsp.smpp.",   "com.bs.mpsp.dbs.",
        };

        boolean isSysClass = false;
        for (int i = 0; i < systemPrefixes.length; i++)
            isSysClass = isSysClass || name.startsWith(systemPrefixes[i]);
        return isSysClass;
    }

    protected String converName(String className) {
        StringBuffer out = new StringBuffer();
        String fileName = className.replace('.', File.separatorChar);

        out.append("c:");
        out.append(File.separator + fileName);
        return out.toString();
    }

    protected void finalize() {
        log.debug("* " + className);
    }

    public Class findClass(String className) throws ClassNotFoundException {
        Class clazz = null;

        if(isSystemClass(className)) {
            return findSystemClass(className);
        }
        try {
             byte[] bytes = loadCompiled(className);
             Class  clzLoaded = findLoadedClass(className);
             // With no new bytes and no class defined yet, the cached or on-disk bytes are read;
             // with no new bytes but a class defined, that class is reused. New bytes are always
             // defined again, which throws LinkageError if this loader already holds the name;
             // being an Error, it escapes the catch clauses below and reaches
             // PortletClass.loadByLoader.
             boolean blnNewFile   = bytes != null;
             boolean blnLoaded    = clzLoaded != null;

             if     (!blnNewFile && !blnLoaded) {
                 bytes = readClassBytes(className);
                 clazz = defineClass(className, bytes, 0, bytes.length);

             } else if (!blnNewFile && blnLoaded) {
                 clazz = clzLoaded;

             } else { // blnNewFile
                 clazz = defineClass(className, bytes, 0, bytes.length);
             }
        } catch (ClassNotFoundException e) {
                 // Compile and read failures fall through to the system loader.
                 clazz = null;
        } catch (Exception e) {
            log.warn(e.toString());
        }

        if (clazz == null)
            clazz = findSystemClass(className);
        if (clazz == null)
            throw new ClassNotFoundException(className);
        return clazz;
    }

    public URL findResource(String name) {
        URL result = null;
        try {
            // When the parent lookup finds nothing, a file: URL built straight from the name is
            // returned.
            result = super.findResource(name);
            if (result == null)
                result = new URL("file:"+name);
        } catch (MalformedURLException e) {
            log.err("findResource: " + e);
        }
        return result;
    }

    /**
     * @param cname name of the class
     * @return true if this loader has already loaded the class
     */
    protected boolean isDefined(String cname) {
        return findLoadedClass(cname) != null;
    }

    /**
     * Load named class, compiling from sourcecode if necessary.
     *
     * @see java.lang.ClassLoader#loadClass(java.lang.String, boolean)
     *
     * @param className
     * The binary name of the Class to load
     *
     * @param resolve
     * If true, resolve Class.
     *
     * @return Class
     *
     * @throws ClassNotFoundException
     * If couldn't find class
     */
    public Class loadClass(String className, boolean resolve)
            throws ClassNotFoundException, java.lang.LinkageError {
        Class clazz;

        // Only classes that findClass returns are resolved; the parent loader is never consulted
        // first.
        if ( (clazz = findClass(className)) != null && resolve)
            resolveClass(clazz);
        return clazz;
    }
}
