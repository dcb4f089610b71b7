/*
 * Drives the flight screen under Robolectric, with the shared module's link up or down, and checks
 * its views and the ten-byte control frame kept in PlayInter.tranData: 0xAA, the left stick's
 * height, the left stick's sideways axis and the right stick's two axes, three trims, then a
 * CRC-16 of the first eight bytes, low byte first. Switches add high bits to bytes 2, 4 and 5.
 * Touches and clicks change the array at once, so tests read it straight after; sender and photo
 * thread work is waited for in real time with await, and main-looper timers are advanced with
 * idle.
 */
package com.h264.drone.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaActionSound;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.h264.drone.app.Applications;
import com.h264.drone.interfaces.PlayInter;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import wificam.WifiCamera;

/** The flight screen as the app starts it, on a 960x640 landscape screen (robolectric.properties). */
@RunWith(RobolectricTestRunner.class)
public class PlayAtyTest {
    private ActivityController<PlayAty> controller;
    private PlayAty activity;
    private WifiCamera device;
    /**
     * The same array the screen writes, not a copy, so its bytes show the screen's latest state
     * with no wait.
     */
    private final byte[] frame = PlayInter.tranData;

    private void start(boolean connected) {
        device = Applications.mWifi;
        // Link state is set before the build because onCreate reads it to decide on the connection
        // dialog.
        device.setConnected(connected);
        controller = Robolectric.buildActivity(PlayAty.class).setup();
        activity = controller.get();
    }

    @After
    public void leave() {
        // Tests that destroy the screen themselves are skipped; every test calls start, so
        // activity is set.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs the tasks that fall due, so
        // UI-thread timers fire without real waiting; 0 runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // idle(0) lets work the click posted to the main looper run before the test reads views.
        idle(0);
    }

    private int icon(int id) {
        // The resource id the image's drawable was loaded from, so icons compare by id.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits, in real time, for what the sender thread or the photo thread does. */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 300 times, 10 ms apart, about three seconds of real time, running due
        // main-looper tasks each round so results posted back to the UI appear; the final assert
        // fails if the condition never held.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(done.getAsBoolean());
    }

    /** CRC-16/X.25 (check value 0x906E for "123456789"), written apart from PlayInter's. */
    static int crc(byte[] data, int length) {
        // Reflected form: start at 0xFFFF, feed each byte in at the low end, shift right and fold
        // in 0x8408 whenever a one drops out, then invert; the frame stores the result low byte
        // first, so 0x35b4 appears as b4 35.
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return crc ^ 0xFFFF;
    }

    private static String hex(byte[] bytes) {
        return PlayInter.byteToHex(bytes).trim();
    }

