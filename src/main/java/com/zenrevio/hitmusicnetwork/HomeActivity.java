/*
 * Starts FgRadioService as a foreground service with the first station's address, then binds to it
 * so that the connection callback can publish the service through the static mRadioManager.
 * PlayerControllerBroadcast and the tests read that field. Because the service is started as well
 * as bound, unbinding in onDestroy does not by itself end it.
 */
package com.zenrevio.hitmusicnetwork;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.zenrevio.playerService.FgRadioService;

/**
 * The app's start: plays the first station in FgRadioService and keeps the bound service in
 * mRadioManager.
 */
public class HomeActivity extends Activity {
    public static FgRadioService mRadioManager;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mRadioManager = ((FgRadioService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the connection is lost, such as when the service's
            // process dies, and not on a normal unbind.
            mRadioManager = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, FgRadioService.class);
        // Urls must hold at least one entry, or this throws ArrayIndexOutOfBoundsException before
        // anything starts.
        intent.putExtra("inputExtra", DataManager.Urls[0]);
        ContextCompat.startForegroundService(this, intent);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(mConnection);
        super.onDestroy();
    }
}
