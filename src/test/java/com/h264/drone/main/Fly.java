package com.h264.drone.main;

import com.h264.drone.app.Applications;
import com.h264.drone.interfaces.PlayInter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's example, not one of the tests: starts the app's launcher screen under Robolectric
 * with the stand-in drone connected, lets it fly for a second and prints what the drone received.
 * Run it with: mvn -B -q test -Dtest=Fly
 */
@RunWith(RobolectricTestRunner.class)
public class Fly {
    @Test
    public void fly() throws InterruptedException {
        Applications.mWifi.setConnected(true);
        ActivityController<PlayAty> flight = Robolectric.buildActivity(PlayAty.class).setup();
        Thread.sleep(1000);
        flight.pause().stop().destroy();
        System.out.println("frames received: " + Applications.mWifi.frameCount());
        System.out.println("last frame:      " + PlayInter.byteToHex(Applications.mWifi.lastFrame()));
    }
}