    /** One event of the fingers at xy (x, y pairs) in the order of their indices. */
    private void fingers(int action, float... xy) {
        // A trailing odd value in xy is dropped; each pointer's id equals its index, so a finger's
        // id changes once a finger with a lower index lifts.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // Both sticks take their touches through this one view; down time, event time, meta state
        // and flags are all 0.
        activity.findViewById(R.id.v_rudder_playaty).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Shifted into the action, it names the pointer at index 1 for POINTER_DOWN or POINTER_UP;
     * without it the index is 0.
     */
    private static final int SECOND = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    @Test
    public void opensWithPadsLabelsIconsAndTheFirstFrame() {
        start(true);
        RelativeLayout.LayoutParams left = (RelativeLayout.LayoutParams) activity.findViewById(R.id.iv_left_rudder_playaty).getLayoutParams();
        RelativeLayout.LayoutParams right = (RelativeLayout.LayoutParams) activity.findViewById(R.id.iv_right_rudder_playaty).getLayoutParams();
        // Pads are 250 px square at x 80 and x 630, top 275, so their centres used below are 80 +
        // 125 = 205 and 630 + 125 = 755 across, 275 + 125 = 400 down.
        assertEquals(250, left.width);
        assertEquals(250, left.height);
        assertEquals(80, left.leftMargin);
        assertEquals(630, right.leftMargin);
        assertEquals(275, right.topMargin);
        // Trims show their offset from centre: left 16 and right 32 both read 0.
        assertEquals("0", text(R.id.tv_left_trim_playaty));
        assertEquals("0", text(R.id.tv_right_trim_playaty));
        assertEquals("0", text(R.id.tv_up_trim_playaty));
        assertEquals(R.drawable.speed, icon(R.id.iv_speed_icon_playaty));
        assertEquals(R.drawable.light_off, icon(R.id.iv_light_icon_playaty));
        assertFalse(shown(R.id.ly_left_layout_playaty));
        assertFalse(shown(R.id.tv_rec_time_playaty));
        // Fresh defaults: byte 1 at 0, the three axes and right trims at 32 (0x20), left trim 16
        // (0x10), then the CRC.
        assertEquals("aa 00 20 20 20 10 20 20 b4 35", hex(frame));
        assertEquals(0x35b4, crc(frame, 8));
    }

    @Test
    public void opensFromTheSavedState() {
        device = Applications.mWifi;
        // Set after the application's onCreate has reset the shared fields, so the screen opens
        // from these values.
        Applications.isSpeed = 1;
        Applications.isLight = 5;
        Applications.isSetup = 1;
        Applications.l_left_trim = 12;
        Applications.l_right_land = 40;
        Applications.l_right_up = 30;
        start(true);
        // Labels are value minus centre: 12 - 16 = -4, 40 - 32 = 8, 30 - 32 = -2.
        assertEquals("-4", text(R.id.tv_left_trim_playaty));
        assertEquals("8", text(R.id.tv_right_trim_playaty));
        assertEquals("-2", text(R.id.tv_up_trim_playaty));
        assertEquals(R.drawable.speed_h, icon(R.id.iv_speed_icon_playaty));
        assertEquals(R.drawable.light_on, icon(R.id.iv_light_icon_playaty));
        // Any nonzero light setting is read as on and stored back as 1.
        assertEquals(1, Applications.isLight);
        // Light sets 0x80 in byte 2 over its centre 0x20, giving 0xA0.
        assertEquals((byte) 0xA0, frame[2]);
        assertTrue(shown(R.id.ly_left_layout_playaty) && shown(R.id.ly_right_landscape_layout) && shown(R.id.ly_right_proite_layout));
        // Speed sets 0xC0 in byte 5 over the left trim 12 (0x0C), giving 0xCC; bytes 6 and 7 carry
        // the right trims as they are.
        assertEquals((byte) 0xCC, frame[5]);
        assertEquals(40, frame[6]);
        assertEquals(30, frame[7]);
        assertEquals(crc(frame, 8), (frame[8] & 0xFF) | (frame[9] & 0xFF) << 8);
    }

    @Test
    public void sendsTheFrameWhileConnectedAndClosesTheLinkWhenNot() throws Exception {
        start(true);
        // A first frame going out also shows the sender opened the serial link by itself.
        await(() -> device.frameCount() > 0);
        assertTrue(device.isSerialOpen());
        click(R.id.iv_speed_icon_playaty);
        // The change reaches a sent frame only on the sender's next round, so the test waits for
        // it.
        await(() -> device.lastFrame()[5] == (byte) 0xD0);
        byte[] sent = device.lastFrame();
        assertEquals(crc(sent, 8), (sent[8] & 0xFF) | (sent[9] & 0xFF) << 8);

        // Dropping the link makes the sender close the port; after that no frame goes out for 300
        // ms.
        device.setConnected(false);
        await(() -> !device.isSerialOpen());
        int count = device.frameCount();
        Thread.sleep(300);
        assertEquals(count, device.frameCount());

        // Once destroyed, the sender is gone: a restored link neither reopens the port nor sends a
        // frame.
        controller.pause().stop().destroy();
        device.setConnected(true);
        Thread.sleep(300);
        assertFalse(device.isSerialOpen());
        assertEquals(count, device.frameCount());
    }

    @Test
    public void sticksSetTheirBytesAndRecentreOnRelease() {
        start(true);
        // The left stick rests 85 px below its centre (205, 400), and is taken where it rests.
        fingers(MotionEvent.ACTION_DOWN, 205, 485);
        // Byte 1 runs 0..255 up the stick's 230 px height: 30 px above its bottom edge (400 + 115
        // = 515) gives 30 * 255 / 230 = 33 by integer division, the centre 127 and the top edge
        // 255.
        assertEquals(33, frame[1]);
        fingers(MotionEvent.ACTION_UP, 205, 485);
        // Radius 115; dragged past its edge it stops on the circle.
        fingers(MotionEvent.ACTION_DOWN, 205, 400);
        assertEquals(127, frame[1]);
        assertEquals(32, frame[2]);
        // 505 is 300 px right of centre; the point is pulled back onto the circle at x 320, the
        // right edge, where the byte is 63.
        fingers(MotionEvent.ACTION_MOVE, 505, 400);
        assertEquals(63, frame[2]);
        fingers(MotionEvent.ACTION_MOVE, 205, 100);
        // Bytes are signed, so 255 is compared as (byte) 255.
        assertEquals((byte) 255, frame[1]);
        fingers(MotionEvent.ACTION_UP, 205, 100);
        // Release recentres the sideways byte, but the height byte stays where the finger left it.
        assertEquals(32, frame[2]);
        assertEquals((byte) 255, frame[1]);
        // Right stick: centre (755, 400).
        fingers(MotionEvent.ACTION_DOWN, 755, 400);
        fingers(MotionEvent.ACTION_MOVE, 900, 100);
        assertTrue(frame[3] > 32 && frame[4] > 32);
        // (755, 700) is clamped to the bottom edge (755, 515), where byte 3 is 0.
        fingers(MotionEvent.ACTION_MOVE, 755, 700);
        assertEquals(0, frame[3]);
        fingers(MotionEvent.ACTION_UP, 755, 700);
        assertEquals(32, frame[3]);
        assertEquals(32, frame[4]);
    }

    @Test
    public void twoFingersDriveTheirOwnSticks() {
        start(true);
        fingers(MotionEvent.ACTION_DOWN, 205, 400);
        // The second finger lands on the right pad's right edge, 755 + 115 = 870, giving 63 in
        // byte 4; the first moves to the left pad's top edge, 400 - 115 = 285.
        fingers(MotionEvent.ACTION_POINTER_DOWN | SECOND, 205, 285, 870, 400);
        assertEquals(63, frame[4]);
        fingers(MotionEvent.ACTION_MOVE, 205, 285, 870, 400);
        assertEquals((byte) 255, frame[1]);
        fingers(MotionEvent.ACTION_POINTER_UP | SECOND, 205, 285, 870, 400);
        // Lifting only the second finger recentres the right stick and leaves the left stick's
        // height byte alone.
        assertEquals(32, frame[4]);
        assertEquals((byte) 255, frame[1]);

        // The left finger lifts first: the right one, now the first, still recentres its stick.
        fingers(MotionEvent.ACTION_POINTER_DOWN | SECOND, 205, 285, 870, 400);
        // Index 0, the left finger, lifts; the right finger is the only one left and reports at
        // index 0 from here on.
        fingers(MotionEvent.ACTION_POINTER_UP, 205, 285, 870, 400);
        // It lifts far from both pads, near the screen's corner, yet byte 4 still returns to 32.
        fingers(MotionEvent.ACTION_UP, 950, 630);
        assertEquals(32, frame[4]);
        // The left finger lifts and comes back as the first while the right one is held.
        fingers(MotionEvent.ACTION_DOWN, 205, 285);
        fingers(MotionEvent.ACTION_POINTER_DOWN | SECOND, 205, 285, 870, 400);
        fingers(MotionEvent.ACTION_POINTER_UP, 205, 285, 870, 400);
        fingers(MotionEvent.ACTION_POINTER_DOWN, 205, 285, 870, 400);
        // The right finger, still at index 1 after the left one's return, lifts and its stick
        // recentres.
        fingers(MotionEvent.ACTION_POINTER_UP | SECOND, 205, 285, 870, 400);
        assertEquals(32, frame[4]);
    }

    @Test
    public void trimsShowHideAndStepWithinTheirRanges() {
        start(true);
        // The settings button shows the trim panels and sets isSetup; a second click hides them
        // and clears it.
        click(R.id.iv_set_icon_playaty);
        assertTrue(shown(R.id.ly_left_layout_playaty) && shown(R.id.ly_right_proite_layout));
        click(R.id.iv_jia_left_icon_playaty);
        assertEquals("1", text(R.id.tv_left_trim_playaty));
        // Left trim 16 + 1 = 17 in byte 5, shown as 1; right trim 32 - 1 = 31 in byte 6 follows.
        assertEquals(17, frame[5]);
        click(R.id.iv_right_jian_icon_playaty);
        assertEquals("-1", text(R.id.tv_right_trim_playaty));
        assertEquals(31, frame[6]);
        click(R.id.iv_jia_right_icon_playaty);
        assertEquals("0", text(R.id.tv_right_trim_playaty));
        click(R.id.iv_jia_up_icon_playaty);
        assertEquals("1", text(R.id.tv_up_trim_playaty));
        click(R.id.iv_up_jian_icon_playaty);
        assertEquals("0", text(R.id.tv_up_trim_playaty));
        assertEquals(32, frame[7]);
        click(R.id.iv_set_icon_playaty);
        assertFalse(shown(R.id.ly_left_layout_playaty) || shown(R.id.ly_right_landscape_layout));
        assertEquals(0, Applications.isSetup);
    }

    @Test
    public void trimsStopAtTheEndsOfTheirRanges() {
        device = Applications.mWifi;
        // Each trim starts at an end of its range, so the next step that way changes nothing.
        Applications.l_left_trim = 32;
        Applications.l_right_land = 63;
        Applications.l_right_up = 0;
        start(true);
        click(R.id.iv_jia_left_icon_playaty);
        click(R.id.iv_jia_right_icon_playaty);
        click(R.id.iv_up_jian_icon_playaty);
        // Ends shown: 32 - 16 = 16, 63 - 32 = 31, 0 - 32 = -32.
        assertEquals("16", text(R.id.tv_left_trim_playaty));
        assertEquals("31", text(R.id.tv_right_trim_playaty));
        assertEquals("-32", text(R.id.tv_up_trim_playaty));
        assertEquals(32, frame[5]);
        assertEquals(63, frame[6]);
        assertEquals(0, frame[7]);
        // The screen reads the shared field on each click, so setting it here moves where the next
        // step starts; a step down from 0 stays at 0, shown as -16.
        Applications.l_left_trim = 0;
        click(R.id.iv_left_jian_icon_playaty);
        assertEquals("-16", text(R.id.tv_left_trim_playaty));
        assertEquals(0, frame[5]);
    }

    @Test
    public void switchesSetTheirBitsAndIcons() {
        start(true);
        click(R.id.iv_speed_icon_playaty);
        // Speed adds 0xC0 to byte 5 over the left trim 0x10.
        assertEquals((byte) 0xD0, frame[5]);
        assertEquals(R.drawable.speed_h, icon(R.id.iv_speed_icon_playaty));
        click(R.id.iv_flip_control_icon_playaty);
        // Flip adds 0x40 to byte 2 over its centre 0x20, and lock adds 0x40 to byte 4 the same
        // way.
        assertEquals(0x60, frame[2]);
        assertEquals(R.drawable.flipcontrol_h_hd, icon(R.id.iv_flip_control_icon_playaty));
        click(R.id.iv_lock_icon_playaty);
        assertEquals(0x60, frame[4]);
        assertEquals(R.drawable.lockingroute_h_hd, icon(R.id.iv_lock_icon_playaty));
        fingers(MotionEvent.ACTION_DOWN, 755, 400);
        // Pressing the right stick at its centre keeps the lock bit in byte 4.
        assertEquals(0x60, frame[4]);
        click(R.id.iv_light_icon_playaty);
        // Light adds 0x80: 0x20 + 0x40 + 0x80 = 0xE0.
        assertEquals((byte) 0xE0, frame[2]);
        assertEquals(R.drawable.light_on, icon(R.id.iv_light_icon_playaty));
        // The left stick and flip keep the light's bit.
        fingers(MotionEvent.ACTION_DOWN, 205, 400);
        assertEquals((byte) 0xE0, frame[2]);

        click(R.id.iv_speed_icon_playaty);
        click(R.id.iv_flip_control_icon_playaty);
        // Speed and flip off leave only the light bit: 0x80 + 0x20 = 0xA0.
        assertEquals((byte) 0xA0, frame[2]);
        click(R.id.iv_lock_icon_playaty);
        click(R.id.iv_light_icon_playaty);
        // With every switch off the bytes are back at their defaults: left trim 0x10, the three
        // axes 0x20.
        assertEquals("10 20 20 20", hex(new byte[] {frame[5], frame[2], frame[3], frame[4]}));
        assertEquals(R.drawable.speed, icon(R.id.iv_speed_icon_playaty));
        assertEquals(R.drawable.flipcontrol_hd, icon(R.id.iv_flip_control_icon_playaty));
        assertEquals(R.drawable.lockingroute_hd, icon(R.id.iv_lock_icon_playaty));
        assertEquals(R.drawable.light_off, icon(R.id.iv_light_icon_playaty));
    }

    @Test
    public void rotateMarksExactlyOneFrame() throws Exception {
        start(true);
        // The sender must be running before the click, so the mark falls into frames it sends.
        await(() -> device.frameCount() > 0);
        click(R.id.iv_rotate_icon_playaty);
        int marked = 0;
        int seen = device.frameCount();
        // Polls every 2 ms and counts each new frame until four have been seen after the click.
        for (int frames = 0; frames < 4; ) {
            Thread.sleep(2);
            synchronized (device) {
                if (device.frameCount() != seen) {
                    seen = device.frameCount();
                    frames++;
                    if ((device.lastFrame()[4] & 0x80) != 0) {
                        marked++;
                    }
                }
            }
        }
        // The mark, bit 0x80 of byte 4, must go out in exactly one of those frames and not stay
        // set.
        assertEquals(1, marked);
    }

    @Test
    public void gyroscopeDrivesTheRightStickBytesAndGivesThemBack() {
        SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // An accelerometer is added to the shadow sensor manager before the screen starts, so
        // Sensors finds a default one to register with.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        start(true);
        click(R.id.iv_sensor_icon_playaty);
        // Turning the gyroscope on registers one listener and swaps the right pad's image.
        assertEquals(1, shadowSensors.getListeners().size());
        assertEquals(R.drawable.gyroscope_h_hd, icon(R.id.iv_sensor_icon_playaty));
        assertEquals(R.drawable.direction_panel_gone, icon(R.id.iv_right_rudder_playaty));
        // Half of gravity along the screen's width, all of it along its height.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {-SensorManager.GRAVITY_EARTH, SensorManager.GRAVITY_EARTH / 2, 0}).build());
        // toRange gives 32 + round((g / 2) * 32 / g) = 48 across the width, the value byte 4
        // takes.
        assertEquals(48, frame[4]);
        // Along the height toRange gives 32 - 32 = 0, and byte 3 holds 63, the opposite end.
        assertEquals(63, frame[3]);
        fingers(MotionEvent.ACTION_DOWN, 755, 300);
        // While the gyroscope drives it, a touch on the right pad leaves byte 4 alone.
        assertEquals(48, frame[4]);

        click(R.id.iv_sensor_icon_playaty);
        // Turning it off unregisters, recentres both right-stick bytes and restores the pad's
        // image.
        assertTrue(shadowSensors.getListeners().isEmpty());
        assertEquals(32, frame[3]);
        assertEquals(32, frame[4]);
        assertEquals(R.drawable.direction_panel, icon(R.id.iv_right_rudder_playaty));
    }

    @Test
    public void photoPlaysTheShutterAndWritesASnapshot() throws Exception {
        // With storage mounted, the photo can be written to the app's photo folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start(true);
        click(R.id.iv_photo_icon_playaty);
        // The photo runs off the main thread and reports through a toast, so the test waits in
        // real time.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("拍照成功!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
        File[] photos = activity.getExternalFilesDir("photo").listFiles();
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().endsWith(".jpg") && photos[0].length() > 0);
    }

