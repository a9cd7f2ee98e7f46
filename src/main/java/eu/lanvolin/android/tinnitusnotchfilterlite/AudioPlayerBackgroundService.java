/*
 * Started and bound service that owns one MediaPlayer. It loads files asynchronously, moves on to
 * the next file when one completes, and counts seconds of playback per day. The activity calls it
 * directly through the binder to load, start, pause and seek, and it polls position, duration and
 * total play time. Changes are announced by a broadcast on a fixed action. A one-second Handler
 * tick adds to the play-time counter while playing and flushes it to the database at day change;
 * stopService flushes it too. onStartCommand moves the service to the foreground and registers a
 * call-state listener that pauses on ringing and resumes when the phone is idle.
 */
package eu.lanvolin.android.tinnitusnotchfilterlite;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;

public class AudioPlayerBackgroundService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener {
    /**
     * Every client receives this binder; getService returns this instance, so callers invoke its
     * methods directly in-process.
     */
    private final IBinder playServiceBinder = new playServiceBinderMaster();
    private String audio_file_name;
    /**
     * Decides whether onPrepared starts playback; it is set by each setDataSource call.
     */
    private boolean automaticallyStartPlaying;
    private MediaPlayer mediaPlayer;

    // telephone manager to interrupt playback
    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;
    /**
     * Set only when a ringing call paused active playback, so the idle state resumes only that
     * case and never a pause the user made.
     */
    private boolean isPausedInCall = false;
    /**
     * Set true in onPrepared and false in onCompletion; while it is false, position and duration
     * return -1.
     */
    private boolean isReady = false;

    // update period playing time (in milliseconds) and notification ID
    private static final int update_period = 1000;
    private static final int NOTIFICATION_ID=31659;
    private static final String TAG="---> Audio Service";




    // database access for storing play time
    private DataBaseAccessTools accessTools;
    private String today;
    /**
     * Seconds played on the day stored in today, loaded from the database in onCreate.
     */
    private long total_play_time=0;
    private Handler myHandler = new Handler();

    // onCreate
    @Override
    public void onCreate() {
        super.onCreate();

        // initialise player preferences
        automaticallyStartPlaying = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);

        // start counter for play time
        accessTools = new DataBaseAccessTools(getApplicationContext());
        today = new DateGenerator().getToday();
        total_play_time = accessTools.getPlayTime(today);
        // A negative lookup result is clamped so that counting starts from zero.
        if (total_play_time < 0) total_play_time = 0;

        // The counter runs for the whole lifetime of the service; onDestroy stops it.
        myHandler.postDelayed(UpdateTimeCounterPeriodic, update_period);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on every start command, so the foreground notification and the phone listener are
        // set up again on each startService call.
        initNotification();

        // initialise call state manager
        Log.v(TAG, "Starting telephony");
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        Log.v(TAG,"Starting listener");
        phoneStateListener = new PhoneStateListener() {

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                Log.v(TAG,"Starting call state change");
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        // resume play if it was paused by a call
                        if (mediaPlayer != null) {
                            if (isPausedInCall) {
                                isPausedInCall = false;
                                // Resumes only playback that a call interrupted; the broadcast
                                // then lets the activity refresh its state.
                                startPlayer();
                                Intent broadcastMessage = new Intent("eu.example.android.playgroundserviceaudio");
                                sendBroadcast(broadcastMessage);
                            }
                        }
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        // only a call that stops playback may resume it
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            pausePlayer();
                            isPausedInCall = true;
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        // start phone listener
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }





