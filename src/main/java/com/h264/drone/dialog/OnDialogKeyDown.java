package com.h264.drone.dialog;

/**
 * What ConnDlg tells its owner: the Wi-Fi view (OK), the play view (cancel), or back.
 */
public interface OnDialogKeyDown {
	void OnDialogOKDown();

	void OnDialogCancelDown();

	void OnDialogDismissDown();
}