    @Test
    public void photoWithoutLinkOrStorageOnlyTellsSo() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start(true);
        click(R.id.iv_photo_icon_playaty);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("没有内存卡!", ShadowToast.getTextOfLatestToast());
        // Cleared so the next assert reads only the toast from the tap without a link.
        ShadowToast.reset();
        device.setConnected(false);
        click(R.id.iv_photo_icon_playaty);
        // Read straight after the click, with no real-time wait.
        assertEquals("请连接设备!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
        assertEquals(0, activity.getExternalFilesDir("photo").listFiles().length);
    }

    @Test
    public void localVideoRecordsWithATimerThatHoldsWhileTheLinkIsDown() {
        start(true);
        click(R.id.iv_capture_icon_playaty);
        assertEquals(R.drawable.video_h, icon(R.id.iv_capture_icon_playaty));
        assertTrue(shown(R.id.tv_rec_time_playaty));
        assertEquals(1, activity.getExternalFilesDir("video").listFiles().length);
        // The timer shows whole seconds: 3100 ms reads 00:00:03.
        idle(3100);
        assertEquals("00:00:03", text(R.id.tv_rec_time_playaty));
        device.setConnected(false);
        idle(3000);
        // While the link is down the timer holds for those 3 s.
        assertEquals("00:00:03", text(R.id.tv_rec_time_playaty));
        device.setConnected(true);
        idle(2100);
        // 3 s before the drop plus 2 s after is 5 s; time without a link is not counted.
        assertEquals("00:00:05", text(R.id.tv_rec_time_playaty));
        click(R.id.iv_capture_icon_playaty);
        assertEquals(R.drawable.video, icon(R.id.iv_capture_icon_playaty));
        assertFalse(shown(R.id.tv_rec_time_playaty));
        assertEquals("00:00:00", text(R.id.tv_rec_time_playaty));
        // The module has no recording left to stop once the screen has stopped it.
        assertFalse(device.stopRecord());
    }

