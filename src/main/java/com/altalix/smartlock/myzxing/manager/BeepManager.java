package com.altalix.smartlock.myzxing.manager;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.altalix.smartlock.R;

/**
 * Plays the beep (R.raw.beep) and vibrates briefly when a code is scanned. The beep is left out
 * while the phone's ringer is silent or on vibrate.
 */
public final class BeepManager {

    private static final float BEEP_VOLUME = 0.10f;
    private static final long VIBRATE_DURATION = 200L;

    private final Activity activity;
    private MediaPlayer mediaPlayer;
    private boolean playBeep;

    public BeepManager(Activity activity) {
        this.activity = activity;
        updatePrefs();
    }

    /**
     * Checks the ringer mode again and loads the beep if it is to be played.
     */
    public synchronized void updatePrefs() {
        AudioManager audioService = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        playBeep = audioService.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
        if (playBeep && mediaPlayer == null) {
            // The volume keys then change the volume of the beep.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // create returns null when the sound cannot be loaded; the scan then stays silent.
            mediaPlayer = MediaPlayer.create(activity, R.raw.beep);
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
            }
        }
    }

    public synchronized void playBeepSoundAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
        }
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATE_DURATION);
    }

    /**
     * Releases the beep's player; the activity calls it when it is destroyed.
     */
    public synchronized void close() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
