/*
 * Each test gets a new StationServer, a Robolectric-created FgRadioService published as
 * HomeActivity.mRadioManager, and a Recorder registered for the service's events. The @After
 * destroys the service unless it already stopped itself, clears the static field and restores
 * DataManager.Urls, so static state set by one test never reaches the next. Tests wait with
 * pumpUntil: ExoPlayer works on its own threads, and its results reach the listeners only when the
 * paused main looper is advanced.
 */
package com.zenrevio.playerService;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.reliastream.JeffBurgess2.R;
import com.zenrevio.hitmusicnetwork.DataManager;
import com.zenrevio.hitmusicnetwork.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stations.StationServer;

/**
 * FgRadioService, created by Robolectric and set as HomeActivity.mRadioManager, with a listener
 * that records its events, against the stubs/ station server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RadioServiceTestBase {
    protected static final String TITLE = "Artist - Song";
    protected final Recorder recorder = new Recorder();
    /**
     * The same list object as recorder.events, so clearing either one clears both.
     */
    protected final List<String> events = recorder.events;
    protected StationServer station;
    protected ServiceController<FgRadioService> controller;
    protected FgRadioService service;
    private String[] urls;

    @Before
    public void startService() throws Exception {
        station = new StationServer(TITLE);
        urls = DataManager.Urls;
        // create runs only onCreate; onStartCommand and onBind are left to the tests that need
        // them.
        controller = Robolectric.buildService(FgRadioService.class).create();
        service = controller.get();
        // Publishing the service here lets PlayerControllerBroadcast reach it without any bind.
        HomeActivity.mRadioManager = service;
        service.registerListener(recorder);
    }

    @After
    public void stopService() throws Exception {
        // A player left playing would post its events into the next test's start.
        if (!shadowOf(service).isStoppedBySelf())
            controller.destroy();
        HomeActivity.mRadioManager = null;
        DataManager.Urls = urls;
        station.close();
    }

    /** A listener that records the service's events. */
    public static class Recorder implements RadioListener {
        /**
         * A CopyOnWriteArrayList lets the list be appended, read and cleared from different
         * threads without locking.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();
        public void onRadioLoading() { events.add("loading"); }
        public void onRadioStarted() { events.add("started"); }
        public void onRadioStopped() { events.add("stopped"); }
        public void onMetaDataReceived(String key, String value) { events.add(key + "=" + value); }
        public void onError() { events.add("error"); }
    }

    /** Runs the main looper in small steps, while ExoPlayer works on its own threads. */
    public static void pumpUntil(String what, BooleanSupplier condition) {
        // A 20-second limit, measured in real time because the looper's clock is simulated.
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end)
                fail("timed out waiting for " + what);
            // idleFor advances the paused main looper by 10 ms and runs every task that falls due,
            // delayed posts included; the 5 ms sleep gives real time to the ExoPlayer and server
            // threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Rethrowing as AssertionError makes an interrupted wait fail the test instead of
                // continuing quietly.
                throw new AssertionError(e);
            }
        }
    }

    protected static final int NOTIFICATION_ID = 12312398;

    protected static Notification notification() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getNotification(NOTIFICATION_ID);
    }

    protected static View notificationView() {
        // apply inflates the RemoteViews into real views, so their text, drawables and click
        // handlers can be inspected.
        return notification().contentView.apply(RuntimeEnvironment.getApplication(), null);
    }

    protected static int buttonImage() {
        ImageView button = notificationView().findViewById(R.id.notify_btn);
        // Returns the drawable resource id that the button was given, such as the play or pause
        // image.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    protected static ShadowAlarmManager alarms() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    /** ExoPlayer's playback threads; getAllStackTraces lists live ones only, and a released player's ends. */
    protected static long playbackThreads() {
        // Threads are matched by exact name; each live player has one such thread.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("ExoPlayer:Playback")).count();
    }

    protected void playAndWait(String url) {
        // Clears the events, so afterwards they show only this play request.
        events.clear();
        service.playRadio(url);
        // Waits only for isPlaying; callers that need "started" or metadata pump for those
        // separately.
        pumpUntil("start of " + url, service::isPlaying);
    }
}
