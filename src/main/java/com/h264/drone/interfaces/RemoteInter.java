/*
 * Runs the controls of a remote playback screen whose views it finds in the given activity. These
 * are a time bar scaled to 0..100000 over the PBStartTime..PBStopTime window, a volume bar backed
 * by Volume, back, stop and pause buttons, and a status line. A runnable on mHandler reposts
 * itself every second and reads PlayAty's current timestamp and play status to update the time
 * text and bar. Dragging the time bar suspends that poll and then jumps playback through
 * PlayAty.jumpPlayBack. Showing a status or a disconnect finishes the activity, and
 * onHandleDesotry removes the pending poll.
 */
package com.h264.drone.interfaces;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.h264.drone.adapter.Times;
import com.h264.drone.adapter.Volume;
import com.h264.drone.main.PlayAty;
import com.h264.drone.main.R;

public class RemoteInter {
	private Activity activity = null;
	private ImageView iv_stop_icon = null;
	private ImageView iv_pause_icon = null;
	private SeekBar sb_time = null;
	private SeekBar sb_volume = null;
	private ImageView iv_back = null;
	private Volume mVolume = null;
	private ImageView iv_next = null;
	private ImageView iv_prev = null;
	private TextView tv_cur_time = null;
	private TextView tv_total_time = null;
	private TextView tv_status = null;
	/**
	 * Bound to the looper of the thread that builds this object; it runs the time poll and the
	 * posted status and exit tasks.
	 */
	Handler mHandler = new Handler();
	/**
	 * Full scale of the time bar, so position is tracked in steps of 1/100000 of the playback
	 * window.
	 */
	private final static int SEEKBAR_MAX_NUM = 100000;
	/**
	 * The playback window is static and shared; both ends must be set before a RemoteInter is
	 * built, since widget_init derives the total time from them.
	 */
	public static long PBStartTime = 0;
	public static long PBStopTime = 0;

	/**
	 * Counts poll ticks in which PlayAty reported a false remote play status; see
	 * mTimeProcessRunnable.
	 */
	private int remoteOver = 0;


	public RemoteInter(Activity activity) {
		this.activity = activity;
		widget_init();
	}

	private void widget_init() {
		mVolume = new Volume(activity);
		iv_back = (ImageView) activity
				.findViewById(R.id.iv_back_icon_remoteplayer);
		iv_stop_icon = (ImageView) activity
				.findViewById(R.id.iv_stop_videoplayer);
		iv_pause_icon = (ImageView) activity
				.findViewById(R.id.iv_pause_videoplayer);
		sb_time = (SeekBar) activity.findViewById(R.id.sb_timebar_videoplayer);
		sb_volume = (SeekBar) activity
				.findViewById(R.id.sb_voice_control_videoplayer);
		tv_cur_time = (TextView) activity
				.findViewById(R.id.tv_cur_time_videoplayer);
		tv_status = (TextView) activity
				.findViewById(R.id.tv_device_status_remoteplayer);
		tv_total_time = (TextView) activity
				.findViewById(R.id.tv_left_time_videoplayer);
		sb_volume.setMax(mVolume.getMaxVol());
		sb_volume.setProgress(mVolume.getCurVol());
		iv_next = (ImageView) activity.findViewById(R.id.iv_next_videoplayer);
		iv_prev = (ImageView) activity.findViewById(R.id.iv_prev_videoplayer);
		iv_next.setImageResource(R.drawable.alarm_tran_icon);
		iv_prev.setImageResource(R.drawable.alarm_tran_icon);
		iv_back.setOnClickListener(new ClickListener());
		iv_stop_icon.setOnClickListener(new ClickListener());
		iv_pause_icon.setOnClickListener(new ClickListener());
		sb_time.setOnSeekBarChangeListener(new TimeChange());
		sb_volume.setOnSeekBarChangeListener(new VolumeChange());
		int total = (int) (PBStopTime - PBStartTime);
		sb_time.setMax(SEEKBAR_MAX_NUM);
		sb_time.setProgress(0);
		Times times = new Times(total);
		tv_cur_time.setText("00:00:00");
		tv_total_time.setText(times.getTime());
		// Starts the once-a-second poll that keeps the time text and bar in step.
		mHandler.post(mTimeProcessRunnable);
		sb_volume.setMax(mVolume.getMaxVol());
		sb_volume.setProgress(mVolume.getCurVol());
	}

	public void handSysMessage(String message) {

	}

