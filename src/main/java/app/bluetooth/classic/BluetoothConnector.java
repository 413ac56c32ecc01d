/*
 * Keeps one Bluetooth classic RFCOMM link open to a bonded device whose name is on an allow list,
 * and reconnects by itself. start() or a STATE_ON broadcast calls connectNext(). connectNext()
 * builds the candidate list from bonded devices once and passes the first candidate to connect(),
 * which runs a ConnectTask on the executor. A successful ConnectTask opens the streams and submits
 * a ReadTask, which feeds each received byte to the packet parser. Failed or lost links drop that
 * device and call connectNext() again, after six seconds when no candidates remain; the volatile
 * state and the running flag gate every step across the main, receiver and executor threads.
 */
package app.bluetooth.classic;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import app.sdk.core.listener.ConnectionListener;
import app.bluetooth.sdk.core.log.BtLog;
import eeg.parser.BrainWavePacketParser;
import eeg.parser.PacketMarker;

public class BluetoothConnector implements ConnectionListener {
    public static final String TAG = "〇oO";
    /**
     * getInstance sets this and release() clears it; volatile so the double-checked lock in
     * getInstance never sees a half-built object.
     */
    public static volatile BluetoothConnector instance;
    public Context context;

    public volatile StateReceiver stateReceiver = new StateReceiver();

    public BluetoothAdapter adapter;

    public BluetoothSocket socket;

    public InputStream inputStream;

    public OutputStream outputStream;

    public ReadTask readTask;

    /**
     * connectNext acts only while this is FREE. CONNECTING or CONNECTED blocks new attempts until
     * a failure or loss handler, disconnect, closeConnection or release resets it, or, while
     * CONNECTING, setEnabled(false).
     */
    public volatile ConnectState state = ConnectState.FREE;

    public Queue<Object> pendingWrites = new LinkedBlockingQueue<Object>();

    /**
     * Cached pool that runs ConnectTask and ReadTask. closeConnection shuts it down, and
     * connectNext builds a new one when it finds it shut down.
     */
    public ExecutorService executor = Executors.newCachedThreadPool();

    private enum ConnectState {
        CONNECTED,
        CONNECTING,
        FREE
    }

    public boolean receiverRegistered;

    /**
     * Candidates in bonded-set order. connectNext refills the list only when it is empty and
     * always tries index 0, so removing a failed device moves the next one to the front.
     */
    public List<BlueConnectDevice> devices = new ArrayList<>();

    /**
     * Returns null when no instance exists and context is null. Otherwise the first non-null
     * context wins and later contexts are ignored.
     */
    public static BluetoothConnector getInstance(Context context) {
        if (instance == null) {
            if (context != null) {
                synchronized (BluetoothConnector.class) {
                    if (instance == null) {
                        instance = new BluetoothConnector(context);
                    }
                }
            }
        }
        return instance;
    }


    /**
     * Registers the state receiver right away with the given context, so release() is needed to
     * unregister it. adapter is null on hardware without Bluetooth.
     */
    public BluetoothConnector(Context context) {
        this.context = context;
        adapter = BluetoothAdapter.getDefaultAdapter();

        if (stateReceiver == null) {
            stateReceiver = new StateReceiver();
        }
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.context.registerReceiver(stateReceiver, filter);
        receiverRegistered = true;
    }

    public boolean running = false;

    /**
     * running must be set before connectNext, which returns at once while it is false. enable()
     * only requests power-on; the later STATE_ON broadcast calls connectNext again.
     */
    public void start() {
        running = true;
        if (adapter != null) {
            if (!adapter.isEnabled()) {
                adapter.enable();
            }
            connectNext();
        } else {
            throw new NullPointerException("device has not bluetooth module!");
        }
    }

    /**
     * Passing false clears running and resets state, except that an open link stays open and
     * CONNECTED until it drops, so no later connect replaces its socket. Queued tasks see running
     * as false at their next check.
     */
    public void setEnabled(boolean isEnabled) {
        this.running = isEnabled;
        if (!isEnabled && state != ConnectState.CONNECTED) {
            state = ConnectState.FREE;
        }
    }

