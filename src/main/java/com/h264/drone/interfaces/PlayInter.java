/*
 * Runs the drone flight screen. It binds the activity's buttons, two joystick images and a rudder
 * view, and keeps a shared 10-byte control frame in tranData that clicks, rudder callbacks and
 * tilt-sensor values rewrite byte by byte. A background thread started by sendDataThread copies
 * that frame about every 100 ms while PlayAty reports a connection. It sets or clears the rotate
 * bit, recomputes the CRC into bytes 8 and 9 and passes the copy to PlayAty.sendData, opening or
 * closing the serial link as the connection changes. Photo, local video and card-recording
 * requests go through PlayAty, and a Handler on the constructing thread schedules the status text,
 * the blinking record icon and the record timer.
 */
package com.h264.drone.interfaces;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.h264.drone.adapter.Times;
import com.h264.drone.app.Applications;
import com.h264.drone.app.Media;
import com.h264.drone.app.Path;
import com.h264.drone.app.Sensors;
import com.h264.drone.main.PlayAty;
import com.h264.drone.main.PlayList;
import com.h264.drone.main.R;

public class PlayInter implements Rudder.OnRudderListener, Sensors.OnSensorValue {
    /**
     * Static, so every instance shares one frame. Byte 0 is the 0xAA header, bytes 1 to 7 carry
     * axes, flags and trims, and bytes 8 and 9 hold the CRC of bytes 0 to 7, low byte first. The
     * UI thread writes it in place and the sender thread only reads it through a clone.
     */
    public static byte[] tranData = new byte[10];

    private Activity activity = null;
    private ImageView iv_back = null, iv_rotate = null, iv_setup = null, iv_speed = null;
    private ImageView iv_photo = null, iv_capture = null, iv_playback = null, iv_rec = null;

    private TextView tv_rec = null;
    private TextView tv_status = null;
    /**
     * Created without a Looper argument, it binds to the thread that builds this object. Every
     * posted status, toast and timer update runs there, so the constructor must run on the main
     * thread.
     */
    Handler mHandler =new Handler();

    private ImageView iv_left = null, iv_right = null;

    /**
     * Read once in the constructor and used to scale the joystick images against a 960 by 640
     * layout.
     */
    private int screenWidth = 0, screenHeight = 0;
    private String Tag = "PlayInter";

    /**
     * Compared in setValue against SCREEN_ORIENTATION_REVERSE_LANDSCAPE to decide whether the tilt
     * y value is flipped.
     */
    private int screenOrientation = 0;
    private Rudder rudder = null;

    private LinearLayout ly_left_trim = null, ly_right_land = null, ly_right_up = null;
    private ImageView iv_left_add = null, iv_right_add = null, iv_right_sub = null, iv_left_sub = null;
    private ImageView iv_right_up = null, iv_right_down = null;
    private TextView tv_left_trim = null, tv_right_trim = null, tv_right_up = null;
    private Thread mShotThread = null;
    private Path mPath = null;
    private Media media = null;
    private ImageView iv_flip = null, iv_lock = null, iv_sensor = null;
    private Sensors mSensors = null;
    /**
     * startTime is the time of the last timer tick. has_rec is the recorded milliseconds summed so
     * far; both are reset when a capture starts.
     */
    private long startTime = 0;
    public boolean isRecOn = false;
    private long has_rec = 0;
    /**
     * Centre value 32 of a 0..63 axis. tranData() and the flip and lock clicks rebuild bytes 2 and
     * 4 from these fields, so those clicks put the axis back at 32 until the next rudder or sensor
     * callback.
     */
    private byte l_rudder_rotate = 32, l_turn_right = 32, l_turn_up = 32;
    private ImageView iv_light = null;
    private ImageView iv_card_record = null;
    /**
     * True while OnRemoteChange or HandlerResume has started the blink chain, so a repeated "on"
     * event does not start a second chain.
     */
    protected boolean has_remote_rec = false;
    /**
     * Bit masks tested against SDInfo.state in the card-record click: found, loaded, normal and
     * formatting.
     */
    private final byte FHNPEN_SDCardState_FOUND = 0x01;
    private final byte FHNPEN_SDCardState_LOADED = 0x02;
    private final byte FHNPEN_SDCardState_NORMAL = 0x04;
    private final byte FHNPEN_SDCardState_FORMATING = 0x08;
    /**
     * Set by the rotate button on the UI thread and consumed by the sender thread, which puts bit
     * 7 of byte 4 into exactly one sent frame and then clears the flag.
     */
    private boolean has_rotate_press = false;