    @Test
    public void aTapWhileNotConnectedStopsTheRecordingAndAsksToConnect() {
        start(true);
        click(R.id.iv_capture_icon_playaty);
        device.setConnected(false);
        // A tap without a link stops the running recording instead of starting one, and asks to
        // connect.
        click(R.id.iv_capture_icon_playaty);
        assertEquals(R.drawable.video, icon(R.id.iv_capture_icon_playaty));
        assertFalse(shown(R.id.tv_rec_time_playaty));
        assertFalse(device.stopRecord());
        assertEquals("请连接设备!", ShadowToast.getTextOfLatestToast());
        // A further tap without a link starts nothing.
        click(R.id.iv_capture_icon_playaty);
        assertEquals(R.drawable.video, icon(R.id.iv_capture_icon_playaty));
    }

    @Test
    public void cardRecordingStartsBlinksAndStops() {
        start(true);
        // State 0x07, 8 GiB total (8 << 30 bytes) and 1 GiB used, is a card the screen accepts for
        // recording.
        device.insertCard((byte) 0x07, 8L << 30, 1L << 30);
        click(R.id.iv_card_capture_icon_playaty);
        assertTrue(device.isCardRecording());
        assertEquals(activity.getString(R.string.start_remote_record), text(R.id.tv_device_status_playaty));
        assertEquals(R.drawable.card_video_lighting, icon(R.id.iv_card_capture_icon_playaty));
        int first = icon(R.id.iv_rec_icon_playaty);
        // The rec icon alternates every 500 ms, so after one step it differs and after two it is
        // back.
        idle(500);
        assertTrue(first != icon(R.id.iv_rec_icon_playaty));
        idle(500);
        assertEquals(first, icon(R.id.iv_rec_icon_playaty));

        click(R.id.iv_card_capture_icon_playaty);
        assertFalse(device.isCardRecording());
        assertEquals(activity.getString(R.string.stop_remote_record), text(R.id.tv_device_status_playaty));
        assertEquals(R.drawable.record_hide, icon(R.id.iv_rec_icon_playaty));
        assertEquals(R.drawable.card_video, icon(R.id.iv_card_capture_icon_playaty));
        // The status text goes away 2 s after it was set, and the blinking does not bring the rec
        // icon back.
        idle(2000);
        assertFalse(shown(R.id.tv_device_status_playaty));
        assertEquals(R.drawable.record_hide, icon(R.id.iv_rec_icon_playaty));
    }