    // stopping the service also stops the media player
    @Override
    public void onDestroy(){
        super.onDestroy();
        myHandler.removeCallbacks(UpdateTimeCounterPeriodic);

        if(mediaPlayer!=null){
            // Playback is stopped before release, and the field is nulled so later null checks see
            // a released player.
            if(mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer=null;
        }
        if(phoneStateListener!=null){
            // Unregisters call-state updates that were registered in onStartCommand.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

	// cancel notification
        cancelNotification();

    }

    // start / pause / move forward / seek (times in milliseconds)
    public void startPlayer(){
        if(!mediaPlayer.isPlaying()) mediaPlayer.start();
    }
    public void pausePlayer(){
        mediaPlayer.pause();
    }
    public void moveForward(int forwardTime){
        // Skips forward only when the target is still inside the song. For example, at 58000 ms of
        // 60000 ms, forwarding 5000 ms gives 63000, which is not less than 60000, so nothing
        // happens.
        if(mediaPlayer.getCurrentPosition() + forwardTime < mediaPlayer.getDuration()) mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + forwardTime);
    }
    public void seekTo(int position){
        mediaPlayer.seekTo(position);
    }

    public void stopService(){
        // write total play time to database
        accessTools.updatePlayTime(today, (int) total_play_time);

        // stop media player service
        stopSelf();
    }

    public int getPlayerPosition(){
        // -1 is returned when no file is prepared or when the player throws.
        int player_position = -1;
        if (mediaPlayer != null && isReady) {
            try {
                player_position = mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return player_position;
    }
    public int getSongDuration(){
        int song_duration = -1;
        if (mediaPlayer != null && isReady) {
            try {
                song_duration = mediaPlayer.getDuration();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return song_duration;
    }

    public String getSongTitle(){
        return audio_file_name;
    }

    public boolean isPlaying(){
        boolean isPlaying=false;
        if (mediaPlayer != null) {
            try {
                isPlaying = mediaPlayer.isPlaying();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isPlaying;
    }


    public void setDataSource(String media_file_name, boolean autoPlay) {
        audio_file_name = media_file_name;
        automaticallyStartPlaying = autoPlay;
        try {
            // reset clears any previous source so setDataSource can be called in any state.
            // Preparation then finishes later in onPrepared; an IOException only prints and leaves
            // the player without a source.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(audio_file_name);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public long getTotalPlayTime(){
        return total_play_time;
    }



    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // set prepare status
        isReady=true;
        // Starts only when the caller asked for autoplay; the broadcast is sent whether or not it
        // starts.
        if(automaticallyStartPlaying) mediaPlayer.start();

        // broadcast information to tell everybody that something has changed
        Intent broadcastMessage = new Intent("eu.example.android.playgroundserviceaudio");
        sendBroadcast(broadcastMessage);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Cleared so the getters return -1 until the next file is prepared.
        isReady=false;

        // get next file name - if null, it is the end of playlist
        String next_file_name = new AudioPlayerToolbox().getNextSong(audio_file_name);

        if (mediaPlayer.isPlaying()) mediaPlayer.pause();

        // The following file is loaded with autoplay, which keeps a playlist running.
        if (next_file_name != null) setDataSource(next_file_name, true);
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // broadcast information to tell everybody that something has changed
        Intent broadcastMessage = new Intent("eu.example.android.playgroundserviceaudio");
        // Lets the activity refresh after a seek finishes.
        sendBroadcast(broadcastMessage);
    }

    public class playServiceBinderMaster extends Binder {
        AudioPlayerBackgroundService getService() {
            return AudioPlayerBackgroundService.this;
        }
    }

    // play time counter - runs in the background
    private Runnable UpdateTimeCounterPeriodic = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                // One increment per tick while playing, so the counter is in seconds.
                total_play_time += 1;

                // if day has changed, update corresponding day in database and reset total_play_time
                String new_date = new DateGenerator().getToday();
                // The tick that crosses midnight is counted on the old day before the flush. For
                // example, 3600 becomes 3601, is written for the old date, and the counter
                // restarts at 0 for the new one.
                if (!new_date.equals(today)) {
                    accessTools.updatePlayTime(today, (int) total_play_time);
                    today = new_date;
                    total_play_time = 0;
                }
            }
            // Always reposts, so ticking continues until onDestroy removes the callback.
            myHandler.postDelayed(this, update_period);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return playServiceBinder;
    }



    // start notification
    private void initNotification(){
        Intent resultIntent = new Intent(this, AudioPlayerActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(AudioPlayerActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Tapping the notification opens the player activity with its parent stack;
        // FLAG_UPDATE_CURRENT reuses request code 0.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder;

        // get BUILD version and assign appropriate icon based on SDK (pre- and post- Lollipop)
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.logo_bw_small);
        // On Lollipop and later the inverse icon replaces the one set just above.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            mBuilder.setSmallIcon(R.drawable.logo_bw_small_inverse);
        }

        mBuilder.setContentTitle(getResources().getString(R.string.audio_player_background_service_title));
        mBuilder.setContentText(getResources().getString(R.string.audio_player_background_service_body));
        mBuilder.setTicker(getResources().getString(R.string.audio_player_background_service_ticker));
        mBuilder.setContentIntent(resultPendingIntent);

        // Runs the service in the foreground under NOTIFICATION_ID, the same ID that
        // cancelNotification removes.
        startForeground(NOTIFICATION_ID, mBuilder.build());
    }

    private void cancelNotification(){
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);
    }



}
