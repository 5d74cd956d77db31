package com.briteTec.manager;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

import unnamed.PlayerController;

/**
 * The player's sleep timer: counts "sleepTime" milliseconds down, telling the player screen each
 * second, and pauses playback when it ends, whether or not that screen is showing.
 */
public class BroadcastService extends Service {

    private CountDownTimer timer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new start replaces any running countdown, so only one timer exists.
        if (timer != null)
            timer.cancel();
        // Without the extra the duration is 0, and playback is paused almost at once.
        timer = new CountDownTimer(intent.getIntExtra("sleepTime", 0), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sendBroadcast(new Intent("audio.countdown_br").putExtra("countdown", millisUntilFinished));
            }

            @Override
            public void onFinish() {
                PlayerController.getInstance().pause(PlayerController.getInstance().getCurrentTrack());
                sendBroadcast(new Intent("audio.countdown_finish"));
                stopSelf();
            }
        }.start();
        // Not restarted after the process dies, so onStartCommand never gets a null intent here.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancelling here keeps onFinish from pausing playback after the service has been stopped.
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
