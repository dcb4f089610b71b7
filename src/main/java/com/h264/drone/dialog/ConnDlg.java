/*
 * Shows a connection prompt with a title and two text buttons, sized from the screen, and forwards
 * each choice to an OnDialogKeyDown callback. The view labeled button1 reports OnDialogOKDown, the
 * view labeled button2 reports OnDialogCancelDown, and Back reports OnDialogDismissDown after the
 * default handling. The callback must be set through setOnDialogKeyDown before the dialog takes
 * input, because every handler calls it directly.
 */
package com.h264.drone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.h264.drone.main.R;

public class ConnDlg extends Dialog {
	private TextView tv_goto_wifi = null;
	private TextView tv_goto_play = null;
	private TextView tv_title = null;
	private OnDialogKeyDown onDialogKeyDown = null;
	private String title = "";
	private String button1 = "";
	private String button2 = "";
	private int screen_height, screen_width;

	public ConnDlg(Context context, int theme, String title, String button1,
			String button2) {
		super(context, theme);
		// The layout has to be set before widget_init, which looks its views up by id.
		setContentView(R.layout.conndlg);
		this.title = title;
		this.button1 = button1;
		this.button2 = button2;
		DisplayMetrics dmMetrics = context.getResources().getDisplayMetrics();
		screen_height = dmMetrics.heightPixels;
		screen_width = dmMetrics.widthPixels;
		Window window = getWindow();
		// Keeps the soft keyboard hidden whenever this window takes focus.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// 获取对话框当前的参数值
		android.view.WindowManager.LayoutParams p = window.getAttributes();
		// For example, a 1920x1080 screen gives 1920*480/960 =
		// 960 px wide and 1080*200/640 = 337 px high.
		p.width = screen_width * 480 / 960;
		p.height = screen_height * 200 / 640;
		window.setAttributes(p);

		widget_init();
	}

	public void setOnDialogKeyDown(OnDialogKeyDown onDialogKeyDown) {
		this.onDialogKeyDown = onDialogKeyDown;
	}

	private void widget_init() {
		tv_title = (TextView) findViewById(R.id.tv_title_connect_dialog);
		tv_goto_play = (TextView) findViewById(R.id.tv_goto_play_dialog);
		tv_goto_wifi = (TextView) findViewById(R.id.tv_goto_wifi_dialog);

		tv_goto_play
				.setOnClickListener(new ClickListener());
		tv_goto_wifi
				.setOnClickListener(new ClickListener());
		tv_title.setText(title);
		// The labels cross over: button2 goes on the play view and button1 on the wifi view.
		tv_goto_play.setText(button2);
		tv_goto_wifi.setText(button1);

	}

	private class ClickListener implements android.view.View.OnClickListener {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_goto_wifi_dialog:
				onDialogKeyDown.OnDialogOKDown();
				break;
			case R.id.tv_goto_play_dialog:
				onDialogKeyDown.OnDialogCancelDown();
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The default Back handling runs first, then the dismiss callback.
		super.onBackPressed();
		onDialogKeyDown.OnDialogDismissDown();
	}

}
