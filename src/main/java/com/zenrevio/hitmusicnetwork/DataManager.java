/*
 * A mutable static array, so assigning a new one changes the stations for every later reader.
 */
package com.zenrevio.hitmusicnetwork;

public class DataManager {
    /**
     * The stations' stream addresses; the first one plays at start. A run or a test points it at
     * a server of its own.
     */
    public static String[] Urls = {"https://stream.radio.example/live"};
}
