// Stand-in for the server framework's LoggerUtil, which can't be had here: only what PMPStarter calls.
package com.adventnet.mfw.logging;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LoggerUtil {

    // Sends the run's java.util.logging records to <server.home>/logs/<prefix>0.txt
    public static void initLog(String prefix) throws Exception
    {
        File logsDir = new File(System.getProperty("server.home"), "logs");
        logsDir.mkdirs();
        FileHandler handler = new FileHandler(logsDir.getPath() + File.separator + prefix + "%g.txt");
        handler.setFormatter(new SimpleFormatter());
        Logger.getLogger("").addHandler(handler);
    }
}
