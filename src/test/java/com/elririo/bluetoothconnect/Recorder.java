/*
 * Stands in for the app: each callback becomes a string in events, built from the address and key
 * values, and the latest BrainWave and Gravity are kept for field checks. Static helpers build
 * byte packets in the headset's framing, used for socket input, GATT notifications and the parser.
 */
package com.elririo.bluetoothconnect;

import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.bean.Gravity;
import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Records what an app's listeners receive, and frames packets as a headset sends them. */
public class Recorder implements OnConnectListener, EEGPowerDataListener {
    /**
     * Guarded by the synchronized methods below, since callbacks may come from a thread other than
     * the test's.
     */
    public final List<String> events = new ArrayList<>();
    /**
     * volatile so a value set on a callback thread is seen by the test thread.
     */
    public volatile BrainWave wave;
    public volatile Gravity gravity;

    public synchronized void add(String event) { events.add(event); }
    public synchronized boolean has(String event) { return events.contains(event); }
    public synchronized int count(String event) { return (int) events.stream().filter(event::equals).count(); }

    public void onConnectStart(BlueConnectDevice d) { add("start " + d.getAddress()); }
    public void onConnectting(BlueConnectDevice d) { }
    public void onConnectFailed(BlueConnectDevice d) { add("failed " + d.getAddress()); }
    /**
     * The suffix tells LE from classic links, as in "success 00:11:22:33:44:01 ble".
     */
    public void onConectSuccess(BlueConnectDevice d) { add("success " + d.getAddress() + (d.isBleConnect ? " ble" : " classic")); }
    public void onConnectionLost(BlueConnectDevice d) { add("lost " + d.getAddress()); }
    public void onError(Exception e) { add("error " + e); }
    public void onBrainWavedata(String a, BrainWave w) { wave = w; add("wave " + a + " " + w.att + " " + w.med); }
    public void onRawData(String a, int raw) { add("raw " + a + " " + raw); }
    public void onGravity(String a, Gravity g) { gravity = g; add("gravity " + a); }

    /** 0xAA 0xAA, payload length, payload, then its one check byte. */
    public static byte[] frame(int... payload) {
        // Four bytes beyond the payload: two sync bytes, the length and the check byte.
        byte[] out = new byte[payload.length + 4];
        out[0] = out[1] = (byte) 0xAA;
        out[2] = (byte) payload.length;
        int sum = 0;
        for (int i = 0; i < payload.length; i++) {
            out[i + 3] = (byte) payload[i];
            // Summed unsigned, so 0xFF adds 255, not -1.
            sum += payload[i] & 0xff;
        }
        // The check byte is the inverted low byte of the sum: for 0x80 0x02 0x01 0x00 the sum is
        // 0x83 and the check 0x7C.
        out[out.length - 1] = (byte) ~sum;
        return out;
    }

    /** A 32-byte packet with the eight powers 1 to 8, and the byte after it that reports it. */
    public static byte[] wave(int signal, int att, int med) {
        int[] p = new int[32];
        // Code/value pairs 0x02 signal, 0x04 att, 0x05 med, then code 0x83 with 24 bytes
        // following.
        System.arraycopy(new int[]{0x02, signal, 0x04, att, 0x05, med, 0x83, 24}, 0, p, 0, 8);
        // The 24 bytes are eight 3-byte values, high byte first; setting each third byte makes
        // them 1 to 8, delta through middleGamma.
        for (int k = 0; k < 8; k++) p[10 + 3 * k] = k + 1;
        // The 36-byte frame is padded with one zero byte, the byte after the packet.
        return Arrays.copyOf(frame(p), 37);
    }
}