    @Test
    public void cardCheckRefusesAMissingOrUnloadedCardAndFormatsAnAbnormalOne() {
        start(true);
        // With no card inserted, the check shows sd_no_found; state 0x01 next gives the
        // load-failure text and no recording.
        click(R.id.iv_card_capture_icon_playaty);
        assertEquals(activity.getString(R.string.sd_no_found), text(R.id.tv_device_status_playaty));
        device.insertCard((byte) 0x01, 8L << 30, 0);
        click(R.id.iv_card_capture_icon_playaty);
        assertEquals(activity.getString(R.string.sd_load_failed), text(R.id.tv_device_status_playaty));
        assertFalse(device.isCardRecording());

        device.insertCard((byte) 0x03, 8L << 30, 1L << 30);
        // performClick alone shows the start-of-format text; the success text appears only once
        // idle(0) lets the main looper run.
        activity.findViewById(R.id.iv_card_capture_icon_playaty).performClick();
        assertEquals(activity.getString(R.string.sd_format_start), text(R.id.tv_device_status_playaty));
        idle(0);
        assertEquals(activity.getString(R.string.sd_format_success), text(R.id.tv_device_status_playaty));
        // Formatting leaves state 0x07 with nothing used, and does not start recording.
        assertEquals(0x07, device.getCardState());
        assertEquals(0, device.getCardUsed());
        assertFalse(device.isCardRecording());

        device.setConnected(false);
        // Without a link the tap starts no recording and leaves the icon unlit.
        click(R.id.iv_card_capture_icon_playaty);
        assertFalse(device.isCardRecording());
        assertEquals(R.drawable.card_video, icon(R.id.iv_card_capture_icon_playaty));
    }

