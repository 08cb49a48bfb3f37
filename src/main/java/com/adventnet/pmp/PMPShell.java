/*
 * Contract for running a named utility class with property-based input.
 */
package com.adventnet.pmp;

import java.util.Properties;

public interface PMPShell {
    public void invokePMPUtilityClass(String className, Properties input) throws Throwable;
}
