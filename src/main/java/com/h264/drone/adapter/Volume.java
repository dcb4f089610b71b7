/*
 * Wraps the system audio service and reads or sets the music stream's level, which runs between 0
 * and getMaxVol.
 */
package com.h264.drone.adapter;

import android.content.Context;
import android.media.AudioManager;

/**
 * The music stream's volume, which the player's volume bar shows and sets.
 */
public class Volume {
    private AudioManager audio = null;

    public Volume(Context context) {
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public int getMaxVol() {
        return audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int getCurVol() {
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void setCurVol(int volume) {
        // Flags 0 sets the level without showing the system volume panel or playing a tone.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }
}