    @Test
    public void deviceEventsShowTheirStatusForTwoSeconds() {
        start(true);
        device.insertCard((byte) 0x07, 8L << 30, 0);
        // Pulling the card sends EVENT_CARD_OUT, which PlayAty passes to PlayInter.onSDPushOut.
        device.pullCard();
        idle(0);
        assertEquals(activity.getString(R.string.sd_no_found), text(R.id.tv_device_status_playaty));
        idle(2000);
        assertFalse(shown(R.id.tv_device_status_playaty));

        device.insertCard((byte) 0x07, 8L << 30, 0);
        // A card recording started from the device side reaches the screen as EVENT_CARD_RECORD_ON
        // and lights the icon as a click would.
        device.startCardRecord();
        idle(0);
        assertEquals(R.drawable.card_video_lighting, icon(R.id.iv_card_capture_icon_playaty));
        assertEquals(activity.getString(R.string.start_remote_record), text(R.id.tv_device_status_playaty));
        device.stopCardRecord();
        idle(0);
        assertEquals(R.drawable.card_video, icon(R.id.iv_card_capture_icon_playaty));
        assertEquals(R.drawable.record_hide, icon(R.id.iv_rec_icon_playaty));
        assertEquals(activity.getString(R.string.stop_remote_record), text(R.id.tv_device_status_playaty));

        device.setConnected(false);
        idle(0);
        assertEquals(activity.getString(R.string.discon_net_work), text(R.id.tv_device_status_playaty));
        // Still shown at 1900 ms and gone at 2000 ms: the status timer is two seconds of looper
        // time.
        idle(1900);
        assertTrue(shown(R.id.tv_device_status_playaty));
        idle(100);
        assertFalse(shown(R.id.tv_device_status_playaty));
    }

