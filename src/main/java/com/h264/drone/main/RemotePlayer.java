package com.h264.drone.main;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.h264.drone.app.Applications;
import com.h264.drone.interfaces.RemoteInter;

import wificam.WifiCamera;

/**
 * Plays a recording on the drone's card. Whoever starts it sets RemoteInter.PBStartTime and
 * PBStopTime (ms) first.
 */
public class RemotePlayer extends Activity implements WifiCamera.Listener {
    private RemoteInter remoteInter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remoteplayer);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        PlayAty.startPBPlay(RemoteInter.PBStartTime, RemoteInter.PBStopTime);
        remoteInter = new RemoteInter(this);
        Applications.mWifi.setListener(this);
    }

    /** The system has changed the volume on the key's press; the bar follows on its release. */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            remoteInter.setVolume();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onEvent(int event) {
        if (event == WifiCamera.EVENT_CARD_OUT) {
            remoteInter.onHandNoCard(getString(R.string.sd_no_found));
        } else if (event == WifiCamera.EVENT_DISCONNECTED) {
            remoteInter.onDisconnect();
        }
    }

    @Override
    protected void onDestroy() {
        remoteInter.onHandleDesotry();
        PlayAty.stopPBPlay();
        super.onDestroy();
    }
}
