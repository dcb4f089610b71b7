package com.h264.drone.app;

import android.content.Context;
import android.media.MediaActionSound;

/**
 * The camera shutter sound played when a photo is taken.
 */
public class Media {
    private MediaActionSound sound = new MediaActionSound();

    public Media(Context context) {
        sound.load(MediaActionSound.SHUTTER_CLICK);
    }

    public void play() {
        sound.play(MediaActionSound.SHUTTER_CLICK);
    }
}
