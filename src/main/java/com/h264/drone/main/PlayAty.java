/*
 * Starts the control sender and takes the camera module's events when created, offers the Wi-Fi
 * settings through ConnDlg when no link is up, and passes resume, stop and destroy on to
 * PlayInter. Each static method forwards one call to the shared Applications.mWifi and returns its
 * result, so other screens reach the drone without holding this activity. Module events arrive in
 * onEvent and become PlayInter's card, recording and status updates.
 */
package com.h264.drone.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.h264.drone.app.Applications;
import com.h264.drone.dialog.ConnDlg;
import com.h264.drone.dialog.OnDialogKeyDown;
import com.h264.drone.interfaces.PlayInter;
import com.h264.drone.interfaces.SDInfo;

import wificam.WifiCamera;

/**
 * The flight screen, the app's start. Its static methods are the app's calls to the drone's
 * camera module, and it hands the module's events to PlayInter.
 */
public class PlayAty extends Activity implements OnDialogKeyDown, WifiCamera.Listener {
    private PlayInter playInter = null;
    /**
     * Made only when the screen starts without a link, so the dialog callbacks below run only in
     * that case.
     */
    private ConnDlg connDlg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playaty);
        playInter = new PlayInter(this);
        // The sender thread runs from creation on, whether or not the dialog appears, and is
        // stopped only in onDestroy.
        playInter.sendDataThread();
        // This screen registers with the module here only, in onCreate; it is not registered again
        // on resume.
        Applications.mWifi.setListener(this);
        if (!getConStatus()) {
            connDlg = new ConnDlg(this, R.style.dialog, getString(R.string.discon_net_work),
                    getString(R.string.connet_net_work), "Fly");
            connDlg.setOnDialogKeyDown(this);
            connDlg.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        playInter.HandlerResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        playInter.HandlerStop();
    }

    @Override
    protected void onDestroy() {
        // The sender is stopped before the activity is torn down, so it no longer runs once the
        // screen is gone.
        playInter.stopSendData();
        super.onDestroy();
    }

    @Override
    public void onEvent(int event) {
        // Events not listed here are ignored; each listed one becomes a single PlayInter call,
        // with any status text read from resources.
        switch (event) {
            case WifiCamera.EVENT_CARD_OUT:
                playInter.onSDPushOut();
                break;
            case WifiCamera.EVENT_CARD_RECORD_ON:
                playInter.OnRemoteChange(true);
                break;
            case WifiCamera.EVENT_CARD_RECORD_OFF:
                playInter.OnRemoteChange(false);
                break;
            case WifiCamera.EVENT_FORMAT_DONE:
                playInter.onSystemEnvent(getString(R.string.sd_format_success));
                break;
            case WifiCamera.EVENT_DISCONNECTED:
                playInter.onSystemEnvent(getString(R.string.discon_net_work));
                break;
        }
    }

    @Override
    public void OnDialogOKDown() {
        connDlg.dismiss();
        // Opens the system Wi-Fi settings so the user can join the drone's network; this screen is
        // not finished and stays underneath.
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    @Override
    public void OnDialogCancelDown() {
        // Cancel only closes the dialog and leaves the flight screen running without a link.
        connDlg.dismiss();
    }

    @Override
    public void OnDialogDismissDown() {
    }

    public static boolean getConStatus() {
        return Applications.mWifi.isConnected();
    }

    public static boolean getSerialState() {
        return Applications.mWifi.isSerialOpen();
    }

    public static boolean startSerial() {
        return Applications.mWifi.openSerial();
    }

    public static void stopSerial() {
        Applications.mWifi.closeSerial();
    }

    public static boolean sendData(byte[] data) {
        return Applications.mWifi.send(data);
    }

    public static boolean shot(String path, boolean save) {
        return Applications.mWifi.snapshot(path);
    }

    public static boolean startCaptureVideo(String path) {
        return Applications.mWifi.startRecord(path);
    }

    public static boolean stopCaptureVideo() {
        return Applications.mWifi.stopRecord();
    }

    /**
     * Fills info only while connected; without a link it returns false and leaves info as it was.
     */
    public static boolean getSDCardInfo(SDInfo info) {
        if (!getConStatus()) {
            return false;
        }
        info.state = Applications.mWifi.getCardState();
        info.totalSize = Applications.mWifi.getCardTotal();
        info.usedSize = Applications.mWifi.getCardUsed();
        return true;
    }

    public static boolean startRemoteRecord() {
        return Applications.mWifi.startCardRecord();
    }

    public static boolean stopRemoteRecord() {
        return Applications.mWifi.stopCardRecord();
    }

    public static boolean getRemoteRecordState() {
        return Applications.mWifi.isCardRecording();
    }

    /**
     * start and stop bound the span of the card's recording to play, in milliseconds, as
     * RemoteInter sets them.
     */
    public static boolean startPBPlay(long start, long stop) {
        return Applications.mWifi.startPlayback(start, stop);
    }

    public static void stopPBPlay() {
        Applications.mWifi.stopPlayback();
    }

    public static long getCurrentPts() {
        return Applications.mWifi.position();
    }

    /** True once the playback has reached its end. */
    public static boolean getRemotePlayStatus() {
        return Applications.mWifi.isPlaybackOver();
    }

    public static boolean jumpPlayBack(long ms) {
        return Applications.mWifi.seek(ms);
    }

    public static boolean pausePBPlay() {
        return Applications.mWifi.pause();
    }

    public static boolean continuePBPlay() {
        return Applications.mWifi.resume();
    }
}
