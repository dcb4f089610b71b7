/*
 * Stand-in for the drone's wifi camera module and the vendor library that a real build links to
 * reach it. It is not the device and sends nothing over a network: it keeps the device's state in
 * memory so that the app's code runs, and the device's side (connecting, the SD card) is played
 * through the calls marked "device side" by a test or the README's example.
 */
package wificam;

import android.os.SystemClock;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class WifiCamera {

    /** Receives the device's events, on the thread that caused them. */
    public interface Listener {
        void onEvent(int event);
    }

    public static final int EVENT_DISCONNECTED = 1;
    public static final int EVENT_CARD_OUT = 2;
    public static final int EVENT_CARD_RECORD_ON = 3;
    public static final int EVENT_CARD_RECORD_OFF = 4;
    public static final int EVENT_FORMAT_DONE = 5;

    /** SD card state bits: found, loaded, normal; all three make a card ready to record to. */
    public static final byte CARD_FOUND = 0x01, CARD_LOADED = 0x02, CARD_NORMAL = 0x04;
    private static final byte CARD_READY = CARD_FOUND | CARD_LOADED | CARD_NORMAL;

    private Listener listener = null;
    private volatile boolean connected = false;
    private boolean serialOpen = false;
    private byte[] lastFrame = null;
    private int frameCount = 0;
    private boolean recording = false;
    private byte cardState = 0;
    private long cardTotal = 0, cardUsed = 0;
    private boolean cardRecording = false;
    private boolean playing = false, paused = false;
    private long playStart = 0, playStop = 0, playPos = 0, playSince = 0;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void report(int event) {
        if (listener != null) {
            listener.onEvent(event);
        }
    }

    /** Device side: the phone joins or leaves the drone's Wi-Fi; a drop is reported. */
    public void setConnected(boolean on) {
        boolean drop = connected && !on;
        connected = on;
        if (drop) {
            report(EVENT_DISCONNECTED);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public synchronized boolean openSerial() {
        serialOpen = connected;
        return serialOpen;
    }

    public synchronized void closeSerial() {
        serialOpen = false;
    }

    public synchronized boolean isSerialOpen() {
        return serialOpen;
    }

    public synchronized boolean send(byte[] frame) {
        if (!connected || !serialOpen) {
            return false;
        }
        lastFrame = frame.clone();
        frameCount++;
        return true;
    }

    /** Device side: the last control frame received, or null. */
    public synchronized byte[] lastFrame() {
        return lastFrame;
    }

    /** Device side: how many control frames were received. */
    public synchronized int frameCount() {
        return frameCount;
    }

    /** Writes the current picture, a blank one here, as a JPEG at path. */
    public boolean snapshot(String path) {
        if (!connected) {
            return false;
        }
        try {
            return ImageIO.write(new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), "jpg", new File(path));
        } catch (IOException e) {
            return false;
        }
    }

    /** Records the video stream into a file at path until stopRecord. */
    public boolean startRecord(String path) {
        if (!connected || recording) {
            return false;
        }
        try {
            recording = new File(path).createNewFile();
        } catch (IOException e) {
            return false;
        }
        return recording;
    }

    public boolean stopRecord() {
        boolean was = recording;
        recording = false;
        return was;
    }

    /** Device side: a card is put in, or its state and sizes change. */
    public void insertCard(byte state, long total, long used) {
        cardState = state;
        cardTotal = total;
        cardUsed = used;
    }

    /** Device side: the card is pulled out, which also ends a card recording; reported. */
    public void pullCard() {
        insertCard((byte) 0, 0, 0);
        cardRecording = false;
        report(EVENT_CARD_OUT);
    }

    public byte getCardState() {
        return cardState;
    }

    public long getCardTotal() {
        return cardTotal;
    }

    public long getCardUsed() {
        return cardUsed;
    }

    private boolean cardReady() {
        return connected && (cardState & CARD_READY) == CARD_READY;
    }

    public boolean startCardRecord() {
        if (!cardReady() || cardRecording) {
            return false;
        }
        cardRecording = true;
        report(EVENT_CARD_RECORD_ON);
        return true;
    }

    public boolean stopCardRecord() {
        if (!connected || !cardRecording) {
            return false;
        }
        cardRecording = false;
        report(EVENT_CARD_RECORD_OFF);
        return true;
    }

    public boolean isCardRecording() {
        return cardRecording;
    }

    /** Formats a card that is in: it becomes loaded, normal and empty; reported when done. */
    public boolean startFormatSD() {
        if (!connected || (cardState & CARD_FOUND) == 0) {
            return false;
        }
        insertCard(CARD_READY, cardTotal, 0);
        report(EVENT_FORMAT_DONE);
        return true;
    }

    /** Plays the card's recording from start to stop, in ms of the card's time line. */
    public boolean startPlayback(long start, long stop) {
        if (!connected) {
            return false;
        }
        playing = true;
        paused = false;
        playStart = start;
        playStop = stop;
        seek(start);
        return true;
    }

    public void stopPlayback() {
        playing = false;
    }

    /** The playback's position in ms; it moves on with the clock while not paused. */
    public long position() {
        long pos = paused ? playPos : playPos + SystemClock.uptimeMillis() - playSince;
        return Math.min(pos, playStop);
    }

    public boolean isPlaybackOver() {
        return playing && position() >= playStop;
    }

    public boolean seek(long ms) {
        if (!connected || !playing) {
            return false;
        }
        playPos = Math.max(ms, playStart);
        playSince = SystemClock.uptimeMillis();
        return true;
    }

    public boolean pause() {
        if (!connected || !playing) {
            return false;
        }
        playPos = position();
        paused = true;
        return true;
    }

    public boolean resume() {
        if (!connected || !playing) {
            return false;
        }
        playSince = SystemClock.uptimeMillis();
        paused = false;
        return true;
    }
}
