/*
 * Exercises FgRadioService's public controls against the local StationServer. Each test starts
 * from the base class's freshly created service with the Recorder attached. Because ExoPlayer
 * reports state from its own threads, each test waits with pumpUntil before asserting. Events are
 * cleared before an action so that the asserts see only what that action caused, and tests that
 * change DataManager.Urls rely on the base class to restore it.
 */
package com.zenrevio.playerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.reliastream.JeffBurgess2.R;
import com.zenrevio.hitmusicnetwork.DataManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;

public class PlaybackTest extends RadioServiceTestBase {
    @Test
    public void playsStreamWithNotificationAndIgnoresNullUrl() {
        playAndWait(station.url("/live"));

        // subList(0, 2) because metadata events may follow once the ICY title arrives.
        assertEquals(Arrays.asList("loading", "started"), events.subList(0, 2));
        assertEquals(FgRadioService.CHANNEL_ID, notification().getChannelId());
        TextView line1 = notificationView().findViewById(R.id.notify_line1);
        // Before any track info is set, the first line shows the app name.
        assertEquals(service.getString(R.string.app_name), line1.getText().toString());
        // While playing, the button shows the pause image.
        assertEquals(R.drawable.btn_playback_pause, buttonImage());
        // Playing must also have sent an ACTION_MEDIAPLAYER_STOP broadcast, searched among all
        // broadcasts the application sent.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> FgRadioService.ACTION_MEDIAPLAYER_STOP.equals(i.getAction())));

        events.clear();
        // A null URL is a no-op: it fires no event and leaves playback and mRadioUrl untouched.
        service.playRadio(null);
        assertTrue(events.isEmpty());
        assertTrue(service.isPlaying());
        assertEquals(station.url("/live"), service.mRadioUrl);
    }

    @Test
    public void playsTheStreamNamedInPlaylistsAndNothingForAnEmptyOne() {
        // Each playlist kind names /live, so the address played must be /live itself and not the
        // playlist's URL.
        for (String suffix : new String[]{".pls", ".ram", ".wax"}) {
            events.clear();
            service.playRadio(station.url("/live" + suffix));
            pumpUntil("the stream of " + suffix, () -> events.contains("started") && service.isPlaying());
            assertEquals(station.url("/live"), service.mRadioUrl);
            service.stopRadio();
        }

        // The cast holds because AsyncTask's pool is a ThreadPoolExecutor. Its completed-task
        // count shows when the decode has finished, since no event reports an empty playlist.
        ThreadPoolExecutor decoders = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long decoded = decoders.getCompletedTaskCount();
        events.clear();
        service.playRadio(station.url("/none.pls"));
        pumpUntil("the empty playlist's download", () -> decoders.getCompletedTaskCount() > decoded);
        // Runs whatever the finished task posted to the main looper before the result is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // One "loading" from the request, and mRadioUrl still holds the /live left by the loop: an
        // empty playlist starts nothing new.
        assertEquals(1, Collections.frequency(events, "loading"));
        assertEquals(station.url("/live"), service.mRadioUrl);
    }

    @Test
    public void switchesToAnotherStation() {
        playAndWait(station.url("/live"));
        events.clear();
        // Switching is a plain playRadio while playing, with no stop first.
        service.playRadio(station.url("/live2"));
        pumpUntil("the second station", () -> events.contains("started") && service.isPlaying());
        assertEquals(station.url("/live2"), service.mRadioUrl);
    }

    @Test
    public void stopShowsPlayButtonAndArmsNoRecovery() {
        playAndWait(station.url("/live"));
        events.clear();
        // A requested stop reports only "stopped" and, unlike an error, schedules no recovery
        // alarm.
        service.stopRadio();

        assertEquals(Arrays.asList("stopped"), events);
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.btn_playback_play, buttonImage());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void resumePlaysFirstStationThenTheLastUrl() {
        // Nothing has been played yet, so resume falls back to DataManager.Urls[0], which is
        // /live2.
        DataManager.Urls = new String[]{station.url("/live2")};
        service.resume();
        pumpUntil("the first station", service::isPlaying);
        assertEquals(station.url("/live2"), service.mRadioUrl);

        service.stopRadio();
        DataManager.Urls = new String[]{station.url("/live")};
        // A URL has been played now, so resume prefers it over the new Urls[0]: /live2 again, not
        // /live.
        service.resume();
        pumpUntil("the same station again", service::isPlaying);
        assertEquals(station.url("/live2"), service.mRadioUrl);
    }

    @Test
    public void destroyRemovesNotificationStopsAndLeavesForeground() {
        // Counted before playing so that the wait can tell when the player's playback thread has
        // ended after destroy.
        long threads = playbackThreads();
        playAndWait(station.url("/live"));
        controller.destroy();
        pumpUntil("the player's release", () -> playbackThreads() == threads);

        assertTrue(shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertFalse(service.isPlaying());
        // Destroy must both leave the foreground state and stop the service itself.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void streamTitleReachesListenersAndLocalBroadcast() {
        Recorder other = new Recorder();
        // Registered and then unregistered, so this listener must receive nothing.
        service.registerListener(other);
        service.unregisterListener(other);
        Intent[] received = new Intent[1];
        // LocalBroadcastManager delivers through the main looper, so the pump below is what lets
        // this receiver run.
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = intent;
            }
        }, new IntentFilter("player-update-notification"));

        playAndWait(station.url("/live"));
        pumpUntil("the title", () -> events.contains("StreamTitle=" + TITLE) && received[0] != null);
        // The extra "s" carries the metadata key and "s2" carries its value.
        assertEquals("StreamTitle", received[0].getStringExtra("s"));
        assertEquals(TITLE, received[0].getStringExtra("s2"));
        assertTrue(other.events.isEmpty());
    }

    @Test
    public void errorStopsAndArmsRecovery() {
        long threads = playbackThreads();
        // StationServer answers /gone with 404, so the player fails to open it.
        service.playRadio(station.url("/gone"));
        pumpUntil("the error", () -> events.contains("error"));
        pumpUntil("the failed player's release", () -> playbackThreads() == threads + 1);

        // After an error the state is STOPPED, the same as after a requested stop.
        assertEquals(FgRadioService.State.STOPPED, service.mRadioState);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The alarm repeats every 5000 ms and is a wall-clock alarm that wakes the device, until
        // something cancels it.
        assertEquals(5000, alarm.interval);
    }

    @Test
    public void loggingWritesOnlyWhenOn() {
        try {
            // The finally block switches logging off even when an assert fails, so no logging
            // state outlives the test.
            service.setLogging(true);
            playAndWait(station.url("/live"));
            // Logging goes to the tag "RadioManager" at verbose level.
            assertTrue(ShadowLog.getLogsForTag("RadioManager").stream()
                    .anyMatch(l -> l.msg.equals("RadioPlayerService : Play requested.") && l.type == Log.VERBOSE));

            service.setLogging(false);
            // reset drops the earlier logs, so the empty check sees only what the stop wrote.
            ShadowLog.reset();
            service.stopRadio();
            assertTrue(ShadowLog.getLogsForTag("RadioManager").isEmpty());
        } finally {
            service.setLogging(false);
        }
    }
}
