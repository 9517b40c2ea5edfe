/*
 * Sends a message to Android's debug log and writes a null message as the text "null".
 */
package com.zenrevio.hitmusicnetwork;

import android.util.Log;

public class Konstants {
    /**
     * The developer log. The message may be null, as an exception's message can be.
     */
    public static void DevLog(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
