/*
 * Player callbacks; the tests' Recorder logs each one as a string such as "loading" or
 * "key=value".
 */
package com.zenrevio.playerService;

/**
 * Told by FgRadioService of the player's state and of the stream's metadata.
 */
public interface RadioListener {
    void onRadioLoading();

    void onRadioStarted();

    void onRadioStopped();

    void onMetaDataReceived(String key, String value);

    void onError();
}
