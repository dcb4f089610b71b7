/*
 * Starts the flight screen with the module's link up or down and checks the dialog it shows: its
 * three labels, that the Wi-Fi choice closes it and opens the system Wi-Fi settings, that cancel
 * or back only close it, and that no dialog appears while linked.
 */
package com.h264.drone.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.provider.Settings;
import android.widget.TextView;

import com.h264.drone.app.Applications;
import com.h264.drone.dialog.ConnDlg;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The connection dialog that the flight screen shows when it starts without the drone. */
@RunWith(RobolectricTestRunner.class)
public class ConnDlgTest {
    /**
     * Every controller a test built, so leave tears all of them down, including both screens the
     * cancel test starts.
     */
    private final List<ActivityController<PlayAty>> started = new ArrayList<>();

    private PlayAty start(boolean connected) {
        // Set before building, because onCreate decides from the link whether to show the dialog.
        Applications.mWifi.setConnected(connected);
        started.add(Robolectric.buildActivity(PlayAty.class).setup());
        return started.get(started.size() - 1).get();
    }

    @After
    public void leave() {
        for (ActivityController<PlayAty> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void offersWifiSettingsOrFlying() {
        PlayAty activity = start(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is the one onCreate showed; it must be a ConnDlg and still open.
        assertTrue(dialog instanceof ConnDlg && dialog.isShowing());
        assertEquals(activity.getString(R.string.discon_net_work), text(dialog, R.id.tv_title_connect_dialog));
        assertEquals(activity.getString(R.string.connet_net_work), text(dialog, R.id.tv_goto_wifi_dialog));
        assertEquals("Fly", text(dialog, R.id.tv_goto_play_dialog));

        dialog.findViewById(R.id.tv_goto_wifi_dialog).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void cancelAndBackLeaveTheFlightScreenAsItIs() {
        PlayAty activity = start(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_goto_play_dialog).performClick();
        assertFalse(dialog.isShowing());

        activity = start(false);
        dialog = ShadowDialog.getLatestDialog();
        // Back goes to the dialog itself; the screen's handler for it does nothing, so the
        // activity neither finishes nor starts another.
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void isNotShownWhenConnected() {
        start(true);
        // Robolectric clears the latest dialog for each test, so null means this start showed
        // none.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
