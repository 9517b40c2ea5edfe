/*
 * Drives the foreground notification as a user would. notificationView inflates its RemoteViews,
 * so performClick sends the button's PendingIntent to PlayerControllerBroadcast, which reaches the
 * service through the HomeActivity.mRadioManager set by the base class. The content checks call
 * updateNotification after each change so that the posted notification, which is what gets
 * inflated, carries the new info.
 */
package com.zenrevio.playerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.reliastream.JeffBurgess2.R;
import com.zenrevio.hitmusicnetwork.HomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NotificationTest extends RadioServiceTestBase {
    @Test
    public void playPauseButtonStopsThenResumes() {
        playAndWait(station.url("/live"));
        // While playing, the receiver sees isPlaying true and calls stopRadio.
        notificationView().findViewById(R.id.notify_btn).performClick();
        pumpUntil("the stop", () -> !service.isPlaying());

        // The view is inflated again because the stop posted a new notification; this time the
        // receiver calls resume.
        notificationView().findViewById(R.id.notify_btn).performClick();
        pumpUntil("the same stream again", service::isPlaying);
    }

    @Test
    public void tapOpensHomeActivity() throws Exception {
        playAndWait(station.url("/live"));
        // Robolectric records the activity started by the tap PendingIntent instead of launching
        // it.
        notification().contentIntent.send();
        assertEquals(HomeActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsTrackInfoWhilePlayingElseAppNameAndLogo() {
        playAndWait(station.url("/live"));
        Bitmap art = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // An 8×8 bitmap is enough for sameAs, which compares the bitmaps pixel by pixel.
        service.updatePlayerInfo("Song", "Singer", art);
        service.updateNotification();
        View view = notificationView();
        assertEquals("Singer", ((TextView) view.findViewById(R.id.notify_line1)).getText().toString());
        assertEquals("Song", ((TextView) view.findViewById(R.id.notify_line2)).getText().toString());
        ImageView image = view.findViewById(R.id.notify_image);
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(art));

        // Empty strings and a null bitmap count as no track info, so the app name and logo must
        // come back.
        service.updatePlayerInfo("", "", null);
        service.updateNotification();
        view = notificationView();
        assertEquals(service.getString(R.string.app_name),
                ((TextView) view.findViewById(R.id.notify_line1)).getText().toString());
        // Without track info the second line is hidden rather than left empty.
        assertEquals(View.GONE, view.findViewById(R.id.notify_line2).getVisibility());
        image = view.findViewById(R.id.notify_image);
        // getCreatedFromResId tells which drawable resource the ImageView was given.
        assertEquals(R.drawable.logo_player, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
