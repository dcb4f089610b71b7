package com.h264.drone.main;

import android.app.Activity;
import android.content.Context;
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
        PlayAty.startPBPlay(RemoteInter.PBStartTime, RemoteInter.PBStopTime);
        remoteInter = new RemoteInter(this);
        Applications.mWifi.setListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, keyCode == KeyEvent.KEYCODE_VOLUME_UP
                    ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            remoteInter.setVolume();
            return true;
        }
        return super.onKeyDown(keyCode, event);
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
