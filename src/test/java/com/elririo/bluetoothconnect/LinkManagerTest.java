/*
 * Robolectric tests that drive LinkManager through shadowed Bluetooth and check what an app would
 * see. LE headsets are offered by calling the adapter's registered scan callbacks, then linked
 * through a shadow GATT that exposes the headset service and is fed notifications; classic
 * headsets are bonded devices whose socket input is written to. A Recorder set as both listeners
 * turns every callback into a string such as "success <address> ble", and the tests assert on
 * those strings and on shadow state. Main-looper work runs only when idle() advances it, and
 * waitFor polls in real time for results that arrive asynchronously, such as classic ones.
 */
package com.elririo.bluetoothconnect;

import static com.elririo.bluetoothconnect.Recorder.frame;
import static com.elririo.bluetoothconnect.Recorder.wave;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import app.eeg.bluetooth.ble.util.GattUuids;

@RunWith(RobolectricTestRunner.class)
public class LinkManagerTest {
    /**
     * C is always the bonded classic headset "Cap" and A the first LE headset; B plays a second or
     * rejected device.
     */
    static final String A = "00:11:22:33:44:01", B = "00:11:22:33:44:02", C = "00:11:22:33:44:03";
    /**
     * One Recorder is both the connect listener and the data listener, so connection and data
     * events land in one ordered list.
     */
    final Recorder app = new Recorder();
    BluetoothAdapter adapter;
    LinkManager manager;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // init returns the singleton that getInstance later reports and that close clears.
        manager = LinkManager.init(RuntimeEnvironment.getApplication());
        manager.setOnConnectListener(app);
        manager.setEegPowerDataListener(app);
        // Names are comma separated; "Other" is not among them, so devices with that name are
        // expected never to be touched.
        manager.setWhiteList("EEG,MyEEG,Band,Cap");
    }

    @After
    public void tearDown() {
        // close releases links and the state receiver so the next test's init starts fresh; the
        // check skips it when no instance is left.
        if (LinkManager.getInstance() != null) LinkManager.getInstance().close();
    }

    @Test
    public void leHeadsetByWhiteList() {
        start(LinkManager.ConnectType.ONLYBLEBLUE);
        BluetoothDevice other = device(B, "Other");
        scan(other);
        BluetoothGatt gatt = link(device(A, "EEG"));
        // Success is recorded only after main-looper work runs, so 500 ms of looper time pass
        // before the exact event list is checked.
        idle(500);
        assertEquals(Arrays.asList("start " + A, "success " + A + " ble"), app.events);
        // An empty GATT list shows no connection was even tried for the name outside the white
        // list.
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
        notify(gatt, wave(200, 40, 60));
        assertTrue(app.has("wave " + A + " 40 60"));
        // The powers 1 to 8 come from wave(); ap and batteryCapacity stay 0 here, where the byte
        // after the packet is 0 rather than the 0x06 trailer that carries them.
        assertEquals("BrainWave: signal=200, att=40, med=60, delta=1, theta=2, lowAlpha=3, highAlpha=4,"
                + " lowBeta=5, highBeta=6, lowGamma=7, middleGamma=8, ap=0, batteryCapacity=0 ", app.wave.toString());
    }

    @Test
    public void classicHeadsetByWhiteList() throws IOException {
        // Both devices are bonded, but only "Cap" is on the white list.
        bond(device(B, "Other"), device(C, "Cap"));
        start(LinkManager.ConnectType.ONLYCLASSBLUE);
        BluetoothSocket socket = classic();
        // A wave packet, then a raw frame whose bytes 0xFF 0x38 form the signed value -200.
        feed(socket, wave(200, 40, 60), frame(0x80, 0x02, 0xFF, 0x38));
        // The raw value is fed last and the wave is reported when the bytes after it arrive, so
        // once raw shows, the wave event is already there.
        waitFor(() -> app.has("raw " + C + " -200"));
        assertTrue(app.has("wave " + C + " 40 60"));
        assertFalse(app.has("start " + B));
    }

    @Test
    public void bothRadiosShareTheLimit() {
        // Limit 2: classic C and LE A together fill it.
        classicThenLe(2, "EEG");
        BluetoothDevice second = device(B, "EEG");
        // A second white-listed LE headset is offered after both links are up.
        scan(second);
        assertTrue(app.has("success " + A + " ble"));
        // No GATT for it: classic and LE links count toward the same limit.
        assertTrue(shadowOf(second).getBluetoothGatts().isEmpty());
        assertEquals(2, manager.getConnectSize());
    }

    @Test
    public void loweringTheLimitBelowLeStopsClassic() {
        // Limit 3 with the default connect type; two LE links come up first.
        manager.setMaxConnectSize(3);
        manager.startScan();
        link(device(A, "EEG"));
        idle(500);
        link(device(B, "EEG"));
        idle(500);
        // Lowering the limit below the links already up does not drop them, as the size of 2 below
        // shows.
        manager.setMaxConnectSize(1);
        bond(device(C, "Cap"));
        // Six seconds of looper time, the span after which a lost classic link reconnects in
        // classicLinkLostAndBack, and still C never starts.
        idle(6000);
        assertFalse(app.has("start " + C));
        assertEquals(2, manager.getConnectSize());
    }

    @Test
    public void loweringTheLimitKeepsTheClassicLink() {
        BluetoothGatt gatt = classicThenLe(2, "EEG");
        // With one classic and one LE link up, a limit of 1 is below the links in use.
        manager.setMaxConnectSize(1);
        drop(gatt);
        // C started once only: it was neither dropped nor restarted when the limit fell and the LE
        // link went away.
        assertEquals(1, app.count("start " + C));
        assertTrue(manager.mBlueManager.isConnected());
    }

    @Test
    public void twoLeHeadsetsAtOnce() {
        // Two different white-listed names, each expected on its own GATT.
        manager.setMaxConnectSize(2);
        start(LinkManager.ConnectType.ONLYBLEBLUE);
        BluetoothGatt first = link(device(A, "EEG"));
        BluetoothGatt second = link(device(B, "Band"));
        idle(500);
        assertTrue(app.has("success " + A + " ble"));
        assertTrue(app.has("success " + B + " ble"));
        notify(first, wave(200, 1, 2));
        notify(second, wave(200, 3, 4));
        // Each GATT's data is reported under that GATT's own device address.
        assertTrue(app.has("wave " + A + " 1 2") && app.has("wave " + B + " 3 4"));
    }

    @Test
    public void fakeConnectionIsDropped() throws IOException {
        BluetoothGatt gatt = classicThenLe(2, "EEG");
        BluetoothSocket socket = manager.mBlueManager.socket;
        // Ten LE packets with signal 0 and att and med stuck at 50, interleaved with classic
        // packets whose att and med rise each time.
        for (int i = 0; i < 10; i++) {
            notify(gatt, wave(0, 50, 50));
            feed(socket, wave(0, 10 + i, 20 + i));
        }
        // The unchanging LE stream gets its GATT closed, while the classic link whose values
        // change stays up.
        assertTrue(shadowOf(gatt).isClosed());
        // att 19 and med 29 come from the tenth classic packet, i = 9, so every classic packet was
        // read.
        waitFor(() -> app.has("wave " + C + " 19 29"));
        assertTrue(manager.mBlueManager.isConnected());
        // Ten unchanging classic packets then drop the classic link as well.
        for (int i = 0; i < 10; i++) feed(socket, wave(0, 50, 50));
        waitFor(() -> !manager.mBlueManager.isConnected());
    }

    @Test
    public void exclusionFilter() {
        // Limit 3; the LE headset is named "Band".
        BluetoothGatt band = classicThenLe(3, "Band");
        // Setting the filter acts on links already up: the "Band" GATT and the classic "Cap" link
        // both close.
        manager.setFilter("MyEEG,Band,Cap");
        assertTrue(shadowOf(band).isClosed());
        assertFalse(manager.mBlueManager.isConnected());
        // "MyEEG" is on the white list but also in the filter, so no GATT is opened for it.
        BluetoothDevice excluded = device(B, "MyEEG");
        scan(excluded);
        assertTrue(shadowOf(excluded).getBluetoothGatts().isEmpty());
        // A new address with a name outside the filter still connects, so the filter leaves other
        // names alone.
        BluetoothDevice eeg = device("00:11:22:33:44:04", "EEG");
        scan(eeg);
        assertEquals(1, shadowOf(eeg).getBluetoothGatts().size());
    }

    @Test
    public void disconnectOneDevice() {
        BluetoothGatt gatt = classicThenLe(2, "EEG");
        // Disconnecting by address affects only that device: LE A closes while classic C stays
        // until its own call.
        manager.disconnectDevice(A);
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(manager.mBlueManager.isConnected());
        manager.disconnectDevice(C);
        assertFalse(manager.mBlueManager.isConnected());
    }

    @Test
    public void closeAndStartAgain() {
        BluetoothDevice eeg = device(A, "EEG");
        BluetoothGatt gatt = leOnly(eeg);
        manager.close();
        // The receiver check covers the adapter state broadcast that turn() sends.
        Intent stateChanged = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(stateChanged));
        // After close the singleton is gone, so the init below builds a new manager.
        assertNull(LinkManager.getInstance());

        manager = LinkManager.init(RuntimeEnvironment.getApplication());
        manager.setWhiteList("EEG");
        start(LinkManager.ConnectType.ONLYBLEBLUE);
        scan(eeg);
        // Two GATTs: the closed one from before close plus a new one, so the new manager links the
        // same device again.
        assertEquals(2, shadowOf(eeg).getBluetoothGatts().size());
    }

    @Test
    public void leLinkLostAndBack() {
        BluetoothDevice eeg = device(A, "EEG");
        BluetoothGatt gatt = leOnly(eeg);
        // drop() reports the disconnect through the GATT's own callback.
        drop(gatt);
        assertTrue(app.has("lost " + A));
        scan(eeg);
        // A second GATT shows the lost device is linked again on its next scan result, so scanning
        // is still live.
        assertEquals(2, shadowOf(eeg).getBluetoothGatts().size());
    }

    @Test
    public void leLinkLostBeforeDiscovery() {
        start(LinkManager.ConnectType.ONLYBLEBLUE);
        BluetoothGatt gatt = link(device(A, "EEG"));
        // Dropped before the looper has run the steps that lead to success.
        drop(gatt);
        idle(500);
        // Exactly start then lost, with no success and no failed event.
        assertEquals(Arrays.asList("start " + A, "lost " + A), app.events);
    }

    @Test
    public void classicLinkLostAndBack() throws Exception {
        bond(device(C, "Cap"));
        start(LinkManager.ConnectType.ONLYCLASSBLUE);
        BluetoothSocket socket = classic();
        // The frame is written from a thread that then ends; the socket's piped input then fails
        // once read empty, which ends the first link.
        Thread headset = new Thread(() -> {
            try {
                feed(socket, frame(0x80, 0x02, 0x01, 0x00));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        headset.start();
        headset.join();
        waitFor(() -> app.has("lost " + C));
        // Six seconds of looper time let the manager connect C again.
        idle(6000);
        waitFor(() -> app.count("success " + C + " classic") == 2);
        // 0x01 0x00 reads as 256, showing the frame was read before the first link broke.
        assertTrue(app.has("raw " + C + " 256"));
        // The socket field now holds the second link's socket; closing its feeder ends that link,
        // seen as a second loss.
        shadowOf(manager.mBlueManager.socket).getInputStreamFeeder().close();
        waitFor(() -> app.count("lost " + C) == 2);
    }

    @Test
    public void classicHeadsetWithoutDataListener() throws IOException {
        // Rebuilt without a data listener, to check a classic link still runs without one.
        manager.close();
        manager = LinkManager.init(RuntimeEnvironment.getApplication());
        manager.setOnConnectListener(app);
        manager.setWhiteList("Cap");
        bond(device(C, "Cap"));
        start(LinkManager.ConnectType.ONLYCLASSBLUE);
        // Ending the input must be reported as a lost link, not as a failed connection.
        shadowOf(classic()).getInputStreamFeeder().close();
        waitFor(() -> app.has("lost " + C));
        assertFalse(app.has("failed " + C));
    }

    @Test
    public void leScanResumesWhenBluetoothIsBackOn() {
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        turn(false);
        // The scan is requested while the adapter is off, then the adapter is turned on, off and
        // on again.
        start(LinkManager.ConnectType.ONLYBLEBLUE);
        turn(true);
        turn(false);
        turn(true);
        BluetoothDevice eeg = device(A, "EEG");
        scan(eeg);
        // One GATT: after the last turn on the scan is live again, and one result leads to one
        // connection attempt, not one per turn.
        assertEquals(1, shadowOf(eeg).getBluetoothGatts().size());
    }

    /** Turns the adapter on or off as its radio does: off ends every LE scan. */
    void turn(boolean on) {
        shadowOf(adapter).setEnabled(on);
        // The callbacks are copied before being stopped, so stopping cannot change the collection
        // being walked.
        if (!on) for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) adapter.stopLeScan(callback);
        // The broadcast tells registered receivers of the new state, and idle(0) delivers it on
        // the main looper.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        idle(0);
    }

    void start(LinkManager.ConnectType type) {
        manager.setConnectType(type);
        manager.startScan();
    }

    BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    void bond(BluetoothDevice... devices) {
        // Replaces the whole bonded set on each call.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
    }

    /** Waits for the classic headset C to connect, and returns its RFCOMM socket. */
    BluetoothSocket classic() {
        waitFor(() -> app.has("success " + C + " classic"));
        // Read straight from the manager's field, so it is only valid once the success event has
        // arrived.
        return manager.mBlueManager.socket;
    }

    void feed(BluetoothSocket socket, byte[]... packets) throws IOException {
        for (byte[] packet : packets) shadowOf(socket).getInputStreamFeeder().write(packet);
    }

    void scan(BluetoothDevice device) {
        // Copied so callbacks that stop or restart scanning cannot change the collection being
        // walked; each live callback sees the device with RSSI -40 and an empty scan record.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            if (callback != null) callback.onLeScan(device, -40, new byte[0]);
        }
    }

    /** Within the limit max, the classic headset C connects, then the LE headset A of that name. */
    BluetoothGatt classicThenLe(int max, String name) {
        // The limit is set before scanning starts, so it is in force for both links.
        manager.setMaxConnectSize(max);
        bond(device(C, "Cap"));
        manager.startScan();
        // Waits for the classic link before linking LE, so classic always counts first against the
        // limit.
        classic();
        BluetoothGatt gatt = link(device(A, name));
        idle(500);
        return gatt;
    }

    /** LE only: the LE headset connects and enables its notifications. */
    BluetoothGatt leOnly(BluetoothDevice device) {
        start(LinkManager.ConnectType.ONLYBLEBLUE);
        BluetoothGatt gatt = link(device);
        idle(500);
        return gatt;
    }

    /** Scans the LE headset, which then offers the headset's service and reports its link up. */
    BluetoothGatt link(BluetoothDevice device) {
        scan(device);
        // The first GATT the device opened; this throws if no connection was tried, and later
        // GATTs for the same device come after it.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Service, characteristic and descriptor are built with the ids in GattUuids so the
        // manager finds the headset's service.
        BluetoothGattService service = new BluetoothGattService(GattUuids.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(GattUuids.NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifying.addDescriptor(new BluetoothGattDescriptor(GattUuids.DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifying);
        shadowOf(gatt).addDiscoverableService(service);
        // Reports the link as up through the GATT's callback; callers then idle() so the looper
        // work that follows can run.
        shadowOf(gatt).notifyConnection(device.getAddress());
        return gatt;
    }

    /** The LE headset's link drops. */
    void drop(BluetoothGatt gatt) {
        // The shadow's own connected flag is cleared so it agrees with the disconnect the callback
        // is about to report.
        ReflectionHelpers.setField(shadowOf(gatt), "isConnected", false);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    void notify(BluetoothGatt gatt, byte[] bytes) {
        // Only the UUID and value matter here; properties are 0 because the callback is called
        // directly.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(GattUuids.NOTIFY_UUID, 0, 0);
        characteristic.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    void idle(long millis) {
        // Advances the main looper's clock by millis, running tasks that fall due; 0 runs only
        // what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void waitFor(BooleanSupplier condition) {
        // Ten seconds of real time before the check fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs due main-looper work, then sleeps 10 ms so other threads can make
            // progress.
            idle(0);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