    /**
     * Posted two seconds after each showStatus. hideStatus may show the start-record text once
     * more instead of simply hiding.
     */
    Runnable mStatusHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideStatus();
        }
    };
    /**
     * Set when remote recording turns on. hideStatus reads it once to repeat the start message and
     * restart the blink, then clears it.
     */
    private boolean needRemoteRecord = false;
    protected boolean has_icon_show = false;
    /**
     * Alternates the record icon between record and record_hide every 500 ms while PlayAty reports
     * remote recording. When the state turns false it leaves the icon hidden and does not repost,
     * which ends the chain. Callers remove pending copies before posting so only one chain runs.
     */
    Runnable mRemoteRunnable = new Runnable() {

        @Override
        public void run() {
            if(PlayAty.getRemoteRecordState()){
                if(has_icon_show){
                    has_icon_show = false;
                    iv_rec.setImageResource(R.drawable.record_hide);
                }else{
                    has_icon_show = true;
                    iv_rec.setImageResource(R.drawable.record);
                }
                mHandler.postDelayed(mRemoteRunnable, 500);
            }else{
                has_icon_show = false;
                iv_rec.setImageResource(R.drawable.record_hide);
            }
        }
    };

    /**
     * Must be called after the activity's layout is set, because widget_init finds every view by
     * id. tranData() runs last so the first frame reflects the Applications values and the
     * restored icons.
     */
    public PlayInter(Activity activity) {
        this.activity = activity;
        DisplayMetrics dmMetrics = activity.getResources().getDisplayMetrics();
        screenWidth = dmMetrics.widthPixels;
        screenHeight = dmMetrics.heightPixels;
        mPath = new Path(activity);
        media = new Media(activity);
        mSensors = new Sensors(activity);

        // Routes sensor readings to setValue. Readings only arrive after the gyro button calls
        // mSensors.register.
        mSensors.setOnSensorValue(this);
        widget_init();
        tranData();
    }

    /**
     * Builds the full frame from the current Applications values. The low 6 bits of bytes 2 and 4
     * hold an axis and bit 6 holds a flag (flip, lock); bit 7 of byte 2 is the light. In byte 5,
     * isSpeed*3 is shifted, so speed on sets both top bits: trim 16 with speed 1 gives
     * 0x10|0xC0 = 0xD0.
     */
    private void tranData() {
        // Byte 1 starts at 0, but OnLeftRudder later writes its y value there.
        tranData[0] = (byte) 0xAA;
        tranData[1] = (byte) 0x00;
        // With the rotate value 32, flip 1 and light 1 this is 32|64|128 = 0xE0, which is -32 as a
        // signed byte.
        tranData[2] = (byte) (l_rudder_rotate | (Applications.isFlip << 6) | (Applications.isLight << 7));
        tranData[3] = l_turn_up;
        tranData[4] = (byte) (l_turn_right | (Applications.isLock << 6));
        tranData[5] = (byte) (Applications.l_left_trim | (Applications.isSpeed * 3 << 6));
        tranData[6] = (byte) Applications.l_right_land;
        tranData[7] = (byte) Applications.l_right_up;

        // The CRC covers bytes 0 to 7 only; callers keep the low 16 bits of the int.
        int data = CRC_CCITT(tranData, 8);
        tranData[8] = (byte) (data & 0xff);
        tranData[9] = (byte) ((data >> 8) & 0xff);
    }

    @SuppressLint("DefaultLocale")
    private void widget_init() {
        // Each button gets its own ClickListener instance. All instances share one switch on the
        // view id, so adding a button means adding a case there.
        iv_rec = (ImageView) activity.findViewById(R.id.iv_rec_icon_playaty);
        iv_back = (ImageView) activity.findViewById(R.id.iv_back_icon_playaty);
        iv_rotate = (ImageView) activity.findViewById(R.id.iv_rotate_icon_playaty);
        iv_setup = (ImageView) activity.findViewById(R.id.iv_set_icon_playaty);
        iv_speed = (ImageView) activity.findViewById(R.id.iv_speed_icon_playaty);
        iv_photo = (ImageView) activity.findViewById(R.id.iv_photo_icon_playaty);
        iv_capture = (ImageView) activity.findViewById(R.id.iv_capture_icon_playaty);
        iv_playback = (ImageView) activity.findViewById(R.id.iv_playback_icon_playaty);
        tv_status = (TextView) activity.findViewById(R.id.tv_device_status_playaty);
        iv_light = (ImageView) activity.findViewById(R.id.iv_light_icon_playaty);
        iv_card_record = (ImageView) activity.findViewById(R.id.iv_card_capture_icon_playaty);

        iv_light.setOnClickListener(new ClickListener());
        iv_card_record.setOnClickListener(new ClickListener());
        iv_back.setOnClickListener(new ClickListener());
        iv_rotate.setOnClickListener(new ClickListener());
        iv_setup.setOnClickListener(new ClickListener());
        iv_speed.setOnClickListener(new ClickListener());
        iv_photo.setOnClickListener(new ClickListener());
        iv_capture.setOnClickListener(new ClickListener());
        iv_playback.setOnClickListener(new ClickListener());
        iv_left = (ImageView) activity.findViewById(R.id.iv_left_rudder_playaty);
        iv_right = (ImageView) activity.findViewById(R.id.iv_right_rudder_playaty);
        // Both joysticks are square and sized from screen width. On 1920 by 1080 each is 500 px;
        // the left one sits 160 px from the left and the right one 1260 px from the left, and both
        // have top margin 675 - 250 = 425. Integer division truncates each value.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.width = (screenWidth * 250) / 960;
        lp.height = (screenWidth * 250) / 960;
        lp.leftMargin = (screenWidth * 80) / 960;
        lp.topMargin = (screenHeight * 400) / 640 - (lp.height / 2);
        iv_left.setLayoutParams(lp);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp1.width = (screenWidth * 250) / 960;
        lp1.height = (screenWidth * 250) / 960;
        lp1.leftMargin = (screenWidth * 630) / 960;
        lp1.topMargin = (screenHeight * 400) / 640 - (lp1.height / 2);
        iv_right.setLayoutParams(lp1);
        // The rudder view reports both sticks through OnLeftRudder and OnRightRudder.
        rudder = (Rudder) activity.findViewById(R.id.v_rudder_playaty);
        rudder.setOnRudderListener(this);
        ly_left_trim = (LinearLayout) activity.findViewById(R.id.ly_left_layout_playaty);
        ly_right_land = (LinearLayout) activity.findViewById(R.id.ly_right_landscape_layout);
        ly_right_up = (LinearLayout) activity.findViewById(R.id.ly_right_proite_layout);
        // Only 0 hides the trim panels; any other isSetup value shows them.
        if (Applications.isSetup == 0) {
            ly_left_trim.setVisibility(View.GONE);
            ly_right_land.setVisibility(View.GONE);
            ly_right_up.setVisibility(View.GONE);
        } else {
            ly_left_trim.setVisibility(View.VISIBLE);
            ly_right_land.setVisibility(View.VISIBLE);
            ly_right_up.setVisibility(View.VISIBLE);
        }
        iv_left_sub = (ImageView) activity.findViewById(R.id.iv_left_jian_icon_playaty);
        iv_left_add = (ImageView) activity.findViewById(R.id.iv_jia_left_icon_playaty);
        iv_right_add = (ImageView) activity.findViewById(R.id.iv_jia_right_icon_playaty);
        iv_right_sub = (ImageView) activity.findViewById(R.id.iv_right_jian_icon_playaty);
        iv_right_up = (ImageView) activity.findViewById(R.id.iv_jia_up_icon_playaty);
        iv_right_down = (ImageView) activity.findViewById(R.id.iv_up_jian_icon_playaty);
        iv_left_sub.setOnClickListener(new ClickListener());
        iv_left_add.setOnClickListener(new ClickListener());
        iv_right_add.setOnClickListener(new ClickListener());
        iv_right_sub.setOnClickListener(new ClickListener());
        iv_right_up.setOnClickListener(new ClickListener());
        iv_right_down.setOnClickListener(new ClickListener());
        tv_left_trim = (TextView) activity.findViewById(R.id.tv_left_trim_playaty);
        tv_right_trim = (TextView) activity.findViewById(R.id.tv_right_trim_playaty);
        tv_right_up = (TextView) activity.findViewById(R.id.tv_up_trim_playaty);
        String str_trim;
        // The left trim is centred on 16 and the right trims on 32, and each is shown as a signed
        // offset. A left trim of 10 shows "-6", 20 shows "4", and a right trim of 40 shows "8".
        if (Applications.l_left_trim < 16) {
            str_trim = String.format("-%d", 16 - Applications.l_left_trim);
            tv_left_trim.setText(str_trim);
        } else {
            str_trim = String.format("%d", Applications.l_left_trim - 16);
            tv_left_trim.setText(str_trim);
        }
        if (Applications.l_right_land < 32) {
            str_trim = String.format("-%d", 32 - Applications.l_right_land);
            tv_right_trim.setText(str_trim);
        } else {
            str_trim = String.format("%d", Applications.l_right_land - 32);
            tv_right_trim.setText(str_trim);
        }
        if (Applications.l_right_up < 32) {
            str_trim = String.format("-%d", 32 - Applications.l_right_up);
            tv_right_up.setText(str_trim);
        } else {
            str_trim = String.format("%d", Applications.l_right_up - 32);
            tv_right_up.setText(str_trim);
        }
        if (Applications.isSpeed == 1) {
            iv_speed.setImageResource(R.drawable.speed_h);
        } else {
            iv_speed.setImageResource(R.drawable.speed);
        }
        // Any non-zero isLight is normalised to 1, so isLight << 7 sets exactly bit 7 of byte 2. A
        // value of 2 would shift to 256 and be lost in the byte cast.
        if (Applications.isLight == 0) {
            iv_light.setImageResource(R.drawable.light_off);
        } else {
            Applications.isLight = 1;
            iv_light.setImageResource(R.drawable.light_on);
        }

        // The record-time text stays hidden until a local capture starts.
        tv_rec = (TextView) activity.findViewById(R.id.tv_rec_time_playaty);
        tv_rec.setVisibility(View.GONE);

        iv_flip = (ImageView) activity.findViewById(R.id.iv_flip_control_icon_playaty);
        iv_lock = (ImageView) activity.findViewById(R.id.iv_lock_icon_playaty);
        iv_sensor = (ImageView) activity.findViewById(R.id.iv_sensor_icon_playaty);
        iv_flip.setOnClickListener(new ClickListener());
        iv_lock.setOnClickListener(new ClickListener());
        iv_sensor.setOnClickListener(new ClickListener());
    }

    /**
     * Divides a byte count by 1024*1024, so 2097152 gives 2.0.
     */
    private float getMSize(float size){
        return size/(1024*1024);
    }
    /**
     * May be called from any thread; the message is posted to the handler thread before touching
     * the view.
     */
    public void onSDPushOut() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showStatus(activity.getString(R.string.sd_no_found));
            }
        });
    }
    /**
     * Only one shot thread runs at a time, and a click while it is alive is ignored, including the
     * media.play call. The storage check and the PlayAty.shot call run off the UI thread, and the
     * result toast is posted back through mHandler.
     */
    private void takePhoto() {
        if (mShotThread == null || !mShotThread.isAlive()) {
            media.play();
            mShotThread = new Thread() {
                @Override
                public void run() {
                    boolean flag = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                    if (flag) {
                        boolean shotRes = PlayAty.shot(mPath.getPhotoPath(), true);
                        if (shotRes) {
                            mHandler.post(new showMessage("拍照成功!"));
                        } else {
                            mHandler.post(new showMessage("拍照失败!"));
                        }
                    } else {
                        mHandler.post(new showMessage("没有内存卡!"));
                    }
                }

            };
            mShotThread.start();
        }
    }
    /**
     * Safe to call from a background thread: the text is posted and shown through showStatus on
     * the handler thread.
     */
    public void onSystemEnvent(final String StrEnvent) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showStatus(StrEnvent);
            }
        });
    }
    /**
     * Touches the view directly, so it must run on the handler thread. Removing the pending hide
     * first gives each new message its full two seconds instead of being cut short by an earlier
     * timer.
     */
    public void showStatus(final String status){
        if(mHandler!=null){
            mHandler.removeCallbacks(mStatusHideRunnable);
            tv_status.setText(status);
            tv_status.setVisibility(View.VISIBLE);
            mHandler.postDelayed(mStatusHideRunnable, 2000);
        }
    }
    /**
     * On true, the blink chain is started only on the first notice; later true events just refresh
     * icons and text. needRemoteRecord makes hideStatus show the start message a second time. On
     * false, the chain is removed, both icons are reset and all three flags end cleared.
     */
    public void OnRemoteChange(final boolean remote){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(remote){
                    if(!has_remote_rec){
                        mHandler.removeCallbacks(mRemoteRunnable);
                        has_remote_rec = true;
                        has_icon_show = true;
                        mHandler.post(mRemoteRunnable);
                    }
                    needRemoteRecord = true;
                    has_icon_show = true;
                    iv_rec.setImageResource(R.drawable.record);
                    iv_card_record.setImageResource(R.drawable.card_video_lighting);
                    showStatus(activity.getString(R.string.start_remote_record));
                }else{
                    if(has_remote_rec){
                        has_remote_rec = false;
                        has_icon_show = true;
                        mHandler.removeCallbacks(mRemoteRunnable);
                    }
                    needRemoteRecord = false;
                    iv_rec.setImageResource(R.drawable.record_hide);
                    showStatus(activity.getString(R.string.stop_remote_record));
                    has_icon_show = false;
                    has_remote_rec = false;
                    iv_card_record.setImageResource(R.drawable.card_video);
                }
            }
        });
    }
    /**
     * When needRemoteRecord is set, the flag is cleared before showStatus schedules another hide.
     * The second hide therefore only hides, so the start message stays up about four seconds in
     * total.
     */
    private void hideStatus() {
        tv_status.setVisibility(View.GONE);
        if(needRemoteRecord){
            mHandler.removeCallbacks(mRemoteRunnable);
            needRemoteRecord = false;
            showStatus(activity.getString(R.string.start_remote_record));
            iv_rec.setImageResource(R.drawable.record);
            mHandler.post(mRemoteRunnable);

        }
    }
    public void showStatus(){
        if(mHandler!=null){
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                }
            });
        }
    }
    /**
     * Re-syncs the icons with PlayAty's remote-record state, for example after the screen returns.
     * The chain is removed before reposting so a resume while one is pending does not double the
     * blink rate.
     */
    public void HandlerResume(){
        if(PlayAty.getRemoteRecordState()){
            has_remote_rec = true;
            has_icon_show = true;
            iv_rec.setImageResource(R.drawable.record);
            iv_card_record.setImageResource(R.drawable.card_video_lighting);
            mHandler.removeCallbacks(mRemoteRunnable);
            mHandler.post(mRemoteRunnable);
        }else{
            iv_rec.setImageResource(R.drawable.record_hide);
            has_icon_show = false;
            has_remote_rec = false;
            iv_card_record.setImageResource(R.drawable.card_video);
        }
    }
    /**
     * Turns off tilt input and ends any local recording, repeating the steps of the gyro and
     * capture clicks so nothing keeps running while the screen is stopped.
     */
    public void HandlerStop(){
        if (Applications.isSensor == 1) {
            Applications.isSensor = 0;
            mSensors.unregister();
            iv_sensor.setImageResource(R.drawable.gyroscope_hd);
            iv_right.setImageResource(R.drawable.direction_panel);
        }
        if (isRecOn) {
            mHandler.removeCallbacks(mRecTimeRunnable);
            tv_rec.setText("00:00:00");
            tv_rec.setVisibility(View.GONE);
            PlayAty.stopCaptureVideo();
            iv_capture.setImageResource(R.drawable.video);
            isRecOn = false;
        }
    }
    /**
     * x goes into the low 6 bits of byte 4 with the lock flag in bit 6, and y into byte 3. Bit 7
     * of byte 4 is set or cleared by the sender thread on each frame anyway.
     */
    @Override
    public void OnRightRudder(int x, int y) {
        tranData[4] = (byte) (x | (Applications.isLock << 6));
        tranData[3] = (byte) y;
    }

    /**
     * x shares byte 2 with the flip bit in bit 6 and the light bit in bit 7, so it must stay within
     * 0..63.
     */
    @Override
    public void OnLeftRudder(int x, int y) {
        // The left stick's y value goes into byte 1, replacing the 0 written by tranData().
        tranData[1] = (byte) y;
        tranData[2] = (byte) (x | (Applications.isFlip << 6) | (Applications.isLight << 7));
    }
    /**
     * The sender thread reads the flag once per loop pass, so it exits after its current sleeps,
     * within about 100 ms.
     */
    public void stopSendData(){
        isStopSend = true;
    }
    /**
     * CRC_CCITT校验
     * @param data
     * @param Length
     * @return int
     */
    private int CRC_CCITT(byte[] data, int Length) {
        // Reflected CRC: the 16-bit register starts at 0xFFFF, each byte is fed least significant
        // bit first, and 33800 is 0x8408, the bit-reversed form of 0x1021. Sign extension from
        // data[i] >> j does no harm because & 1 keeps only bit j, and j stays below 8.
        int i, j, Temp, CRC = 65535, Poly = 33800;
        for (i = 0; i < Length; i++) {
            for (j = 0; j < 8; j++) {
                Temp = ((data[i] >> j) & 1) ^ (CRC & 1);
                CRC = CRC >> 1;
                if (Temp != 0) {
                    CRC = CRC ^ Poly;
                }
            }
        }
        // The complement also sets the upper 16 bits of the int, which is why both callers mask
        // with 0xff after shifting.
        return ~CRC;
    }

    /**
     * Volatile so the sender thread sees a stopSendData call made from another thread.
     */
    private volatile boolean isStopSend = false;
    private Thread mSendData = null;

    /**
     * At most one sender thread is alive. stopSendData ends the loop, and a later call keeps a
     * thread that has not ended yet going, or starts a fresh one.
     */
    public void sendDataThread() {
        // The flag is cleared before the alive check. A thread still winding down after
        // stopSendData sees false again and keeps looping, so no second thread is needed.
        isStopSend = false;
        if (mSendData == null || !(mSendData.isAlive())) {
            mSendData = new Thread() {

                @Override
                public void run() {
                    super.run();

                    try {
                        // Waits 100 ms before the first frame is sent.
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }

                    while (!isStopSend) {
                        // The serial link is opened lazily once connected and closed when the
                        // connection drops. While disconnected the loop still polls every 50 ms.
                        if(PlayAty.getConStatus()){
                            if(!PlayAty.getSerialState()){ //OPEN SERIAL
                                PlayAty.startSerial();
                            }

                            // A copy is sent, so what the UI thread writes meanwhile can neither
                            // break its CRC nor be overwritten here.
                            byte[] frame = tranData.clone();
                            // The rotate press marks only this copy. For example, byte 4 of 0x60
                            // is sent as 0xE0 once and as 0x60 in later frames; the shared array
                            // keeps bit 7 clear.
                            if(has_rotate_press){
                                frame[4] = (byte)(frame[4] | 0x80);
                                has_rotate_press = false;
                            }else{
                                frame[4] =(byte)(frame[4] & 0x7F);
                            }

                            // The CRC is recomputed on the copy because byte 4 may have changed
                            // and the shared bytes 8 and 9 can be stale after in-place edits.
                            int data = 	CRC_CCITT(frame, 8);
                            frame[8] = (byte) (data & 0xff);
                            frame[9] = (byte) ((data >> 8) & 0xff);
                            PlayAty.sendData(frame);

                            // Every frame is logged, about ten lines a second while connected.
                            String str = byteToHex(frame);
                            Log.e(Tag,"Data:  " + str);
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }else{
                            if(PlayAty.getSerialState()){ //CLOSE SERIAL
                                PlayAty.stopSerial();
                            }
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            mSendData.start();
        }
    }

    /**
     * Builds lowercase two-digit hex with a trailing space, so {0xAA, 0x05} gives "aa 05 ". The &
     * 0xFF stops sign extension; (byte)0xAA would otherwise print as "ffffffaa".
     */
    public static String byteToHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' +hex;
            }
            hex = hex + " ";
            sb.append(hex);
        }
        return sb.toString();
    }

    @Override
    public void setValue(int x, int y) {
        tranData[4] = (byte) (x | (Applications.isLock << 6));
        if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            tranData[3] = (byte) y;
        } else {
            tranData[3] = (byte) (63 - y);
        }

    }

    /**
     * Carries a message to a short Toast; posted through mHandler so the Toast is made on the
     * handler thread.
     */
    private class showMessage implements Runnable {
        String title = "";

        public showMessage(String title) {
            this.title = title;
        }

        @Override
        public void run() {
            Toast.makeText(activity, title, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finishes the current activity before starting the target, so returning from the target does
     * not land back on this screen.
     */
    public void startIntent(Class<?> cls) {
        activity.finish();
        Intent intent = new Intent();
        intent.setClass(activity, cls);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
    /**
     * Runs every second while a capture is on. Only time spent connected is added to has_rec;
     * while disconnected startTime is reset so the gap is not counted. Ticks 1000 ms and 2000 ms
     * after the start give has_rec 2000.
     */
    Runnable mRecTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if(PlayAty.getConStatus()){
                long time = System.currentTimeMillis();
                has_rec = time - startTime + has_rec;
                startTime = time;
                Times times = new Times(has_rec);
                String strtime = times.getTime();
                tv_rec.setText(strtime);
            }else{
                startTime = System.currentTimeMillis();
            }
            mHandler.postDelayed(mRecTimeRunnable, 1000);
        }
    };
    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Every button's listener routes through this switch on the clicked view's id.
            switch (v.getId()) {

                case R.id.iv_flip_control_icon_playaty:
                    if (Applications.isFlip == 1) {
                        Applications.isFlip = 0;
                        iv_flip.setImageResource(R.drawable.flipcontrol_hd);
                    } else {
                        Applications.isFlip = 1;
                        iv_flip.setImageResource(R.drawable.flipcontrol_h_hd);
                    }
                    // Rebuilt from l_rudder_rotate with the new flip bit in bit 6 and the light bit.
                    tranData[2] = (byte) (l_rudder_rotate | (Applications.isFlip << 6) | (Applications.isLight << 7));
                    break;
                case R.id.iv_lock_icon_playaty:
                    if (Applications.isLock == 1) {
                        Applications.isLock = 0;
                        iv_lock.setImageResource(R.drawable.lockingroute_hd);
                    } else {
                        Applications.isLock = 1;
                        iv_lock.setImageResource(R.drawable.lockingroute_h_hd);
                    }
                    // Rebuilt from the centre value with the new lock bit in bit 6.
                    tranData[4] = (byte) (l_turn_right | (Applications.isLock << 6));
                    break;
                case R.id.iv_sensor_icon_playaty:
                    if (Applications.isSensor == 1) {
                        Applications.isSensor = 0;
                        mSensors.unregister();
                        // Turning tilt off recentres bytes 3 and 4 to 32, keeping the lock bit, so
                        // the last tilt reading is not kept in the frame.
                        tranData[3] = (byte) 32;
                        tranData[4] = (byte) (32 | (Applications.isLock << 6));
                        iv_sensor.setImageResource(R.drawable.gyroscope_hd);
                        iv_right.setImageResource(R.drawable.direction_panel);
                    } else {
                        Applications.isSensor = 1;
                        mSensors.register();
                        iv_sensor.setImageResource(R.drawable.gyroscope_h_hd);
                        iv_right.setImageResource(R.drawable.direction_panel_gone);
                    }
                    break;
                case R.id.iv_left_jian_icon_playaty:
                    // The left trim is clamped to 0..32. Byte 5 is rebuilt with the speed bits, so
                    // a trim change keeps the speed setting.
                    if (Applications.l_left_trim > 0) {
                        Applications.l_left_trim--;
                    }
                    String str_trim;
                    if (Applications.l_left_trim < 16) {
                        str_trim = String.format("-%d", 16 - Applications.l_left_trim);
                        tv_left_trim.setText(str_trim);
                    } else {
                        str_trim = String.format("%d", Applications.l_left_trim - 16);
                        tv_left_trim.setText(str_trim);
                    }
                    tranData[5] = (byte) (Applications.l_left_trim | (Applications.isSpeed * 3 << 6));
                    break;
                case R.id.iv_jia_left_icon_playaty:
                    if (Applications.l_left_trim < 32) {
                        Applications.l_left_trim++;
                    }
                    if (Applications.l_left_trim < 16) {
                        str_trim = String.format("-%d", 16 - Applications.l_left_trim);
                        tv_left_trim.setText(str_trim);
                    } else {
                        str_trim = String.format("%d", Applications.l_left_trim - 16);
                        tv_left_trim.setText(str_trim);
                    }
                    tranData[5] = (byte) (Applications.l_left_trim | (Applications.isSpeed * 3 << 6));
                    break;
                // The right trims are clamped to 0..63 and written to byte 6 (landscape) or byte 7
                // (up) without extra bits.
                case R.id.iv_right_jian_icon_playaty:
                    if (Applications.l_right_land > 0) {
                        Applications.l_right_land--;
                    }
                    if (Applications.l_right_land < 32) {
                        str_trim = String.format("-%d", 32 - Applications.l_right_land);
                        tv_right_trim.setText(str_trim);
                    } else {
                        str_trim = String.format("%d", Applications.l_right_land - 32);
                        tv_right_trim.setText(str_trim);
                    }
                    tranData[6] = (byte) Applications.l_right_land;
                    break;
                case R.id.iv_jia_right_icon_playaty:
                    if (Applications.l_right_land < 63) {
                        Applications.l_right_land++;
                    }
                    if (Applications.l_right_land < 32) {
                        str_trim = String.format("-%d", 32 - Applications.l_right_land);
                        tv_right_trim.setText(str_trim);
                    } else {
                        str_trim = String.format("%d", Applications.l_right_land - 32);
                        tv_right_trim.setText(str_trim);
                    }
                    tranData[6] = (byte) Applications.l_right_land;
                    break;
                case R.id.iv_jia_up_icon_playaty:
                    if (Applications.l_right_up < 63) {
                        Applications.l_right_up++;
                    }
                    if (Applications.l_right_up < 32) {
                        str_trim = String.format("-%d", 32 - Applications.l_right_up);
                        tv_right_up.setText(str_trim);
                    } else {
                        str_trim = String.format("%d", Applications.l_right_up - 32);
                        tv_right_up.setText(str_trim);
                    }
                    tranData[7] = (byte) Applications.l_right_up;
                    break;
                case R.id.iv_up_jian_icon_playaty:
                    if (Applications.l_right_up > 0) {
                        Applications.l_right_up--;
                    }
                    if (Applications.l_right_up < 32) {
                        str_trim = String.format("-%d", 32 - Applications.l_right_up);
                        tv_right_up.setText(str_trim);
                    } else {
                        str_trim = String.format("%d", Applications.l_right_up - 32);
                        tv_right_up.setText(str_trim);
                    }
                    tranData[7] = (byte) Applications.l_right_up;
                    break;

                case R.id.iv_back_icon_playaty:
                    activity.onBackPressed();
                    break;
                case R.id.iv_light_icon_playaty:
                    if(Applications.isLight == 0){
                        Applications.isLight = 1;
                        iv_light.setImageResource(R.drawable.light_on);
                        // The light bit is flipped in place, so byte 2 keeps its current axis
                        // value and flip bit.
                        tranData[2] = (byte) (tranData[2] | 0x80);
                    }else{
                        Applications.isLight = 0;
                        tranData[2] = (byte)(tranData[2] & 0x7F);
                        iv_light.setImageResource(R.drawable.light_off);
                    }
                    break;

                case R.id.iv_rotate_icon_playaty:
                    // No frame byte changes here. The sender thread sees the flag and marks the
                    // next frame.
                    has_rotate_press = true;
                    break;

                case R.id.iv_set_icon_playaty:
                    if (Applications.isSetup == 1) {
                        Applications.isSetup = 0;
                        ly_left_trim.setVisibility(View.GONE);
                        ly_right_land.setVisibility(View.GONE);
                        ly_right_up.setVisibility(View.GONE);
                    } else {
                        Applications.isSetup = 1;
                        ly_left_trim.setVisibility(View.VISIBLE);
                        ly_right_land.setVisibility(View.VISIBLE);
                        ly_right_up.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.iv_speed_icon_playaty:
                    // Speed 1 sets both top bits of byte 5. With trim 16, speed on gives 0xD0 and
                    // speed off gives 0x10.
                    if (Applications.isSpeed == 0) {
                        Applications.isSpeed = 1;
                        iv_speed.setImageResource(R.drawable.speed_h);
                    } else {
                        Applications.isSpeed = 0;
                        iv_speed.setImageResource(R.drawable.speed);
                    }
                    tranData[5] = (byte) (Applications.l_left_trim | (Applications.isSpeed * 3 << 6));
                    break;
                case R.id.iv_photo_icon_playaty:
                    // A photo is only attempted while PlayAty reports a connection; otherwise a
                    // toast asks the user to connect.
                    boolean connectS = PlayAty.getConStatus();
                    if(connectS){
                        takePhoto();
                    }else{
                        mHandler.post(new showMessage("请连接设备!"));
                    }
                    break;
                case R.id.iv_capture_icon_playaty:
                    boolean connect = PlayAty.getConStatus();
                    if (connect) {
                        // Starting resets has_rec and startTime and posts the timer at once.
                        // Stopping removes the timer, resets its text to zero and calls
                        // PlayAty.stopCaptureVideo.
                        if (!isRecOn) {
                            isRecOn = true;
                            has_rec = 0;
                            iv_capture.setImageResource(R.drawable.video_h);
                            String path = mPath.getVideoPath();
                            PlayAty.startCaptureVideo(path);
                            startTime = System.currentTimeMillis();
                            mHandler.post(mRecTimeRunnable);
                            tv_rec.setVisibility(View.VISIBLE);
                        } else {
                            mHandler.removeCallbacks(mRecTimeRunnable);
                            tv_rec.setText("00:00:00");
                            tv_rec.setVisibility(View.GONE);
                            PlayAty.stopCaptureVideo();
                            iv_capture.setImageResource(R.drawable.video);
                            isRecOn = false;
                        }
                    }else{
                        // A capture still marked as running is stopped when the connection is
                        // gone, and the prompt toast is shown either way.
                        if (isRecOn) {
                            tv_rec.setVisibility(View.GONE);
                            PlayAty.stopCaptureVideo();
                            mHandler.removeCallbacks(mRecTimeRunnable);
                            iv_capture.setImageResource(R.drawable.video);
                            isRecOn = false;
                        }
                        mHandler.post(new showMessage("请连接设备!"));
                    }
                    break;
                // While connected and not recording remotely, the card state chooses the result.
                // Not found shows "no card"; found but not loaded shows a load failure; loaded but
                // not normal starts a format through Applications.mWifi; otherwise remote
                // recording starts and the icon blinks. When already recording remotely, a click
                // stops it.
                case R.id.iv_card_capture_icon_playaty:
                    if(PlayAty.getConStatus()){
                        if(!PlayAty.getRemoteRecordState()){
                            SDInfo mSdInfo = new SDInfo();
                            // When getSDCardInfo returns false, nothing is shown or changed.
                            if(PlayAty.getSDCardInfo(mSdInfo)){
                                if((mSdInfo.state & FHNPEN_SDCardState_FOUND )>0){
                                    getMSize(mSdInfo.totalSize - mSdInfo.usedSize);
                                    if((mSdInfo.state & FHNPEN_SDCardState_LOADED)<=0){
                                        iv_card_record.setImageResource(R.drawable.card_video);
                                        showStatus(activity.getString(R.string.sd_load_failed));
                                    }
                                    else{
                                        // card present but not in normal state: format it first
                                        if(((mSdInfo.state & FHNPEN_SDCardState_FOUND)>0)&&((mSdInfo.state & FHNPEN_SDCardState_FOUND)>0)
                                            &&((mSdInfo.state & FHNPEN_SDCardState_NORMAL)<=0))
                                        {
                                            showStatus(activity.getString(R.string.sd_format_start));
                                            Applications.mWifi.startFormatSD();
                                        }
                                        else{
                                            showStatus(activity.getString(R.string.start_remote_record));
                                            iv_rec.setImageResource(R.drawable.record);
                                            PlayAty.startRemoteRecord();
                                            mHandler.post(mRemoteRunnable);
                                        }
                                    }
                                }
                                else{
                                    iv_card_record.setImageResource(R.drawable.card_video);
                                    showStatus(activity.getString(R.string.sd_no_found));
                                }
                            }
                        }else{
                            mHandler.removeCallbacks(mRemoteRunnable);
                            showStatus(activity.getString(R.string.stop_remote_record));
                            iv_rec.setImageResource(R.drawable.record_hide);
                            needRemoteRecord = false;
                            PlayAty.stopRemoteRecord();
                        }
                    }else{
                        // While disconnected only the icons are reset, and only if a remote
                        // recording was known to be running. PlayAty is not told to stop.
                        if(has_remote_rec){
                            mHandler.removeCallbacks(mRemoteRunnable);
                            iv_rec.setImageResource(R.drawable.record_hide);
                            iv_card_record.setImageResource(R.drawable.card_video);
                        }
                    }
                    break;
                case R.id.iv_playback_icon_playaty:

                    // Leaves this screen for PlayList through startIntent, which also finishes
                    // this activity.
                    startIntent(PlayList.class);
                    break;
                default:
                    break;
            }

        }

    }

}