	public void setVolume() {
		int volume = mVolume.getCurVol();
		sb_volume.setProgress(volume);
	}

	public void onHandleDesotry() {
		mHandler.removeCallbacks(mTimeProcessRunnable);
	}

	public void onHandNoCard(final String strNotice) {
		if (mHandler != null) {
			// Posted so that showStatus runs on mHandler's thread, whatever thread calls this.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					showStatus(strNotice);
				}
			});

		}
	}

	public void showStatus(String status) {
		if (mStatuHandler != null) {
			tv_status.setText(status);
			tv_status.setVisibility(View.VISIBLE);
			// Any shown status ends the screen: two seconds later hideStatus hides the text and
			// finishes the activity.
			mStatuHandler.postDelayed(mStatusHideRunnable, 2000);

		}
	}

	Handler mStatuHandler = new Handler();

	Runnable mTimeProcessRunnable = new Runnable() {
		@Override
		public void run() {
			long curTime = PlayAty.getCurrentPts();
			boolean isRemotePlay = PlayAty.getRemotePlayStatus();
			// While the status is false, this shows the offset from PBStartTime and scales it to
			// the bar; for example start 1000, stop 1600 and current 1150 give 150*100000/600 =
			// 25000, a quarter of the bar.
			if (!isRemotePlay) {
				remoteOver++;
				int time = (int) (curTime - PBStartTime);
				Log.e("RemoteInter", "time is +" + time);
				Times mCurTimes = new Times(time);
				tv_cur_time.setText(mCurTimes.getTime());
				time = (int) ((curTime - PBStartTime) * SEEKBAR_MAX_NUM 
						/ (PBStopTime - PBStartTime));
				sb_time.setProgress(time);
				mHandler.postDelayed(mTimeProcessRunnable, 1000);
			} else {
				sb_time.setProgress(SEEKBAR_MAX_NUM);
				long totalTime = PBStopTime - PBStartTime;
				Log.e("RemoteInter", "time is +" + totalTime);
				Times mCurTimes = new Times(totalTime);
				tv_cur_time.setText(mCurTimes.getTime());
				if (remoteOver <= 4) {
					mHandler.postDelayed(mTimeProcessRunnable, 1000);
				} 
			}
			
		}
	};

	public boolean isPause = false;
	Runnable mStatusHideRunnable = new Runnable() {
		@Override
		public void run() {
			hideStatus();
		}
	};

	private void hideStatus() {
		tv_status.setVisibility(View.GONE);
		activity.finish();
		activity.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	private class ClickListener implements android.view.View.OnClickListener {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back_icon_remoteplayer:
				activity.onBackPressed();

				break;
			case R.id.iv_stop_videoplayer:
				// Stop rewinds to the window start and leaves playback paused, so the pause button
				// then resumes.
				PlayAty.jumpPlayBack(PBStartTime);
				isPause = true;
				iv_pause_icon.setImageResource(R.drawable.alarm_pause_btn);
				PlayAty.pausePBPlay();
				break;
			case R.id.iv_pause_videoplayer:
				if (isPause) {
					// The flag and icon change only when PlayAty reports success, which keeps
					// isPause in step with the player.
					if (PlayAty.continuePBPlay()) {
						isPause = false;
						iv_pause_icon.setImageResource(R.drawable.alarm_play_btn);

					}

				} else {
					if (PlayAty.pausePBPlay()) {
						isPause = true;
						iv_pause_icon.setImageResource(R.drawable.alarm_pause_btn);
					}

				}
				break;
			}

		}

	}

	private class VolumeChange implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int process = seekBar.getProgress();
			// Volume is applied once, when the thumb is released, not while it is dragged.
			mVolume.setCurVol(process);
		}

	}

	private class TimeChange implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Stops the poll so it does not move the thumb while the user drags it;
			// onStopTrackingTouch restarts it.
			mHandler.removeCallbacks(mTimeProcessRunnable);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Inverse of the progress mapping. For example, start 1000, stop 1600 and progress
			// 25000 give 1000 + 600*25000/100000 = 1150, the position jumped to.
			long CurrentPts = PBStartTime + ((PBStopTime - PBStartTime) 
					* seekBar.getProgress() / SEEKBAR_MAX_NUM);
			PlayAty.jumpPlayBack(CurrentPts);
			mHandler.post(mTimeProcessRunnable);
		}
	}

	public void onDisconnect() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				activity.finish();
				activity.overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
		});
	}

}
