/*
 * Launches a command-line utility. main checks the class name, initialises logging and builds a
 * class loader over the jars, zips and directories that conf/classpath.conf lists under the
 * server.home system property. It then passes the class name, method "main" and the trailing
 * arguments to a PMPShell implementation loaded through that loader. LoadAllJars must run before
 * that load, since it installs the loader as the thread's context class loader, and isJARsLoaded
 * keeps the build to one per run.
 */
package com.adventnet.pmp;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.logging.LoggerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PMPStarter {

    private static boolean isJARsLoaded = false;
    /**
     * Assigned only in callPMPUtilityClass; getPMPShellServerInstance reads it but never stores
     * into it, so each call there while it is null creates a new instance.
     */
    private static PMPShell pmpShellServer = null;
    private static final String PMPSHELLIMPLCLASS = "com.adventnet.passtrix.PMPShellImpl";
    
    private static Logger log = Logger.getLogger(PMPStarter.class.getName());

    public static void main(String[] args) throws Exception
    {
        String javaClassName = (args.length >= 1) ? args[0] : null;
        if (!isValid(javaClassName)) {
            ConsoleOut.println("Provide a valid input...");
            return;
        }
        // The optional second argument names the log; with none, the prefix becomes "pmpshell_"
        // once the underscore is appended.
        String logFileName = (args.length > 1) ? args[1] : "pmpshell";
        logFileName = logFileName+"_";
        LoggerUtil.initLog(logFileName);
        LoadAllJars();
        // The full args array is passed; constructInputParams later drops the class and log names.
        callPMPUtilityClass(javaClassName, "main", args);
    }
    
    public static void callPMPUtilityClass(String className, String methodName, String[] args) throws Exception
    {
        try {
            pmpShellServer = getPMPShellServerInstance();
            Properties input = new Properties();
            input.setProperty("METHODNAME", methodName);
            String[] inputParams = constructInputParams(args);
            // Stored with put rather than setProperty because the value is a String array, not a
            // String.
            input.put("ARGS", inputParams);
            pmpShellServer.invokePMPUtilityClass(className, input);
        } catch (Throwable ex) {
            ex.printStackTrace();
            ConsoleOut.println("\n Problem while invoking PMP Utility "+className+" - "+methodName);
            log.log(Level.SEVERE, "Problem while invoking PMP Utility "+className+" - "+methodName, ex);
            // Any failure, including one thrown by the utility itself, ends the process with a
            // non-zero status.
            System.exit(-1);
        }
    }
    
    public static PMPShell getPMPShellServerInstance() throws Exception
    {
        // Ensures the context class loader is the jar loader before it is cast to URLClassLoader
        // below.
        LoadAllJars(); 
        if (pmpShellServer == null) {
            URLClassLoader ucl = (URLClassLoader)Thread.currentThread().getContextClassLoader();
            Class<?> pmpServerClass = ucl.loadClass(PMPSHELLIMPLCLASS);
            return (PMPShell) pmpServerClass.newInstance();
        } else {
            log.log(Level.INFO, "PMPShell Server instance already created.");
            return getShellInstance();
        }
    }
    
    public static PMPShell getShellInstance(){
        return pmpShellServer;
    }
    
    public static boolean isValid(Object value){
        // The literal text "null" counts as missing, like a real null or an empty string.
        if ( value == null || value.equals("null") || value.equals("") ) 
            return false;
        return true;
    }
    
    private static void LoadAllJars() throws Exception {
        if (!isJARsLoaded) {
            List<URL> jarsList = getAllJarURLs();
            URLClassLoader ucl = new URLClassLoader(jarsList.toArray(new URL[0]));
            // The new loader's parent is the system class loader, so classes already on the launch
            // classpath stay visible.
            Thread.currentThread().setContextClassLoader(ucl); 
            isJARsLoaded = true;
        }
    }
    
    // Collects the jars, zips and sub-directories of every directory listed in conf/classpath.conf
    private static List<URL> getAllJarURLs() throws Exception{
        String classpathFile = System.getProperty("server.home")+File.separator+"conf"+File.separator+"classpath.conf";
        FileInputStream fis = null;
        List<URL> jarsToLoad = new ArrayList<>();
        Properties cpProps = new Properties();
        try {
            // A missing classpath.conf throws FileNotFoundException, which propagates out of main.
            fis = new FileInputStream(new File(classpathFile));
            cpProps.load(fis);
        } finally {
            if(fis != null)
                fis.close();
        }
        for (Enumeration<?> enu = cpProps.propertyNames(); enu.hasMoreElements();) {
            // Keys are ignored; each value is a directory path relative to server.home.
            String dirName = cpProps.getProperty((String)enu.nextElement());
            File jarsDir = new File(System.getProperty("server.home")+File.separator+dirName);
            File[] filesInDir = jarsDir.listFiles();
            // listFiles returns null for a missing path or a non-directory, so such entries are
            // skipped silently.
            if (filesInDir == null) {
                continue;
            }
            for (File file : filesInDir) {
                if (file.getName().endsWith(".jar") || file.getName().endsWith(".zip")) {
                    jarsToLoad.add(new URL("file", null, file.getCanonicalPath()));
                }
                if (file.isDirectory()) {
                    // URLClassLoader treats a URL ending in "/" as a directory of classes rather
                    // than as a jar file.
                    jarsToLoad.add(new URL("file", null, file.getCanonicalPath() + File.separator));
                }
            }
        }
        return jarsToLoad;
    }
    
    // Drops the first two arguments (class name and log file name)
    private static String[] constructInputParams(String[] params){
        
        // For args ["Tool", "log", "a", "b"] this yields ["a", "b"]; with one or two args the
        // result is empty.
        String[] inputParams = ((params != null) && (params.length > 1)) ? new String[params.length - 2] : new String[0];
        
        if ((inputParams != null) && (inputParams.length > 0)) {
            for (int i=0; i <= (inputParams.length - 1); i++) {
                inputParams[i] = params[i+2];
            }
        }
        return inputParams;
    }
}
