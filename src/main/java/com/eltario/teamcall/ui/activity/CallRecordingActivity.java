/*
 * Playback screen for a conference recording that drives a separate PlayerService by intents and
 * redraws itself from the service's broadcasts. initPlayback reads the static player's state and
 * the launch extras, then registers PlaybackReceiver for the current-position, duration, error and
 * buffering actions; onDestroy unregisters it. The play/pause button sends numbered commands: 1
 * starts with the URL, 2 pauses, 3 retries from the last position. The command is chosen from
 * canStart, isPlaying and hasError, and the receiver updates those flags, the seek bar and the
 * time labels as the service reports.
 */
package com.eltario.teamcall.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eltario.teamcall.R;
import com.eltario.teamcall.ui.base.BasicActivity;
import com.eltario.teamcall.ui.service.PlayerService;

import java.util.Locale;

/**
 * 通话录音界面
 *
 */
public class CallRecordingActivity extends BasicActivity {
    private SeekBar seekBar;
    private TextView curTimeView, allTimeView;
    private ImageView playOrPauseButton;
    /**
     * True until a start command is sent. Also set false when playback is already running or when
     * the launch says the recording was played. The button sends a start only while this is true.
     */
    private boolean canStart = true;
    /**
     * Set by an error broadcast and cleared by retryPlayback; while set, the button retries
     * instead of pausing.
     */
    private boolean hasError = false;
    /**
     * Holds the running state of the static player at creation, then the isPlaying extra of the
     * latest position broadcast.
     */
    private boolean isPlaying;

    private PlaybackReceiver playbackReceiver;

    private String recordUrl;
    /**
     * Last position in ms reported by the service, and the point retryPlayback sends back; it is 0
     * before any report.
     */
    private int currentPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_recording);
        initViews();
        initPlayback();
        initListeners();
    }


    private void initViews() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        curTimeView = (TextView) findViewById(R.id.time_cur);
        allTimeView = (TextView) findViewById(R.id.time_all);
        playOrPauseButton = (ImageView) findViewById(R.id.activity_call_recording_btn_playOrPause);
    }

    private void initPlayback() {
        // A player left running blocks a fresh start. When no player exists yet, the defaults
        // stand: start allowed, not playing.
        if (PlayerService.mediaPlayer != null) {
            if (PlayerService.mediaPlayer.isPlaying()) {
                canStart = false;
                isPlaying = true;
            } else {
                canStart = true;
                isPlaying = false;
            }
        }

        final Intent intent = getIntent();
        recordUrl = intent.getStringExtra("confrecordurl");
        boolean isPlayed = intent.getBooleanExtra("isPlayed", false);
        int duration = intent.getIntExtra("duration", 0);

        // For a recording already played, the passed duration fills the label and seek range at
        // once and no new start is allowed. A broadcast with no extras is then sent on the handler
        // action.
        if (isPlayed) {
            allTimeView.setText(formatTime(duration));
            seekBar.setMax(duration);
            canStart = false;
            Intent resendIntent = new Intent();
            resendIntent.setAction("com.eltario.music.handler");
            sendBroadcast(resendIntent);
        }

        //注册音乐广播接收器
        playbackReceiver = new PlaybackReceiver();
        // Registered here and unregistered in onDestroy; these four actions are the ones the
        // receiver's switch handles.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.eltario.action.music.current");
        filter.addAction("com.eltario.action.music.duration");
        filter.addAction("com.eltario.action.music.error");
        filter.addAction("com.eltario.action.music.secondary_progress");
        registerReceiver(playbackReceiver, filter);
    }

    private void initListeners() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && PlayerService.mediaPlayer != null) {
                    // Seeks the static player directly; before playback has ever started the
                    // service has not created it, and there is nothing to seek.
                    PlayerService.mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        playOrPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked in this order: a playing recording pauses, an unstarted one starts, a
                // failed one retries. Otherwise a pause is sent, for example after a start but
                // before the first position broadcast.
                if (isPlaying) {
                    pausePlayback();
                } else if (canStart) {
                    startPlayback();
                } else if (hasError) {
                    retryPlayback();
                } else {
                    pausePlayback();
                }
            }
        });
    }

    private void retryPlayback() {
        //出错的话再次从原位置播放
        Intent intent = new Intent(this, PlayerService.class);
        intent.putExtra("msg", 3);
        intent.putExtra("errorTime", currentPosition);
        startService(intent);
        hasError = false;
        showLoading("加载中...");
    }

    private void pausePlayback() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.putExtra("msg", 2);
        startService(intent);
    }

    private void startPlayback() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.putExtra("msg", 1);
        intent.putExtra("confrecordurl", recordUrl);
        startService(intent);
        canStart = false;
        // The loading indicator stays until the receiver's duration or error branch dismisses it;
        // the same holds after a retry.
        showLoading("加载中...");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initPlayback.
        unregisterReceiver(playbackReceiver);
    }

    /**
     * Minutes and seconds of a millisecond count; minutes go past 59, so 3665000 shows as "61:05".
     */
    private static String formatTime(int millis) {
        return String.format(Locale.getDefault(), "%d:%02d", millis / 60000, millis / 1000 % 60);
    }

    public void onBackClick(View view) {
        if (!isFinishing()) {
            finish();
        }
    }

    class PlaybackReceiver extends BroadcastReceiver {
        /**
         * Last duration in ms from a position or duration broadcast, used to scale buffering. It
         * stays 0 until one arrives and is separate from the launch extra.
         */
        int duration;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                // 音乐进度
                case "com.eltario.action.music.current":
                    // A position broadcast also carries the play state and duration, so it
                    // refreshes the icon, both labels and the seek range together.
                    currentPosition = intent.getIntExtra("current", 0);
                    curTimeView.setText(formatTime(currentPosition));
                    seekBar.setProgress(currentPosition);
                    isPlaying = intent.getBooleanExtra("isPlaying", false);
                    if (isPlaying) {
                        playOrPauseButton.setImageResource(R.mipmap.btn_record_pause);
                    } else {
                        playOrPauseButton.setImageResource(R.mipmap.btn_record_play);
                    }
                    duration = intent.getIntExtra("duration", 0);
                    allTimeView.setText(formatTime(duration));
                    seekBar.setMax(duration);
                    break;
                // 音乐时长
                case "com.eltario.action.music.duration":
                    duration = intent.getIntExtra("duration", 0);
                    allTimeView.setText(formatTime(duration));
                    seekBar.setMax(duration);
                    dismissLoading();
                    break;
                // 缓冲进度
                case "com.eltario.action.music.secondary_progress":
                    int secondary = intent.getIntExtra("SecondaryProgress", 0);
                    // Buffering arrives as a percentage: 40 with a duration of 180000 ms sets the
                    // secondary progress to 72000.
                    seekBar.setSecondaryProgress(secondary * duration / 100);
                    break;
                // 播放异常，不同异常处理方式也不同
                case "com.eltario.action.music.error":
                    hasError = true;
                    dismissLoading();
                    int what = intent.getIntExtra("what", 0);
                    switch (what) {
                        // Error code 261 is shown as a network error; every other code gets the
                        // generic playback error.
                        case 261:
                            showToast("网络异常");
                            break;
                        default:
                            showToast("播放出错");
                            break;
                    }
                    break;
            }
        }
    }

}
