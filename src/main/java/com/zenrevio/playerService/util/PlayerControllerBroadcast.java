/*
 * Toggles playback on the service that HomeActivity holds, and ignores the broadcast when no
 * service is published.
 */
package com.zenrevio.playerService.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrevio.hitmusicnetwork.HomeActivity;
import com.zenrevio.playerService.FgRadioService;

/**
 * The notification's play/pause button: stops a playing radio and resumes a stopped one.
 */
public class PlayerControllerBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The field is read once into a local, so a disconnect that clears it cannot turn it null
        // between the check and the calls.
        FgRadioService radioManager = HomeActivity.mRadioManager;
        if (radioManager == null)
            return;
        if (radioManager.isPlaying())
            radioManager.stopRadio();
        else
            radioManager.resume();
    }
}
