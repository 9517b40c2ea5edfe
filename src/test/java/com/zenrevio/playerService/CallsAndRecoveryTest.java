/*
 * Checks how the service reacts to phone-call states and to the recovery alarm. setCallState
 * notifies registered call listeners, and each step idles or pumps the main looper so that those
 * callbacks run before the asserts. Only a stream that a call or a failure interrupted may be
 * restarted, never one stopped on request, and destroy must leave no listener, alarm or alarm
 * receiver behind.
 */
package com.zenrevio.playerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTelephonyManager;

public class CallsAndRecoveryTest extends RadioServiceTestBase {
    @Test
    public void callsStopThePlayingStreamAndIdleResumesOnlyAnInterruptedOne() {
        ShadowTelephonyManager phone = shadowOf(service.getSystemService(TelephonyManager.class));
        playAndWait(station.url("/live"));
        service.stopRadio();
        events.clear();
        // IDLE after a requested stop must start nothing; no "loading" event after the idle shows
        // that no play request was made.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("loading"));

        playAndWait(station.url("/live"));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        pumpUntil("the stop for the ringing", () -> !service.isPlaying());
        // This flag marks a stop caused by the call, which is the only kind of stop that the later
        // IDLE resumes.
        assertTrue(service.isInterrupted);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        pumpUntil("the same stream after the call", service::isPlaying);
        // The resumed stream must be the interrupted one, not the DataManager.Urls default.
        assertEquals(station.url("/live"), service.mRadioUrl);

        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        pumpUntil("the stop for the answered call", () -> !service.isPlaying());
        // Destroying while interrupted must drop the call listener, so the next IDLE reaches
        // nothing.
        controller.destroy();
        events.clear();
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("loading"));
    }

    @Test
    public void alarmReplaysAnEndedStreamButNotAStoppedOne() {
        // /live-short ends after about a fifth of a second, which leaves an alarm scheduled once
        // playback stops.
        playAndWait(station.url("/live-short"));
        pumpUntil("the end of the stream", () -> !service.isPlaying());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull(alarm);
        events.clear();
        // fireAlarm sends the alarm's PendingIntent, and the wait then requires playback again
        // with the alarm cancelled.
        alarms().fireAlarm(alarm);
        pumpUntil("the same stream again and no alarm", () -> events.contains("started")
                && service.isPlaying() && alarms().getScheduledAlarms().isEmpty());
        assertEquals(station.url("/live-short"), service.mRadioUrl);

        playAndWait(station.url("/live"));
        service.stopRadio();
        events.clear();
        // The alarm's broadcast sent by hand; after a requested stop it must not lead to a play
        // request.
        service.sendBroadcast(new Intent("com.PlayerRecover.PING_ALARM"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("loading"));

        playAndWait(station.url("/live-short"));
        pumpUntil("the end of the stream", () -> !service.isPlaying());
        // Destroy after an ended stream must cancel the pending alarm and unregister the receiver
        // for its broadcast.
        controller.destroy();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertFalse(shadowOf(service.getApplication()).hasReceiverForIntent(new Intent("com.PlayerRecover.PING_ALARM")));
    }
}
