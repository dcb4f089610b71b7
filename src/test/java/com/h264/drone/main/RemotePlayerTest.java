/*
 * Drives the remote player activity under Robolectric against the in-memory camera and checks what
 * the screen shows and what reaches the device. Before each test, setup connects the device and
 * sets a playback window from 1000 ms to 61000 ms on the card's time line, then builds the
 * activity. The tests cover the time bar, the stop and pause buttons, the volume bar and keys, a
 * pulled card, a lost link and the back button.
 */
package com.h264.drone.main;

import static com.h264.drone.main.PlayAtyTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.h264.drone.app.Applications;
import com.h264.drone.interfaces.RemoteInter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import wificam.WifiCamera;

/** The player for a minute of recording on the drone's card, from 1 s to 61 s. */
@RunWith(RobolectricTestRunner.class)
public class RemotePlayerTest {
    private ActivityController<RemotePlayer> controller;
    private RemotePlayer activity;
    private WifiCamera device;

    @Before
    public void start() {
        // The device must be connected first, because startPlayback and seek return false while it
        // is not.
        device = Applications.mWifi;
        device.setConnected(true);
        // Set before the activity is built, since the total shown right after setup is 61000 -
        // 1000 = 60000 ms, 00:01:00.
        RemoteInter.PBStartTime = 1000;
        RemoteInter.PBStopTime = 61000;
        controller = Robolectric.buildActivity(RemotePlayer.class).setup();
        activity = controller.get();
    }

    @After
    public void leave() {
        // The link-lost test destroys its own activity, so this avoids destroying one twice.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SeekBar bar(int id) {
        return activity.findViewById(id);
    }

    /**
     * Plays a full user drag, with fromUser true and a release, because the volume bar acts only
     * on release; idle(0) lets the release's effects land before the asserts.
     */
    private void drag(int id, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar(id)).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar(id));
        bar(id).setProgress(progress);
        listener.onProgressChanged(bar(id), progress, true);
        listener.onStopTrackingTouch(bar(id));
        idle(0);
    }

    /**
     * Gives the resource id the drawable was made from, so it can be compared with R.drawable ids.
     */
    private int pauseIcon() {
        return shadowOf(((ImageView) activity.findViewById(R.id.iv_pause_videoplayer)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheTotalAndFollowsThePlaybackToItsEnd() {
        assertEquals("00:01:00", text(R.id.tv_left_time_videoplayer));
        assertEquals("00:00:00", text(R.id.tv_cur_time_videoplayer));
        // The extra 500 ms lets the once-a-second refresh pass the 10 s mark.
        idle(10500);
        assertEquals("00:00:10", text(R.id.tv_cur_time_videoplayer));
        // The bar spans the 60 s window in 100000 steps, so 10 s is 10 * 100000 / 60 = 16666,
        // checked within 500.
        assertEquals(10 * 100000 / 60, bar(R.id.sb_timebar_videoplayer).getProgress(), 500);
        // This runs well past the window; the device clamps its position to the stop time of
        // 61000, so the bar is full.
        idle(60000);
        assertEquals("00:01:00", text(R.id.tv_cur_time_videoplayer));
        assertEquals(100000, bar(R.id.sb_timebar_videoplayer).getProgress());
        // The end stops the once-a-second refresh.
        device.seek(1000);
        // The seek moves the device back to 1000, yet the bar stays full, so nothing reads the
        // position after the end.
        idle(3000);
        assertEquals(100000, bar(R.id.sb_timebar_videoplayer).getProgress());
    }

    @Test
    public void timeBarSeeksAndStopAndPauseHoldThePosition() {
        drag(R.id.sb_timebar_videoplayer, 25000);
        // 25000 of 100000 is a quarter of 60000 ms, which is 15000, plus the 1000 start gives
        // 16000; the label shows the elapsed 15 s.
        assertEquals(16000, PlayAty.getCurrentPts(), 100);
        assertEquals("00:00:15", text(R.id.tv_cur_time_videoplayer));

        activity.findViewById(R.id.iv_stop_videoplayer).performClick();
        idle(3000);
        // Stop returns to the window's start and holds there for 3 s.
        assertEquals(1000, PlayAty.getCurrentPts(), 100);
        activity.findViewById(R.id.iv_pause_videoplayer).performClick();
        assertEquals(R.drawable.alarm_play_btn, pauseIcon());
        idle(2000);
        // The first click after stop plays on from 1000, so 2 s later the position is 3000.
        assertEquals(3000, PlayAty.getCurrentPts(), 100);
        activity.findViewById(R.id.iv_pause_videoplayer).performClick();
        assertEquals(R.drawable.alarm_pause_btn, pauseIcon());
        long held = PlayAty.getCurrentPts();
        idle(2000);
        assertEquals(held, PlayAty.getCurrentPts());
    }

    @Test
    public void pauseThatTheDeviceRefusesLeavesTheIcon() {
        // With playback stopped on the device, its pause call returns false.
        device.stopPlayback();
        activity.findViewById(R.id.iv_pause_videoplayer).performClick();
        assertEquals(R.drawable.alarm_play_btn, pauseIcon());
        activity.findViewById(R.id.iv_stop_videoplayer).performClick();
        activity.findViewById(R.id.iv_pause_videoplayer).performClick();
        assertEquals(R.drawable.alarm_pause_btn, pauseIcon());
    }

    @Test
    public void volumeBarSetsTheMusicVolumeOnReleaseAndFollowsTheKeys() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar(R.id.sb_voice_control_videoplayer).getMax());
        drag(R.id.sb_voice_control_videoplayer, 5);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Without a release, moving the bar leaves the volume at 5.
        bar(R.id.sb_voice_control_videoplayer).setProgress(2);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The bar picks up a volume changed outside it once a volume key is released.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(9, bar(R.id.sb_voice_control_videoplayer).getProgress());
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
    }

    @Test
    public void noCardShowsTheNoticeAndClosesAfterTwoSeconds() {
        device.pullCard();
        idle(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_device_status_remoteplayer).getVisibility());
        assertEquals(activity.getString(R.string.sd_no_found), text(R.id.tv_device_status_remoteplayer));
        // The close comes exactly 2000 ms after the card-out event: it has not happened at 1900 ms
        // but has at 2000 ms.
        idle(1900);
        assertFalse(activity.isFinishing());
        idle(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkLostOrBackClosesAndTheScreenStopsThePlayback() {
        device.setConnected(false);
        idle(0);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        device.setConnected(true);
        // Even after reconnecting, a jump fails once the screen is destroyed, which shows
        // destroying it ended the playback.
        assertFalse(PlayAty.jumpPlayBack(1000));

        // This builds a fresh activity, which the teardown then destroys.
        start();
        activity.findViewById(R.id.iv_back_icon_remoteplayer).performClick();
        assertTrue(activity.isFinishing());
    }
}
