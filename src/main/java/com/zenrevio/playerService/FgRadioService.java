/*
 * Runs an internet radio stream in a foreground Android service with ExoPlayer, shows it in a
 * custom notification, pauses it during phone calls and retries playback on a repeating alarm.
 * onStartCommand or a bound client calls playRadio, which prepares the player. The player listener
 * then calls playerStarted or playerStopped, which update the shared state, the notification and
 * the registered RadioListeners. playerStopped arms a 5-second alarm whose broadcasts reach
 * playerRecover, which replays mRadioUrl unless the last request was a stop. The flags mLock,
 * isSwitching, isInterrupted, isClosedFromNotification and lastAction, set by these methods,
 * decide which of these paths runs.
 */
package com.zenrevio.playerService;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.zenrevio.hitmusicnetwork.DataManager;
import com.zenrevio.hitmusicnetwork.HomeActivity;
import com.zenrevio.hitmusicnetwork.Konstants;
import com.zenrevio.playerService.util.PlayerControllerBroadcast;
import com.zenrevio.playerService.util.StreamLinkDecoder;
import com.reliastream.JeffBurgess2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FgRadioService extends Service {
    /**
     * The same action string names both the alarm's broadcast Intent and the IntentFilter of the
     * recovery receiver, so the two must stay equal for alarms to reach playerRecover.
     */
    private static final String PING_ALARM = "com.PlayerRecover.PING_ALARM";
    public final static String CHANNEL_ID = "ForegroundServiceChannel";
    public final static String NOTIFICATION_INTENT_PLAY_PAUSE = "com.zenrevio.hitmusicnetwork.PLAY";
    public final static String ACTION_MEDIAPLAYER_STOP = "com.zenrevio.hitmusicnetwork.STOP";
    /**
     * The same id is passed to startForeground and to notify, so each redraw replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int K_NOTIFICATION_ID = 12312398;
    private static final int MAX_TIMER = 10;
    List<RadioListener> mListenerList;
    protected String mRadioUrl;
    protected State mRadioState;
    private SimpleExoPlayer mExoPlayer;
    /**
     * Set while a prepare is pending and cleared by playerStarted, playerStopped, playerException
     * and playRadio; stop() does nothing while it is true.
     */
    private boolean mLock;
    /**
     * Set when playRadio is called during playback, so that playerStopped restarts with the new
     * mRadioUrl instead of arming the recovery alarm.
     */
    private boolean isSwitching;
    /**
     * Set when a phone call stops playback; the call-idle state then replays, and playerRecover
     * only re-arms the alarm while it is still set.
     */
    protected boolean isInterrupted;
    private TelephonyManager mTelephonyManager;
    private CustomTelephonyCallback mTelephonyCallback;
    private NotificationManager mNotificationManager;

    protected int playerRecoverCount=0;
    /**
     * playerRecover only retries while this is 1, so a stop() from the user ends recovery.
     */
    int lastAction = 0; // 0 = StopRequested, 1= PlayRequested
    /**
     * Makes playerStopped skip one notification redraw and is reset there; playRadio also clears
     * it.
     */
    protected boolean isClosedFromNotification=false;
    private String singerName="";
    private String songName="";
    /**
     * updateNotification shows artImage first, then radioImage, then the bundled logo.
     */
    private Bitmap artImage=null,radioImage=null;

    private Player.Listener eventListener = new  Player.Listener(){
        @Override
        public int hashCode() {
            return super.hashCode();
        }

        @Override
        public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {

        }

        @Override
        public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {

        }
        @Override
        public void onCues(List<Cue> cues) {

        }
        // Only IcyInfo entries carry a stream title; any other entry fails the cast and is logged.
        // The last Icy entry wins, and if there is none, null key and value are still passed on.
        @Override
        public void onMetadata(Metadata metadata) {
            String key = null;
            String value = null;
            for (int j = 0; j < metadata.length(); j++) {
                Metadata.Entry entry = metadata.get(j);
                try {
                    IcyInfo info = (IcyInfo) entry;
                    key = "StreamTitle";
                    value = info.title;
                } catch (Exception e) {
                    Konstants.DevLog("MetadataOutput" , e.getMessage());
                }
            }
            notifyMetaDataChanged(key, value);
        }

        @Override
        public void onPlayerErrorChanged(PlaybackException error) {

        }
        @Override
        public void onPlayerError(PlaybackException error) {
            playerException(error);
        }
        @Override
        public void onPlaybackStateChanged(@Player.State int playbackState) {
            Konstants.DevLog("PlayerEvent", playbackState+"");
            if (playbackState == Player.STATE_ENDED) {
                playerStopped(1);
            } else if (playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_READY) {
                playerStarted();
            }
        }
    };

        private MetadataOutput outputListener = new MetadataOutput() {

        @Override
        public void onMetadata(Metadata metadata) {
            String key = null;
            String value = null;
            for (int j = 0; j < metadata.length(); j++) {
                Metadata.Entry entry = metadata.get(j);
                try {
                    IcyInfo info = (IcyInfo) entry;
                    key = "StreamTitle";
                    value = info.title;
                } catch (Exception e) {
                    Konstants.DevLog("MetadataOutput" , e.getMessage());
                }
            }
            notifyMetaDataChanged(key, value);
        }
    };

    /**
     * Hands bound clients in the same process this very instance, so they call its public methods
     * directly.
     */
    public final IBinder mLocalBinder = new LocalBinder();

    public FgRadioService() {

    }

    class RecoverPlayerTask extends TimerTask {

        public void run() {
            playerRecover();
        }
    }

    public class LocalBinder extends Binder {
        public FgRadioService getService() {

            return FgRadioService.this;
        }
    }

    private static boolean isLogging;

    int timerCount = 0;
    Timer timer = null;
    TimerTask timerTask = null;

    /**
     * Posts to the main looper so the checks and playRadio run on the main thread even when a
     * TimerTask thread calls this.
     */
    private void playerRecover() {
        Konstants.DevLog("FgRadioService" , "playerRecover");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Example: a stream dropped by an error leaves lastAction 1, so the next alarm
                // replays mRadioUrl. A user stop sets lastAction 0, so the alarm is cancelled. A
                // call interruption or a notification close re-arms the alarm and keeps waiting.
                if (mRadioState == State.STOPPED && lastAction != 0) {
                    if (isInterrupted || isClosedFromNotification) {
                        createTimer();
                    }else {
                        playRadio(mRadioUrl);
                    }
                }else {
                    cancelTimer();
                }
            }
        });

    }

    /**
     * Receives the PING_ALARM broadcasts fired by the alarm that createTimer schedules.
     */
    class PlayerRecoverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            playerRecover();
        }
    }

    private final BroadcastReceiver mPlayerRecoverReceiver = new PlayerRecoverReceiver();
    private final Intent mPingAlarmIntent = new Intent(PING_ALARM);
    private PendingIntent mPingAlarmPendIntent = null;
    private boolean isRecoverReceiverRegistered = false;

    /**
     * Lets the API 31+ TelephonyCallback path in onCreate supply its call-state handler as a
     * lambda.
     */
    interface  CallBack{
        void callStateChanged(int state);
    }
    class CustomTelephonyCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        private CallBack mCallBack;
        public CustomTelephonyCallback(CallBack mCallBack) {
            this.mCallBack = mCallBack;
        }

        @Override
        public void onCallStateChanged(int state) {
            mCallBack.callStateChanged(state);
        }
    }

    /**
     * Call-state handling for devices below API 31; its rules match the lambda registered in
     * onCreate.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            /*
          @see android.telephony.TelephonyManager#CALL_STATE_IDLE
         */
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                // Phone going ring
                if (isPlaying()) {
                    // The flag is set before stop() so that the later CALL_STATE_IDLE event knows
                    // to restart playback.
                    isInterrupted = true;
                    stop();
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                // Run when class initial and phone call ended,
                // need detect flag from CALL_STATE_OFFHOOK
                if (isInterrupted) {
                    // IDLE is also reported right after registration, but isInterrupted is false
                    // then, so nothing starts.
                    playRadio(mRadioUrl);
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                //Phone is Active
                if (isPlaying()) {
                    isInterrupted = true;
                    stop();
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mListenerList = new ArrayList<>();
        mRadioState = State.IDLE;
        isSwitching = false;
        isInterrupted = false;
        mLock = false;
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (mTelephonyManager != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The main executor delivers call-state changes on the main thread; the
                    // callback is kept in a field so onDestroy can unregister the same object.
                    mTelephonyManager.registerTelephonyCallback(getApplicationContext().getMainExecutor(),
                            mTelephonyCallback = new CustomTelephonyCallback(state -> {
                                if (state == TelephonyManager.CALL_STATE_RINGING) {
                                    // Phone going ring
                                    if (isPlaying()) {
                                        isInterrupted = true;
                                        stop();
                                    }
                                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                                    // Run when class initial and phone call ended,
                                    // need detect flag from CALL_STATE_OFFHOOK
                                    if (isInterrupted) {
                                        playRadio(mRadioUrl);
                                    }
                                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                                    //Phone is Active
                                    if (isPlaying()) {
                                        isInterrupted = true;
                                        stop();
                                    }
                                }
                            }));
                } else {
                    mTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            }catch (Exception ex){
                Konstants.DevLog("FGS" , ex.getMessage());
            }
        }
    }

    /**
     * Stores the text and art and clears radioImage, then starts an asynchronous Glide load that
     * sets radioImage on success. It never redraws the notification itself, so the station image
     * shows on the next updateNotification call.
     */
    public void updatePlayerInfo(String title,String singerName,Bitmap image){
        this.singerName = singerName;
        this.songName = title;
        this.artImage = image;
        this.radioImage = null;
        Glide.with(getApplicationContext())
                .asBitmap()
                 .load("https://cdn.radio.example/apps/public/station/logos/512x512.png")
                 .addListener(new RequestListener<Bitmap>() {
                     @Override
                     public boolean onLoadFailed(GlideException e, Object o, Target<Bitmap> target, boolean b) {

                         return false;
                     }

                     @Override
                     public boolean onResourceReady(Bitmap resource, Object o, Target<Bitmap> target, DataSource dataSource, boolean b) {
                         radioImage = resource;
                         return false;
                     }
                 }).submit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra gives null, and playRadio then returns at once, leaving only the
        // foreground notification.
        String input = intent.getStringExtra("inputExtra");
        // Becomes a foreground service before any playback work starts.
        updateNotificationView();
        playRadio(input);
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }
    @Override
    public void onDestroy() {
        // Stops playback, removes the foreground notification and calls stopSelf before the player
        // is released.
        stopFromNotification();
        // stop() is skipped when already stopped, so the recovery alarm is cancelled here too.
        cancelTimer();
        // getPlayer builds a player if there is none, so release always has an instance to act on.
        getPlayer().release();
        if (mTelephonyManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mTelephonyManager.unregisterTelephonyCallback(mTelephonyCallback);
            } else {
                mTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mLocalBinder;
    }

    /**
     * Makes sure the channel exists, builds and posts the notification through updateNotification,
     * and promotes the service to the foreground under the same id.
     */
    private void updateNotificationView() {
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, HomeActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = updateNotification();
        startForeground(K_NOTIFICATION_ID, notification);
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26; low importance and a null sound keep the frequent
        // redraws silent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_LOW
            );
            serviceChannel.setSound(null,null);
            serviceChannel.setShowBadge(false);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    public void playRadio(String url)
    {
        if(url == null)
            return;
        isClosedFromNotification = false;
        mRadioState = State.IDLE;
        isSwitching = false;
        isInterrupted = false;
        mLock = false;

        updateNotificationView();
        updatePlayerInfo("","",null);
        Context context = getApplicationContext();
        lastAction = 1;
        sendBroadcast(new Intent(ACTION_MEDIAPLAYER_STOP));
        notifyRadioLoading();
        if (checkSuffix(url)) {
            decodeStreamLink(url);
            return;
        }
        mRadioUrl = url;
        isSwitching = false;
        // mRadioUrl is already the new URL at this point, so the call to playRadio that
        // playerStopped makes picks it up.
        if (isPlaying()) {
            log("Switching Radio");
            isSwitching = true;
            stop();
        } else {
            if (!mLock) {
                log("Play requested.");
                mLock = true;
                if (mExoPlayer == null) {
                    mExoPlayer = getPlayer();
                }
                // Progressive loading treats the station URL as one continuous stream, and the
                // user agent built here is sent with each request.
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context,"hitMusicNetwork"));
                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(mRadioUrl)));
                // Play-when-ready is set before prepare, so audio starts as soon as enough is
                // buffered, and the buffering event marks the radio as playing.
                mExoPlayer.setPlayWhenReady(true);
                mExoPlayer.prepare(mediaSource);
            }
        }
    }

    public void stopRadio()
    {
        stop();
    }

    /**
     * Ignored while a prepare is pending or when already STOPPED. lastAction 0 stops recovery.
     * playerStopped arms the alarm, and cancelTimer at the end removes it again, so a requested
     * stop leaves no retry running.
     */
    private void stop() {
        if (!mLock && mRadioState != State.STOPPED) {
            lastAction = 0;
            log("Stop requested.");
            playerStopped(1);
            mLock = false;
            getPlayer().stop();
            cancelTimer();
        }
    }

    /**
     * Marks PLAYING, redraws the notification, clears any call interruption and cancels the
     * recovery alarm. Because it runs on every buffering and ready event, each step here must be
     * safe to repeat.
     */
    public void playerStarted() {
        mRadioState = State.PLAYING;
        updateNotification();
        mLock = false;
        notifyRadioStarted();
        log("Player started. state : " + mRadioState);
        if (isInterrupted) {
            isInterrupted = false;
        }
        cancelTimer();
    }

    public boolean isPlaying() {
        return State.PLAYING == mRadioState;
    }
    /**
     * Uses the first entry of DataManager.Urls when nothing has played yet.
     */
    public void resume() {
        if(mRadioUrl != null)
            playRadio(mRadioUrl);
        else{
            playRadio(DataManager.Urls[0]);
        }
    }

    /**
     * Clears the song info and marks STOPPED. A switch restarts playback at once; any other stop
     * arms the recovery alarm.
     */
    public void playerStopped(int reason) {
        mRadioState = State.STOPPED;
        updatePlayerInfo("","",null);
        if(!isClosedFromNotification)
            updateNotification();
        else
            isClosedFromNotification =false;
        mLock = false;
        notifyRadioStopped();
        log("Player stopped. State : " + mRadioState);
        if (isSwitching) {
            playRadio(mRadioUrl);
        } else {
            createTimer();
         }
    }

    /**
     * Schedules an inexact repeating RTC_WAKEUP alarm, first about 5 s from now and then every 5
     * s, which the system may batch. Calling this again with an equal PendingIntent replaces the
     * existing alarm, and the flag stops the receiver from being registered twice.
     */
    private void createTimer() {
        Konstants.DevLog("fgRadioService", "createTimer");
        mPingAlarmIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        mPingAlarmPendIntent = PendingIntent.getBroadcast( getApplicationContext(), 0, mPingAlarmIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = ((AlarmManager) getSystemService( Context.ALARM_SERVICE ));
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+ 5*1000 , 5*1000, mPingAlarmPendIntent );

        if (!isRecoverReceiverRegistered) {
            registerReceiver( mPlayerRecoverReceiver,  new IntentFilter(PING_ALARM) );
            isRecoverReceiverRegistered = true;
        }

    }
    /**
     * The alarm is cancelled only if one was ever created, and the flag ensures the receiver is
     * unregistered only while registered, since unregistering twice throws.
     */
    protected void cancelTimer() {
        if(mPingAlarmPendIntent != null) {
            AlarmManager alarmManager = ((AlarmManager) getSystemService(Context.ALARM_SERVICE));
            alarmManager.cancel(mPingAlarmPendIntent);
        }
        if (isRecoverReceiverRegistered) {
            unregisterReceiver(mPlayerRecoverReceiver);
            isRecoverReceiverRegistered = false;
        }

        playerRecoverCount=0;
    }

    /**
     * The failed player is released and a fresh one is built at once. The next prepare then starts
     * from a clean instance. playerStopped afterwards arms recovery.
     */
    public void playerException(PlaybackException e) {
        mLock = false;
        mExoPlayer.release();
        mExoPlayer = null;
         getPlayer();

        // Listeners get onError first, then onRadioStopped through playerStopped.
        notifyErrorOccured();
        log("ERROR OCCURED."+ e.getMessage());
        playerStopped(1);
    }

    /**
     * Duplicates are kept, so a listener registered twice is called twice. Listeners must not
     * register or unregister from inside a callback, because the for-each loops over this
     * ArrayList would then throw ConcurrentModificationException.
     */
    public void registerListener(RadioListener radioListener) {
        mListenerList.add(radioListener);
    }

    public void unregisterListener(RadioListener radioListener) {
        mListenerList.remove(radioListener);
    }

    /**
     * Besides telling listeners, this cancels the recovery alarm, as playerStarted does.
     */
    private void notifyRadioStarted() {
        for (RadioListener rl : mListenerList) {
            rl.onRadioStarted();
        }
        cancelTimer();
    }

    /**
     * This cancels the alarm, but playerStopped calls createTimer right afterwards, so the alarm
     * is armed again.
     */
    private void notifyRadioStopped() {
        for (RadioListener rl : mListenerList) {
            rl.onRadioStopped();
        }
        cancelTimer();
    }



    /**
     * Sends the title to registered listeners and to in-process receivers of the
     * "player-update-notification" local broadcast, as extras "s" (key) and "s2" (value).
     */
    private void  notifyMetaDataChanged(String key, String value) {
        for (RadioListener rl : mListenerList) {
            rl.onMetaDataReceived(key, value);
        }
        Intent intent = new Intent("player-update-notification");
        intent.putExtra("s", key);
        intent.putExtra("s2", value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void notifyRadioLoading() {
        if (mListenerList != null) {
            for (RadioListener rl : mListenerList) {
                rl.onRadioLoading();
            }
        }
    }

    private void notifyErrorOccured() {
        if (mListenerList != null) {
            for (RadioListener rl : mListenerList) {
                rl.onError();
            }
        }
    }

    /**
     * Returns true if the URL contains ".pls", ".ram" or ".wax" anywhere, not only as a suffix.
     */
    public boolean checkSuffix(String url) {
        if (url.contains(".pls")) {
            return true;
        } else if (url.contains(".ram")) {
            return true;
        } else if (url.contains(".wax")) {
            return true;
        }
        return false;
    }

    /**
     * The flag is static, so it also applies to any later instance of the service.
     */
    public void setLogging(boolean log) {
        isLogging = log;
    }

    private void log(String message) {
        if (isLogging) {
            Log.v("RadioManager", "RadioPlayerService : " + message);
        }
    }

    /**
     * onPostExecute runs on the main thread and passes the resolved link back to playRadio. A null
     * result makes playRadio return, and a result that still matches checkSuffix is decoded again.
     */
    private void decodeStreamLink(String streamUrl) {
        StreamLinkDecoder streamLinkDecoder = new StreamLinkDecoder(streamUrl){
            @Override
            protected void onPostExecute(String parsedLink) {
                super.onPostExecute(parsedLink);
                playRadio(parsedLink);
            }
        };
        streamLinkDecoder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each new player is built here with the event listener attached, including the replacement
     * that playerException creates.
     */
    private SimpleExoPlayer getPlayer() {
        if (mExoPlayer == null) {
            mExoPlayer = new SimpleExoPlayer.Builder( getBaseContext() ).build();
            mExoPlayer.addListener( eventListener );
            mExoPlayer.setPlayWhenReady(true);
        }
        return mExoPlayer;
    }
    public enum State {
        IDLE, PLAYING, STOPPED
    }

    /**
     * The flag is set first so playerStopped does not redraw the notification that cancelAll just
     * removed. stopForeground(true) and stopSelf then end the foreground state and the service.
     */
    public void stopFromNotification() {
        isClosedFromNotification =true;
        if(mNotificationManager != null){
            mNotificationManager.cancelAll();
        }
        stop();
        stopForeground(true);
        stopSelf();
    }

    /**
     * Builds the custom RemoteViews and posts it under the foreground id, so calling this alone
     * refreshes the notification. The text and button state come from
     * HomeActivity.mRadioManager.isPlaying(), not from mRadioState. Returns null without posting
     * if there is no base context.
     */
    public Notification updateNotification() {
        Context context = getBaseContext();
        if (context == null)
            return null;
            Intent playIntent = new Intent(context, PlayerControllerBroadcast.class);
        playIntent.setAction(NOTIFICATION_INTENT_PLAY_PAUSE);
        playIntent.putExtra("action", NOTIFICATION_INTENT_PLAY_PAUSE);
        playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendPlayIntent = PendingIntent.getBroadcast(context, 23, playIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent notificationIntent = new Intent(this, HomeActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);


        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
        if (HomeActivity.mRadioManager != null && HomeActivity.mRadioManager.isPlaying()) {
            if(singerName != null && singerName.length() > 0)
                contentView.setTextViewText(R.id.notify_line1, this.singerName);
            else
                contentView.setTextViewText(R.id.notify_line1, getString(R.string.app_name));

            if(songName != null && songName.length() > 0) {
                contentView.setViewVisibility(R.id.notify_line2, View.VISIBLE);
                contentView.setTextViewText(R.id.notify_line2, this.songName);
            }else{
                contentView.setViewVisibility(R.id.notify_line2,View.GONE);
            }
        } else {
            contentView.setTextViewText(R.id.notify_line1, getString(R.string.app_name));
            contentView.setViewVisibility(R.id.notify_line2,View.GONE);
        }
        contentView.setViewVisibility(R.id.notify_btn, View.VISIBLE);
        contentView.setImageViewResource(R.id.notify_btn, HomeActivity.mRadioManager != null && HomeActivity.mRadioManager.isPlaying() ? R.drawable.btn_playback_pause : R.drawable.btn_playback_play);
        // artImage wins; without it radioImage from the Glide load is used, and the bundled logo
        // is the last fallback.
        if(artImage == null){
            if(radioImage != null){
                contentView.setImageViewBitmap(R.id.notify_image, radioImage);
            }
            else{
                contentView.setImageViewResource(R.id.notify_image, R.drawable.logo_player);
            }
        }
        else{
            contentView.setImageViewBitmap(R.id.notify_image, artImage);
        }
        contentView.setOnClickPendingIntent(R.id.notify_btn, pendPlayIntent);
        contentView.setOnClickPendingIntent(R.id.notify_image, pendingIntent);
            // Only-alert-once keeps repeated notify calls with the same id from alerting again.
            Notification notification = new  NotificationCompat.Builder(context, CHANNEL_ID )
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(R.drawable.radio)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setOnlyAlertOnce(true)
                    .setContent(contentView).build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        notificationManager.notify(K_NOTIFICATION_ID, notification);
        return notification;


    }
}
