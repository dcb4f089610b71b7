package com.h264.drone.app;

import android.app.Application;

import wificam.WifiCamera;

/**
 * Holds the flight settings shared by the screens and the link to the drone's camera module,
 * both made anew when the app starts.
 */
public class Applications extends Application {
    /** Switches, 0 = off. */
    public static int isFlip, isLock, isSpeed, isSensor, isSetup, isLight;
    /** Trims at their centres: 16 in 0..32 for the left, 32 in 0..63 for the right ones. */
    public static int l_left_trim, l_right_land, l_right_up;
    public static WifiCamera mWifi = null;

    @Override
    public void onCreate() {
        super.onCreate();
        isFlip = isLock = isSpeed = isSensor = isSetup = isLight = 0;
        l_left_trim = 16;
        l_right_land = l_right_up = 32;
        mWifi = new WifiCamera();
    }
}
