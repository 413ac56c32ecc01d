/*
 * Runs the README flow end to end: a bonded classic headset is staged on the shadow adapter, then
 * the app registers listeners, sets the white list and starts scanning. A latch holds the test
 * until the connect listener reports success. Bytes written into the socket's feeder then act as
 * the headset's output: a brainwave packet, two raw values and a gravity packet, which the data
 * listener prints. A second latch waits for gravity, the last packet, before close() ends the
 * link.
 */
package example;

import static com.elririo.bluetoothconnect.Recorder.frame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.elririo.bluetoothconnect.LinkManager;
import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.bean.Gravity;
import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The README's example: an app's use of LinkManager. Robolectric's Bluetooth shadows play the
 * radio and a bonded classic headset named "EEG". Run: mvn -q test -Dtest=HeadsetExample
 */
@RunWith(RobolectricTestRunner.class)
public class HeadsetExample {
    /**
     * Latches let the test thread block until the listeners report the connection and the gravity
     * packet.
     */
    final CountDownLatch connected = new CountDownLatch(1), gravity = new CountDownLatch(1);

    @Test
    public void run() throws Exception {
        // The headset's part: a bonded classic device named "EEG".
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(headset).setName("EEG");
        // The only bonded device, so it is the one the manager can connect to.
        shadowOf(adapter).setBondedDevices(Collections.singleton(headset));

        // The app's part, as an Activity writes it.
        LinkManager manager = LinkManager.init(RuntimeEnvironment.getApplication().getApplicationContext());
        manager.setDebug(true);
        manager.setOnConnectListener(new OnConnectListener() {
            public void onConnectStart(BlueConnectDevice d) { System.out.println("connect start " + d.getName()); }
            public void onConnectting(BlueConnectDevice d) { System.out.println("connecting " + d.getName()); }
            public void onConnectFailed(BlueConnectDevice d) { System.out.println("failed " + d.getName()); }
            public void onConectSuccess(BlueConnectDevice d) { System.out.println("connected " + d.getAddress()); connected.countDown(); }
            public void onConnectionLost(BlueConnectDevice d) { System.out.println("lost " + d.getName()); }
            public void onError(Exception e) { System.out.println("error " + e); }
        });
        manager.setEegPowerDataListener(new EEGPowerDataListener() {
            public void onBrainWavedata(String address, BrainWave data) { System.out.println(address + " " + data); }
            public void onRawData(String address, int rawData) { System.out.println(address + " raw " + rawData); }
            public void onGravity(String address, Gravity data) {
                System.out.println(address + " gravity " + data.X + " " + data.Y + " " + data.Z); gravity.countDown();
            }
        });
        // The headset's name, so the bonded device passes the white list.
        manager.setWhiteList("EEG");
        manager.startScan();

        // The headset sends a brainwave packet, two raw values and a gravity packet.
        assertTrue(connected.await(10, TimeUnit.SECONDS));
        // Bytes written here are what the manager reads from the headset's socket.
        OutputStream radio = shadowOf(manager.mBlueManager.socket).getInputStreamFeeder();
        int[] wave = new int[32];
        // signal 0, att 61, med 48, then code 0x83 with 24 bytes of eight 3-byte powers; the 9 is
        // the last byte of the first power, delta.
        System.arraycopy(new int[]{0x02, 0, 0x04, 61, 0x05, 48, 0x83, 24, 0, 0, 9}, 0, wave, 0, 11);
        radio.write(frame(wave));
        // Raw values -200 (0xFF38) and 256 (0x0100).
        radio.write(frame(0x80, 0x02, 0xFF, 0x38));
        radio.write(frame(0x80, 0x02, 0x01, 0x00));
        // Gravity: length 7, code 3, X 258, Y -2, Z 16, then check bytes 21 and 50 over the seven
        // payload bytes.
        radio.write(new byte[]{(byte) 0xAA, (byte) 0xAA, 7, 3, 1, 2, (byte) 0xFF, (byte) 0xFE, 0, 16, 21, 50});
        // Gravity is sent last, so once it is reported the packets before it have been read.
        assertTrue(gravity.await(10, TimeUnit.SECONDS));
        manager.close();
    }
}
