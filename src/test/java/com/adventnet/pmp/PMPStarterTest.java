/*
 * Tests PMPStarter both in-process and in a child JVM, against one temporary server.home built
 * once before all tests and shared through the server.home property. Echo is the utility the
 * starter is pointed at. Its main prints and logs its arguments, or throws when given "boom", and
 * its other method stores them. The run helper launches the child JVM, checks its exit status and
 * returns its combined output.
 */
package com.adventnet.pmp;

import com.adventnet.passtrix.PMPShellImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PMPStarterTest {

    private static Path home;

    public static class Echo {
        /**
         * Static so a test can read what other received after a direct call.
         */
        static String[] received;

        public static void main(String[] args)
        {
            // Lets the failure test force an exception inside the utility.
            if (Arrays.asList(args).contains("boom")) {
                throw new IllegalStateException("utility failed");
            }
            // The logging test searches the log files for this record.
            Logger.getLogger("Echo").info("echo record");
            System.out.println("args=" + Arrays.toString(args));
        }

        public static void other(String[] args)
        {
            received = args;
        }
    }

    // server.home with lib/ (a jar, a zip, a text file, and the test classes as a sub-folder) and a missing entry
    @BeforeClass
    public static void makeServerHome() throws Exception
    {
        home = Files.createTempDirectory("pmphome");
        Path lib = Files.createDirectories(home.resolve("lib"));
        Files.createDirectories(home.resolve("conf"));
        // "gone" names a folder that is never created, so the expected URL list shows it
        // contributes nothing.
        Files.write(home.resolve("conf/classpath.conf"), Arrays.asList("lib=lib", "gone=missing"));
        // c.txt exists so the classpath test can show that a file that is neither a jar nor a zip
        // is left out.
        for (String name : new String[] {"a.jar", "b.zip", "c.txt"}) {
            Files.createFile(lib.resolve(name));
        }
        // The child's -cp holds only target/classes, so Echo is reachable only through this link
        // under lib, via the loader built from classpath.conf.
        Files.createSymbolicLink(lib.resolve("classes"), Paths.get("target/test-classes").toAbsolutePath());
        System.setProperty("server.home", home.toString());
    }

    private static String run(int expectedStatus, String... args) throws Exception
    {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-Dserver.home=" + home,
                "-cp", Paths.get("target/classes").toAbsolutePath().toString(), PMPStarter.class.getName()));
        command.addAll(Arrays.asList(args));
        // Merging stderr lets assertions see stack traces.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read fully before waitFor so the child never blocks on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        // The output is the assertion message, so a wrong status shows what the child printed.
        assertEquals(output, expectedStatus, process.waitFor());
        return output;
    }

    @Test
    public void refusesMissingOrEmptyClassName() throws Exception
    {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            PMPStarter.main(new String[0]);
            // The literal "null" is refused the same way as an empty name.
            PMPStarter.main(new String[] {"null", "log", "a"});
            PMPStarter.main(new String[] {"", "log", "a"});
        } finally {
            System.setOut(console);
        }
        String refused = "Provide a valid input..." + System.lineSeparator();
        assertEquals(refused + refused + refused, out.toString());
    }

    @Test
    public void runHandsUtilityArgumentsFromThirdOn() throws Exception
    {
        // "run" is the log name; only arguments from the third on reach main, and "b c" stays one
        // argument.
        assertTrue(run(0, Echo.class.getName(), "run", "a", "b c").contains("args=[a, b c]"));
    }

    @Test
    public void classpathConfListsJarsZipsAndFolders() throws Exception
    {
        PMPStarter.getPMPShellServerInstance();
        URLClassLoader loader = (URLClassLoader) Thread.currentThread().getContextClassLoader();
        // Canonical paths keep the comparison in the form the loader's URLs are expected to use.
        String base = home.toFile().getCanonicalPath() + "/lib/";
        String classes = new File("target/test-classes").getCanonicalPath() + "/";
        List<String> expected = Arrays.asList(base + "a.jar", base + "b.zip", classes);
        List<String> urls = new ArrayList<>();
        for (URL url : loader.getURLs()) {
            urls.add(url.getPath());
        }
        // Equal size plus containsAll means exactly these three entries.
        assertEquals(expected.size(), urls.size());
        assertTrue(urls.containsAll(expected));
    }

    @Test
    public void logFileTakesTheLogName() throws Exception
    {
        run(0, Echo.class.getName(), "audit", "x");
        // Without a log name the expected log file is pmpshell_0.txt; FileHandler's %g gives
        // generation 0.
        run(0, Echo.class.getName());
        for (String name : new String[] {"audit_0.txt", "pmpshell_0.txt"}) {
            assertTrue(new String(Files.readAllBytes(home.resolve("logs").resolve(name))).contains("echo record"));
        }
    }

    @Test
    public void failuresEndWithStatus255AndTheCause() throws Exception
    {
        // "main" is the method expected when none is given.
        String output = run(255, "NoSuchUtility");
        assertTrue(output.contains("Problem while invoking PMP Utility NoSuchUtility - main"));
        assertTrue(output.contains("ClassNotFoundException: NoSuchUtility"));
        output = run(255, Echo.class.getName(), "log", "boom");
        assertTrue(output.contains("Problem while invoking PMP Utility " + Echo.class.getName() + " - main"));
        // The leading newline checks that the unwrapped cause starts its own line.
        assertTrue(output.contains("\njava.lang.IllegalStateException: utility failed"));
    }

    @Test
    public void callPMPUtilityClassRunsTheNamedMethod() throws Exception
    {
        // The first two array elements, class name and log name, are dropped, so received is p and
        // q.
        PMPStarter.callPMPUtilityClass(Echo.class.getName(), "other", new String[] {"cls", "log", "p", "q"});
        assertArrayEquals(new String[] {"p", "q"}, Echo.received);
        assertTrue(PMPStarter.getShellInstance() instanceof PMPShellImpl);
    }
}