    @Test
    public void comingBackResyncsTheRecordIconsAndLeavingStopsGyroscopeAndRecording() {
        start(true);
        click(R.id.iv_sensor_icon_playaty);
        click(R.id.iv_capture_icon_playaty);
        // Stopping the screen turns the gyroscope off, clears isSensor and ends the local
        // recording.
        controller.pause().stop();
        assertEquals(0, Applications.isSensor);
        assertEquals(R.drawable.gyroscope_hd, icon(R.id.iv_sensor_icon_playaty));
        assertEquals(R.drawable.video, icon(R.id.iv_capture_icon_playaty));
        assertFalse(device.stopRecord());

        device.insertCard((byte) 0x07, 8L << 30, 0);
        // With no listener the screen hears nothing of the card recording started next, so what it
        // shows after resume comes from onResume's own check.
        device.setListener(null);
        device.startCardRecord();
        controller.restart().resume();
        idle(0);
        assertEquals(R.drawable.card_video_lighting, icon(R.id.iv_card_capture_icon_playaty));
        int first = icon(R.id.iv_rec_icon_playaty);
        idle(500);
        // The resync also restarts the rec icon's blinking.
        assertTrue(first != icon(R.id.iv_rec_icon_playaty));
    }

    @Test
    public void playbackOpensThePlayListAndBackLeaves() {
        start(true);
        click(R.id.iv_playback_icon_playaty);
        assertTrue(activity.isFinishing());
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayList.class.getName(), intent.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(PlayList.class, intent).setup().get().isFinishing());
        // The first screen is destroyed before the second start, since leave handles only the last
        // controller.
        controller.pause().stop().destroy();
        start(true);
        click(R.id.iv_back_icon_playaty);
        assertTrue(activity.isFinishing());
        // Back only finishes the screen; it starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
