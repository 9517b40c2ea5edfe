/*
 * Launches HomeActivity under Robolectric with the station list pointed at the local server, then
 * delivers the start command by hand, because Robolectric records started services without running
 * them. The test passes once the bound service has been published, plays and has reported the
 * server's stream title.
 */
package com.zenrevio.hitmusicnetwork;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.zenrevio.playerService.FgRadioService;
import com.zenrevio.playerService.RadioServiceTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The app's launch plays the first station; README's start command runs this test. */
public class HomeActivityTest extends RadioServiceTestBase {
    @Test
    public void launchPlaysFirstStationInForegroundAndBindsIt() {
        // The base class already set the field, so it is cleared here; the wait below can then
        // succeed only through the connection callback.
        HomeActivity.mRadioManager = null;
        // The base class's @After puts the original array back.
        DataManager.Urls = new String[]{station.url("/live")};
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric hands the activity this service when it binds, as Android would.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FgRadioService.class), service.onBind(null));

        Robolectric.buildActivity(HomeActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FgRadioService.class.getName(), started.getComponent().getClassName());
        // Delivers the recorded intent, with its inputExtra address, to onStartCommand with flags
        // 0 and startId 1.
        controller.withIntent(started).startCommand(0, 1);

        pumpUntil("the first station and its title", () -> HomeActivity.mRadioManager == service
                && service.isPlaying() && events.contains("StreamTitle=" + TITLE));
        // The foreground notification must carry the same id that the notification helpers look
        // up.
        assertEquals(NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        System.out.println("Playing " + DataManager.Urls[0] + ", title: " + TITLE);
    }
}
