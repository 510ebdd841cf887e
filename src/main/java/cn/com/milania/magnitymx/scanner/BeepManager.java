/*
 * Gives the feedback for a read code: a short beep, unless the ringer is silent or on vibrate, and
 * a 200 ms vibration. updatePrefs checks the ringer and loads the sound, playBeepSoundAndVibrate
 * plays it, and close frees it; the three are synchronized against each other.
 */
package cn.com.milania.magnitymx.scanner;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

import cn.com.milania.magnitymx.R;

/**
 * Beeps and vibrates when a code is read. The beep is left out while the phone is silent or on
 * vibrate.
 */
public class BeepManager {

    private static final long VIBRATE_DURATION = 200L;

    private final Activity mActivity;
    private SoundPool mSoundPool;
    private int mBeepId;
    private boolean mPlayBeep;

    public BeepManager(Activity activity) {
        mActivity = activity;
    }

    public synchronized void updatePrefs() {
        AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        // Without an AudioManager the beep is allowed.
        mPlayBeep = audioManager == null || audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
        // The pool is built only once; after close a later updatePrefs builds it again.
        if (mPlayBeep && mSoundPool == null) {
            // The volume keys then set the volume the beep plays at.
            mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mSoundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
            // mBeepId is the sound's id in the pool and is passed to play.
            mBeepId = mSoundPool.load(mActivity, R.raw.beep, 1);
        }
    }

    public synchronized void playBeepSoundAndVibrate() {
        if (mPlayBeep && mSoundPool != null) {
            // Full volume on both sides, priority 1, no loop, normal speed.
            mSoundPool.play(mBeepId, 1f, 1f, 1, 0, 1f);
        }
        // The vibration does not depend on the ringer mode; it runs whenever a Vibrator is
        // present.
        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    public synchronized void close() {
        if (mSoundPool != null) {
            mSoundPool.release();
            // After close the sound is skipped but the vibration still runs.
            mSoundPool = null;
        }
    }
}
