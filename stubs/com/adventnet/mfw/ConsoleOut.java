// Stand-in for the server framework's ConsoleOut, which can't be had here: only what PMPStarter calls.
package com.adventnet.mfw;

public class ConsoleOut {

    public static void println(String message)
    {
        System.out.println(message);
    }
}
