/*
 * Loads the named class through the thread's context class loader and calls its public static
 * method named by METHODNAME, passing ARGS as the single String[] argument.
 */
package com.adventnet.passtrix;

import com.adventnet.pmp.PMPShell;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

public class PMPShellImpl implements PMPShell {

    public void invokePMPUtilityClass(String className, Properties input) throws Throwable
    {
        Class<?> utilityClass = Thread.currentThread().getContextClassLoader().loadClass(className);
        Method method = utilityClass.getMethod(input.getProperty("METHODNAME"), String[].class);
        try {
            // The Object cast passes the array as one argument instead of spreading it as varargs,
            // and the null receiver means only a static method can be called.
            method.invoke(null, (Object) input.get("ARGS"));
        } catch (InvocationTargetException ex) {
            // Unwrapping lets callers see the utility's own exception rather than the reflection
            // wrapper.
            throw ex.getCause();
        }
    }
}