    private class StateReceiver extends BroadcastReceiver {

        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                switch (intent.getAction()) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // A missing extra defaults to 0, which matches no case, so it is ignored.
                        int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                        switch (blueState) {
                            case BluetoothAdapter.STATE_TURNING_ON:
                                break;
                            case BluetoothAdapter.STATE_ON:
                                Log.e(TAG, "onReceive: 蓝牙打开");
                                // Retries once the adapter is on, which covers the case where
                                // start() had to request enabling.
                                connectNext();
                                break;
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                break;
                            case BluetoothAdapter.STATE_OFF:
                                break;
                        }
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void connectNext() {
        if (!running) {
            return;
        }
        if (executor.isShutdown()) {
            executor = Executors.newCachedThreadPool();
        }
        try {
            if (running) {
                if (state == ConnectState.FREE) {
                    // A false result from enable() ends this attempt with state still FREE, so a
                    // later broadcast or call can try again.
                    if (!adapter.enable()) {
                        return;
                    }
                    // Marked before the slow work so later calls return early while this attempt
                    // runs.
                    state = ConnectState.CONNECTING;

                    if (devices.size() == 0) {
                        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
                        for (BluetoothDevice device : pairedDevices) {
                            // allowedDeviceNames is stored as ",A,B,", so wrapping the name in
                            // commas matches whole names only. With "EEG1,EEG2" set, "EEG1"
                            // matches ",EEG1," but "EEG" does not, and an empty list matches
                            // nothing.
                            if (allowedDeviceNames.contains("," + device.getName() + ",")) {
                                BlueConnectDevice connectDevice = new BlueConnectDevice(device, 0, null);
                                devices.add(connectDevice);
                                BtLog.log(TAG, device.getName());
                            }
                        }
                    }
                    if (running) {
                        if (devices.size() > 0) {
                            connect(devices.get(0));
                        } else {
                            // With no allowed bonded device, this waits six seconds, returns to
                            // FREE and scans the bonded set again. It repeats until a match
                            // appears or running is cleared.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    state = ConnectState.FREE;
                                    connectNext();
                                }
                            }, 6000);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        return state == ConnectState.CONNECTED;
    }

    /**
     * Wraps the list in commas and looks for the connected device's name wrapped the same way, so
     * only whole names match. For example, "A,B" becomes ",A,B," and the name "B" matches ",B,".
     * It acts only while CONNECTED.
     */
    public void disconnectByName(String deviceNames) {
        if (TextUtils.isEmpty(deviceNames)) {
            return;
        }
        deviceNames = ",".concat(deviceNames).concat(",");
        if (isConnected()) {
            String connectedDeviceName = socket.getRemoteDevice().getName();
            if (deviceNames.contains("," + connectedDeviceName + ",")) {
                disconnect();
            }
        }
    }

    /**
     * Wraps the list in commas, so "A,B" is stored as ",A,B,", and a null or empty value stores
     * "". The candidate list is rebuilt only once it is empty, so a change affects later scans
     * only.
     */
    public void setDeviceNames(String deviceNames) {
        if (TextUtils.isEmpty(deviceNames)) {
            this.allowedDeviceNames = "";
        } else {
            this.allowedDeviceNames = ",";
            this.allowedDeviceNames = this.allowedDeviceNames.concat(deviceNames).concat(",");
        }
    }

    @Override
    public void disconnectByAddress(String address) {
        if (isConnected()) {
            // Disconnects only when the connected device's address equals the argument exactly; a
            // null argument never matches.
            String connectedDeviceAddress = socket.getRemoteDevice().getAddress();
            if (connectedDeviceAddress.equals(address)) {
                disconnect();
            }
        }
    }

    /**
     * Closes only the socket, and only when state is CONNECTED and the socket reports connected.
     * It drops the ReadTask reference so the next successful connect creates a fresh one.
     */
    @SuppressLint("MissingPermission")
    public void disconnect() {
        try {
            if (state != ConnectState.CONNECTED) {
                BtLog.log("blue", "the bluetooth is not conencted ! please connect devices !");
            } else {
                if (adapter == null || !adapter.isEnabled() || socket == null || !socket.isConnected()) {
                    BtLog.log("blue", "closeDevice faield please check bluetooth is enable and the mSocket is connected !");
                } else {
                    socket.close();
                    socket = null;
                    if (readTask != null) {
                        readTask = null;
                    }
                    state = ConnectState.FREE;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Validates the address before queueing. An empty or malformed address throws
     * IllegalArgumentException, which the catch below takes.
     */
    public void connect(BlueConnectDevice connectDevice) {
        BtLog.log("connectDevice", connectDevice.getName());
        try {
            String address;
            if (state == ConnectState.CONNECTED) {
                BtLog.log("blue", "the blue is connected !");
            } else {
                state = ConnectState.CONNECTING;
                if (adapter.isDiscovering()) {
                    adapter.cancelDiscovery();
                }
                address = connectDevice.getAddress();
                if (TextUtils.isEmpty(address)) {
                    throw new IllegalArgumentException("mac address is null or empty!");
                }
                // checkBluetoothAddress accepts only the upper-case colon-separated six-byte form.
                if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                    throw new IllegalArgumentException("mac address is not correct! make sure it's upper case!");
                }

                // A ConnectTask is queued only when a listener is set.
                if (listener != null) {
                    listener.onConnectStart(connectDevice);
                    ConnectTask task = new ConnectTask(connectDevice);
                    ensureNotNull(executor);
                    executor.submit(task);
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tears everything down and clears the singleton, so a later getInstance with a context builds
     * a new connector and registers a new receiver. Any exception stops the remaining steps and
     * only clears socket.
     */
    public void release() {
        try {
            if (this.receiverRegistered) {
                context.unregisterReceiver(stateReceiver);
                this.stateReceiver = null;
                // Flips the flag to false so a second release does not unregister again.
                this.receiverRegistered = !receiverRegistered;
            }
            if (pendingWrites != null) {
                pendingWrites.clear();
                pendingWrites = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (executor != null) {
                executor.shutdownNow();
                executor = null;
            }
            this.devices.clear();
            this.stateReceiver = null;
            instance = null;
            this.state = ConnectState.FREE;
            this.running = false;
        } catch (Exception e) {
            e.printStackTrace();
            socket = null;
        }
    }

    /**
     * Runs the blocking connect off the caller's thread. Every failure path ends in
     * handleConnectFailed, which schedules the next attempt.
     */
    private class ConnectTask implements Runnable {
        public BlueConnectDevice device;

        public ConnectTask(BlueConnectDevice device) {
            this.device = device;
        }

        public void run() {
            try {
                BluetoothDevice connectedDevice = device.getDevice();
                BtLog.log(TAG, "prepare to connect: " + connectedDevice.getAddress() + " " + connectedDevice.getName());
                if (running) {
                    state = ConnectState.CONNECTING;
                    // Serial Port Profile UUID
                    socket = connectedDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                    if (socket == null) {
                        handleConnectFailed(this.device);
                    } else {
                        if (listener != null) {
                            listener.onConnectting(this.device);
                        }

                        // Blocks until the link is up or throws IOException; on failure control
                        // moves to the catch and the cleanup below.
                        socket.connect();
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();
                        state = ConnectState.CONNECTED;
                        // If setEnabled(false) ran during the blocking connect, the new link is
                        // closed and reported as failed.
                        if (!running) {
                            socket.close();
                            outputStream = null;
                            inputStream = null;
                            handleConnectFailed(this.device);
                            return;
                        }

                        if (listener != null) {
                            listener.onConectSuccess(device);
                            if (dataHandler != null) {
                                ((BrainWavePacketParser) dataHandler).deviceName = device.getAddress();
                            }
                        }
                        // One ReadTask is reused across connections. Its device is refreshed each
                        // time so a loss is reported for the right device.
                        if (readTask == null) {
                            readTask = new ReadTask();
                        }
                        readTask.device = device;
                        executor.submit(readTask);
                    }
                    return;
                }
                // Reached only when running was already false as the task started.
                socket.close();
                handleConnectFailed(this.device);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Cleanup after any exception from the connect path, followed by the failure report.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            handleConnectFailed(this.device);
            return;
        }
    }

    /**
     * Removes the device only when a listener is set; without a listener the same device stays
     * first and is retried at once. With candidates left, the next is tried immediately; with
     * none, connectNext rebuilds the list from bonded devices after six seconds.
     */
    public void handleConnectFailed(BlueConnectDevice device) {
        this.state = ConnectState.FREE;
        if (listener != null) {
            devices.remove(device);
            listener.onConnectFailed(device);
        }
        if (devices.size() == 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectNext();
                }
            }, 6000);
        } else {
            connectNext();
        }
    }

    /**
     * Same retry rules as handleConnectFailed, but reports onConnectionLost; it is called from
     * ReadTask after a read error.
     */
    public void handleConnectionLost(BlueConnectDevice device) {
        this.state = ConnectState.FREE;
        if (listener != null) {
            devices.remove(device);
            listener.onConnectionLost(device);
        }
        if (devices.size() == 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectNext();
                }
            }, 6000);
        } else {
            connectNext();
        }
    }

    /**
     * Unlike disconnect, this also empties the candidate list and shuts the executor down, which
     * interrupts running tasks. running is left unchanged, so a later connectNext creates a new
     * executor and rescans.
     */
    public void closeConnection() {
        BtLog.log(TAG, "closeConnect");
        state = ConnectState.FREE;
        devices.clear();
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        executor.shutdownNow();
    }

    private class ReadTask implements Runnable {
        public BlueConnectDevice device;

        public ReadTask() {
        }

        public void run() {
            // Spins until ConnectTask sets CONNECTED. ReadTask is submitted only after that, so
            // the loop normally exits at once.
            while (state != ConnectState.CONNECTED) {
            }
            try {
                ensureNotNull(inputStream);
                // Reads one byte per call and passes each byte straight to the parser's feed().
                byte[] buffer = new byte[1];
                int nBytes;
                // read returns -1 at end of stream; a zero-byte result is skipped.
                while ((nBytes = inputStream.read(buffer)) != -1) {
                    if (nBytes > 0) {
                        if (dataHandler != null) {
                            ((BrainWavePacketParser) dataHandler).feed(buffer[0]);
                        }
                    }
                }
                // end of stream: the device closed the link, which is reported as lost below
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached after a read error or the end of the stream: closes the streams and socket,
            // then reports the loss so reconnection starts.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            handleConnectionLost(this.device);
        }
    }

    /**
     * writeTask sends this whole array in one write.
     */
    public byte[] buffer;

    /**
     * Created with no Looper argument, so it binds to the constructing thread's looper, and that
     * thread must have one. Delayed retries run there.
     */
    public Handler handler = new Handler();

    /**
     * Returns without writing when no output stream exists. On an IOException it closes the output
     * stream.
     */
    public Runnable writeTask = new Runnable() {
        @Override
        public void run() {
            if (outputStream == null) {
                return;
            }
            try {
                outputStream.write(buffer);
            } catch (IOException e) {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                e.printStackTrace();
            }
        }
    };

    /**
     * Throws a NullPointerException with no message; it is used before submitting tasks and before
     * reading.
     */
    public final void ensureNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Holds ",name1,name2," as stored by setDeviceNames; the empty default lets no bonded device
     * qualify.
     */
    public String allowedDeviceNames = "";

    /**
     * Needed for connecting, because connect queues work only when this is set. The failure and
     * loss handlers remove devices only when it is set.
     */
    public OnConnectListener listener;

    /**
     * Cast to BrainWavePacketParser after connecting and for every received byte, so any value set
     * here must be of that type. While it is null, ReadTask discards incoming bytes.
     */
    public PacketMarker dataHandler;// 数据处理器
}
