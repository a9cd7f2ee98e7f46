/*
 * Player screen that starts and binds to the background playback service, then drives it from
 * buttons, a seek bar and the file browser's result. The chosen file name is kept in a static
 * field, so it survives the activity being recreated while the service plays on. Each control
 * checks isBound, and where it needs one, a chosen file, before calling the service. A Handler
 * loop every 100 ms polls the service for position, duration and total play time and repaints the
 * labels and seek bar. A receiver registered between onResume and onPause picks up the file name
 * whenever the service broadcasts a change.
 */
package eu.lanvolin.android.tinnitusnotchfilterlite;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class AudioPlayerActivity extends Activity {
    private ImageButton btn_previous, btn_play_pause, btn_next, btn_stats, btn_file, btn_exit;
    private SeekBar sb_progress;
    /**
     * Static so a recreated activity shows the file still loaded in the service. Null means no
     * file has been chosen, which blocks play, previous, next and seeking.
     */
    static String audio_file_name = null, audio_file_status = null, total_play_time_status = null;
    TextView tv_file_name, tv_status, tv_total_time;
    /**
     * Static and assigned only in onServiceConnected, so it stays non-null after unbinding; the
     * periodic loop therefore tests it for null rather than testing isBound.
     */
    private static AudioPlayerBackgroundService playService;
    Intent serviceIntent = null;
    boolean isBound = false;
    private Handler myHandler = new Handler();
    /**
     * Last duration and position in milliseconds that the periodic loop read from the service and
     * pushed into the seek bar.
     */
    static int seekbarMax, seekbarProgress;
    /**
     * Polling period in milliseconds for UpdateDisplayPeriodic; it is used both for the first post
     * and for every repost.
     */
    private static final int update_interval = 100; // update every 0.1 seconds
    private BroadcastReceiver broadcastReceiver;
    private final String error_binding="Could not bind to Notched Music Player";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);


        // service-related
        if (serviceIntent == null) {
            serviceIntent = new Intent(AudioPlayerActivity.this, AudioPlayerBackgroundService.class);
        }
        startService(serviceIntent); // start service explicitly so that it continues running after unbinding
        if (!isBound) {
            // Binding completes asynchronously: playService and isBound are set only in
            // onServiceConnected, so a click that comes before that shows error_binding.
            bindService(serviceIntent, myPlayerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // check if database exists
        DataBaseAccessTools accessTools = new DataBaseAccessTools(getApplicationContext());
        // The database is built off the main thread on first launch; onCreate continues without
        // waiting for it.
        if (!accessTools.databaseExists()) {
            new asyncDatabaseCreator().execute(); // run as async task
        }

        // handle to buttons, seekbar and tv
        tv_file_name = (TextView) findViewById(R.id.textView);
        tv_status = (TextView) findViewById(R.id.textViewStatus);
        tv_total_time = (TextView) findViewById(R.id.textViewTotalTime);

        btn_previous = (ImageButton) findViewById(R.id.imageButtonPrev);
        btn_play_pause = (ImageButton) findViewById(R.id.imageButtonPlay);
        btn_next = (ImageButton) findViewById(R.id.imageButtonNext);
        btn_file = (ImageButton) findViewById(R.id.imageButtonFileSelector);
        btn_exit = (ImageButton) findViewById(R.id.imageButtonExit);
        btn_stats=(ImageButton) findViewById(R.id.imageButtonStats);
        sb_progress = (SeekBar) findViewById(R.id.seekBarProgress);


        tv_file_name.setText(new AudioPlayerToolbox().generateDisplayString(audio_file_name));
        // Blank labels for now; the periodic loop fills the status line only once a file is set.
        if (audio_file_name == null) { // empty strings for status & total play time
            tv_status.setText("");
            tv_total_time.setText("");
        }


        // start listener loop
        myHandler.postDelayed(UpdateDisplayPeriodic, update_interval);


        // set ActionBar
        ActionBar bar = getActionBar();
        // getActionBar is called on the result without a null check, so the activity's theme has
        // to provide an action bar.
        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));





        // BUTTON functions
        // definition of: play {play, pause}
        btn_play_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isBound) {
                    if (audio_file_name != null) {
                        // The service is asked whether it is playing instead of keeping a local
                        // flag, so the icon follows the real player state. This includes a player
                        // that was paused by a phone call.
                        if (!playService.isPlaying()) {
                            playService.startPlayer();
                            btn_play_pause.setBackgroundResource(R.drawable.pause);
                        } else {
                            playService.pausePlayer();
                            btn_play_pause.setBackgroundResource(R.drawable.play);
                        }
                    } else {
                        showWarningMessage(getString(R.string.error_choose_file_first));
                    }
                }else{
                    showWarningMessage(error_binding);
                }
            }
        });



        // definition of: select file
        btn_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isBound) {
                    // start with notched music as root - if notched music is not found, start with root '/'
                    String root_path=Constants.notched_music_root_path;
                    File music_directory = new File(root_path);
                    // Falls back to the filesystem root when the notched music folder cannot be
                    // read.
                    if(!music_directory.canRead()) root_path="/";

                    // form intent for graphical file browser
                    Intent file_browser_intent = new Intent(getApplicationContext(), GraphicalFileBrowserActivity.class);
                    // The "path" and "notched_music_only" extras are read by
                    // GraphicalFileBrowserActivity to choose its starting folder and filter.
                    file_browser_intent.putExtra("path", root_path);
                    file_browser_intent.putExtra("notched_music_only", true);

                    // perform the activity to get the result
                    startActivityForResult(file_browser_intent, 47);
                }else{
                    showWarningMessage(error_binding);
                }
            }
        });

        // definition of: "previous" file button
        btn_previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isBound) {
                    if (audio_file_name != null) {
                        // A null result leaves the current file loaded. Otherwise the new file is
                        // prepared and starts only if the player was playing, and the header picks
                        // up the new name on the next loop tick.
                        String next_file_name = new AudioPlayerToolbox().getPreviousSong(audio_file_name);
                        if (next_file_name != null) {
                            audio_file_name = next_file_name;
                            playService.setDataSource(audio_file_name, playService.isPlaying());
                        }
                    } else {
                        showWarningMessage(getString(R.string.error_choose_file_first));
                    }
                }else{
                    showWarningMessage(error_binding);
                }
            }
        });


        // definition of: "next" file button
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isBound) {
                    if (audio_file_name != null) {
                        // Same flow as "previous", but moving forward through the list.
                        String next_file_name = new AudioPlayerToolbox().getNextSong(audio_file_name);
                        if (next_file_name != null) {
                            audio_file_name = next_file_name;
                            playService.setDataSource(audio_file_name, playService.isPlaying());
                        }
                    } else {

                        showWarningMessage(getString(R.string.error_choose_file_first));
                    }
                }else{
                    showWarningMessage(error_binding);
                }
            }
        });


        // button statistics
        btn_stats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(),"Statistics",Toast.LENGTH_SHORT).show();
                BarGraphToolbox toolbox = new BarGraphToolbox(getApplicationContext());
                DataBaseAccessTools accessTools = new DataBaseAccessTools(getApplicationContext());

                // store current play time in database
                if (playService != null) accessTools.updatePlayTime(new DateGenerator().getToday(), (int) playService.getTotalPlayTime());

                // get last 30 days of play times from database
                String[] date_list = accessTools.getLastNDates(new DateGenerator().getToday(), 30);
                int[] play_time_list = accessTools.getPlayTime(date_list);

                if (date_list != null && play_time_list != null) {
                    Intent intent = toolbox.plotGraphSimple(date_list, play_time_list);
                    startActivity(intent);
                }

            }
        });


        // definition of: seekbar function (no progress without a file, seeks the player on release)
        sb_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(audio_file_name == null){
                    // Snaps the bar back to 0 on any change while no file is loaded, so dragging
                    // has no visible effect.
                    seekBar.setProgress(0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks once on release instead of on every intermediate value. Progress is in
                // milliseconds because the loop sets the max to the song duration.
                if (audio_file_name != null) playService.seekTo(seekBar.getProgress());

            }
        });


        // definition of button "quit" - stops player service and finishes the activity
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isBound) {
                    // stopService first writes the play time and then calls stopSelf. Unbinding
                    // afterwards removes the last client, so the service can actually finish.
                    playService.stopService();
                    unbindService(myPlayerServiceConnection);
                    isBound = false;
                    tv_status.setText("");
                    // Clearing the static state means the next activity instance starts with no
                    // file chosen.
                    audio_file_name = null;
                    audio_file_status = null;
                    Toast.makeText(getApplicationContext(),"'Exit' stops player" + "\n To keep listening, hit 'Back' or 'Home'", Toast.LENGTH_LONG).show();
                    finish();
                }else{
                    showWarningMessage(error_binding);
                }
            }

        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 47 is the request code used by the file-select button; data is dereferenced without a
        // null check.
        if (resultCode == RESULT_OK && requestCode == 47) {
            audio_file_name = data.getExtras().getString("file_name");
            if (playService != null) {
                // Carries the current play or pause state over to the newly chosen file.
                boolean shouldStartPlaying = playService.isPlaying();
                playService.setDataSource(audio_file_name, shouldStartPlaying);
            }
            tv_file_name.setText(new AudioPlayerToolbox().generateDisplayString(audio_file_name));
        }
    }


    // unbind from the background service - the service itself keeps running if it has been started
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling loop; otherwise it would keep reposting itself after the activity is
        // gone.
        myHandler.removeCallbacks(UpdateDisplayPeriodic);

        if (isBound) {
            unbindService(myPlayerServiceConnection);
            isBound = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // set up broadcast receiver
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the name from the service because the service may have moved to the next
                // file on its own after a song completed.
                audio_file_name = playService.getSongTitle();
            }
        };

        // This action string must match the broadcasts the service sends from onPrepared,
        // onSeekComplete and its call-state listener.
        IntentFilter intentFilter = new IntentFilter("eu.example.android.playgroundserviceaudio");
        registerReceiver(broadcastReceiver,intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume; a fresh receiver is created on every resume.
        unregisterReceiver(broadcastReceiver);
    }


    // -------------- service connection
    private ServiceConnection myPlayerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast holds only because the service returns its in-process binder from onBind.
            AudioPlayerBackgroundService.playServiceBinderMaster binder = (AudioPlayerBackgroundService.playServiceBinderMaster) iBinder;
            playService = binder.getService();
            isBound = true;

            // On reconnecting to a service that is already playing, the icon is switched to pause
            // to match.
            if(playService.isPlaying()){
                btn_play_pause.setBackgroundResource(R.drawable.pause);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // playService keeps its reference here; only isBound records that the connection is
            // lost.
            isBound = false;

        }
    };


    // -------------- UpdateTimeTask
    private Runnable UpdateDisplayPeriodic = new Runnable() {
        @Override
        public void run() {
            if (playService != null) {

                if(audio_file_name != null) {
                    // status
                    audio_file_status = convertTimeToString(playService.getPlayerPosition());
                    audio_file_status += " of ";
                    audio_file_status += convertTimeToString(playService.getSongDuration());
                    tv_status.setText(audio_file_status);
                }

                // update total play time
                total_play_time_status = getString(R.string.audio_player_play_time);
                // The total is in seconds, shown as whole minutes. For example, 119 s gives 1,
                // which reads "1 minute", and 120 s gives 2, which reads "2 minutes".
                total_play_time_status += Long.toString(playService.getTotalPlayTime() / 60);
                if (playService.getTotalPlayTime() / 60 == 1) {
                    total_play_time_status += " minute";
                } else {
                    total_play_time_status += " minutes";
                }
                tv_total_time.setText(total_play_time_status);

                // seek bar pointer update
                seekbarMax = playService.getSongDuration();
                seekbarProgress = playService.getPlayerPosition();
                sb_progress.setMax(seekbarMax);
                sb_progress.setProgress(seekbarProgress);

                // display file name as header
                tv_file_name.setText(new AudioPlayerToolbox().generateDisplayString(audio_file_name));



            }
            // Reposts unconditionally, so the loop runs until onDestroy removes it, even before
            // the service is bound.
            myHandler.postDelayed(this, update_interval);
        }
    };


    /**
     * Minutes plus leftover seconds, each truncated. For example, 125000 ms gives 2 minutes and
     * 125 - 120 = 5 seconds, shown as "2:05". A -1 sentinel truncates to "0:00".
     */
    private String convertTimeToString(double my_time) {
        return String.format("%d:%02d",
                TimeUnit.MILLISECONDS.toMinutes((long) my_time),
                TimeUnit.MILLISECONDS.toSeconds((long) my_time) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) my_time)));
    }


    private void showWarningMessage(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }




    // initialisation of database in separate thread
    private class asyncDatabaseCreator extends AsyncTask<Void, Void, Long> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Long doInBackground(Void... params) {
            String starting_date = new DateGenerator().getTodayPlusN(-2);
            // Creates 1097 daily rows starting two days before today; the result is the number of
            // rows reported by generateNewDatabase.
            return new DataBaseAccessTools(getApplicationContext()).generateNewDatabase(1097, starting_date, false);
        }

        @Override
        protected void onPostExecute(Long date_counter) {
            super.onPostExecute(date_counter);
            if (date_counter != 1097L) {
            }
        }

        @Override
        protected void onCancelled(){
            super.onCancelled();
        }
    }
}
