package com.h264.drone.main;

import android.app.Activity;
import android.os.Bundle;

/**
 * The playback screen that the flight screen's playback button opens.
 */
public class PlayList extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist);
    }
}
