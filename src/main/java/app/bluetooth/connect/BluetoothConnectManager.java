/*
 * Keeps one shared manager that scans for Bluetooth LE devices whose names are in a
 * comma-delimited filter, connects to them up to a connection cap, and turns on notifications for
 * a fixed service characteristic. Each new matching scan result is recorded in discoveredDevices
 * and passed to connectNextDevice, which picks an address not yet in handledDevices, opens a GATT
 * connection and records it in gattMap and connectedDevices. Once the link is up, the GATT
 * callback posts service discovery to a main-looper handler after 500 ms. setNotification then
 * writes the notification descriptor and either connects the next device or stops scanning at the
 * cap. Notification bytes go one at a time to a per-address parser, and an adapter-state receiver
 * restarts a requested scan when Bluetooth comes back on.
 */
package app.bluetooth.connect;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.bluetooth.sdk.core.log.BtLog;
import app.eeg.bluetooth.ble.util.GattUuids;
import eeg.parser.BrainWavePacketParser;
import eeg.parser.PacketMarker;
import app.sdk.core.listener.ConnectionListener;

/**
 * Also serves as the ConnectionListener handed to each parser, so a parser can close a connection
 * by address through disconnectByAddress.
 */
public class BluetoothConnectManager implements ConnectionListener {

    public static final String TAG = "〇O8";
    /**
     * Volatile so the double-checked lock in getInstance never hands out a half-built manager.
     */
    public static volatile BluetoothConnectManager instance;

    public Context context;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Keyed by MAC address; an entry is added as soon as connectGatt returns and removed on
     * disconnect, on failed setup or by closeGatt.
     */
    public Map<String, BluetoothGatt> gattMap = new HashMap<>();
    /**
     * Filled lazily on the first notification from an address, and only while eegDataListener is
     * set.
     */
    public Map<String, PacketMarker> parserMap = new HashMap<>();
    public BluetoothGatt currentGatt;
    public OnConnectListener connectListener;
    /**
     * With the default of 1, the first connection attempt already fills the cap.
     */
    public int maxConnections = 1;
    /**
     * Addresses that passed the name filters during the current scan round.
     */
    public Map<String, BlueConnectDevice> discoveredDevices = new HashMap<>();
    public Map<String, BlueConnectDevice> connectedDevices = new HashMap<>();
    /**
     * Subset of discoveredDevices for which connectNextDevice has already made its choice. When it
     * is as large as discoveredDevices, the round is over.
     */
    public Map<String, BlueConnectDevice> handledDevices = new HashMap<>();

    /**
     * Set only when startLeScan returned true, so it reflects whether a scan is really running.
     */
    public boolean scanning = false;
    /**
     * Records that a scan was asked for, even if startLeScan failed, so StateReceiver can start it
     * again on STATE_ON.
     */
    public boolean scanRequested = false;
    /**
     * 已发现的服务
     */
    public BluetoothGattService gattService;
    public BluetoothGattCharacteristic gattCharacteristic;
    public EEGPowerDataListener eegDataListener;
    /**
     * 排除连接的设备名称
     */
    public String excludedNames;
    /**
     * While this is empty no device matches, because an empty string contains no ",name," entry;
     * setNameFilter must be called before any device is connected.
     */
    public String nameFilter = "";

    public volatile StateReceiver stateReceiver = new StateReceiver();
    /**
     * 是否已注册广播
     */
    public boolean registered;

    /**
     * Refreshed by scan results only when more than 1000 ms have passed since the previous value.
     */
    public long lastScanTime;

    @SuppressLint("WrongConstant")
    public BluetoothConnectManager(Context context) {
        // The receiver is registered once here for adapter on/off changes; registered records
        // that.
        this.context = context;

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (stateReceiver == null) {
            stateReceiver = new StateReceiver();
        }
        IntentFilter ift = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.context.registerReceiver(stateReceiver, ift);
        registered = true;
    }

    /**
     * Context is used only on the first call; a null context before the first instance exists
     * returns null.
     */
    public static BluetoothConnectManager getInstance(Context context) {
        if (instance == null && context != null) {
            synchronized (BluetoothConnectManager.class) {
                if (instance == null) {
                    instance = new BluetoothConnectManager(context);
                }
            }
        }
        return instance;
    }

    public void setNameFilter(String names){
        // Wrapping in commas lets callers test whole names with contains(",name,"); for example
        // "A,B" becomes ",A,B,", which matches "A" but not "AB".
        this.nameFilter = "," + names + ",";
    }

    /**
     * 开启扫描  必须蓝牙状态是打开状态才能进行扫描
     */
    public void startScan() {
        // Calling this while a scan runs does nothing; scanRequested is set even when startLeScan
        // fails.
        if (!scanning) {
            if (bluetoothAdapter.startLeScan(leScanCallback)) {
                scanning = true;
            }
            scanRequested = true;
            BtLog.log(TAG, "开始扫描4.0设备");
        }
    }

    /**
     * 停止扫面并且清楚扫描到的设备集合
     */
    public void stopScan() {
        // Clearing both scan maps makes their sizes equal (0 and 0), so the next connectNextDevice
        // call starts a new round seeded from connectedDevices.
        bluetoothAdapter.stopLeScan(leScanCallback);
        discoveredDevices.clear();
        handledDevices.clear();
        scanning = false;

        BtLog.log(TAG, "停止扫描4.0设备");
        scanRequested = false;
    }

    /**
     * 关闭连接和通道
     *
     * @param address
     */
    public void closeGatt(String address) {

        // Only gattMap is updated here; connectedDevices and the scan maps are left to the caller,
        // as setExcludedNames does below.
        BluetoothGatt gatt = gattMap.get(address);
        gattMap.remove(address);
        if (gatt != null) {
            gatt.close();
        }
    }

    /**
     * 设置不进行连接的设备名称，已连接的同名设备会被断开
     *
     * @param names
     */
    public void setExcludedNames(String names) {
        // A null or empty string turns exclusion off without touching connected devices.
        if (TextUtils.isEmpty(names)) {
            this.excludedNames = null;
            return;
        }
        // Leading and trailing commas, as in setNameFilter, so only whole names match.
        this.excludedNames = "," + names + ",";

        if (connectedDevices.size() > 0) {
            // Iterates over a copy of the keys because the loop body removes entries from
            // connectedDevices.
            for (String address : new ArrayList<>(connectedDevices.keySet())) {
                BlueConnectDevice device = connectedDevices.get(address);
                String name = device.getName();
                // Example: names "X,Y" gives ",X,Y,", so a connected device named "Y" is closed
                // and forgotten, while one named "XY" stays.
                if (excludedNames.contains("," + name + ",")){
                    closeGatt(address);
                    discoveredDevices.remove(address);
                    connectedDevices.remove(address);
                    handledDevices.remove(address);
                }
            }
        }
    }

    public int getConnectedCount(){
        return connectedDevices.size();
    }

    /**
     * 设置连接最大个数
     *
     * @param max
     */
    public void setMaxConnections(int max) {
        // Lowering the cap does not close existing connections; it only stops new ones and makes
        // setNotification drop extra connections.
        BtLog.log("最大连接数量", max + "");
        this.maxConnections = max;
    }

    @Override
    public void disconnectByAddress(String address) {
        // Closes the GATT link only; the bookkeeping maps keep their entries for this address.
        closeGatt(address);
    }

    /**
     * 发现设备的回调
     */
    public BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] bytes) {
            // Results already recorded in discoveredDevices are ignored, which includes connected
            // addresses once a round has been reseeded.
            String address = device.getAddress();
            if (System.currentTimeMillis() - lastScanTime > 1000){
                lastScanTime = System.currentTimeMillis();
            }
            //如果已经发现过这个mac地址了就不做处理
            if (discoveredDevices.containsKey(address)){//扫描到了设备
                return;
            }
            if (!TextUtils.isEmpty(device.getName())) {
                // Both the filter and the exclusion test compare the whole name between commas.
                if (null != device.getName() && nameFilter.contains("," + device.getName() + ",")) {//过滤脏乱差蓝牙设备
                    BtLog.log("发现蓝牙设备", device.getName() + " mac: " + address);
                    BlueConnectDevice dev = new BlueConnectDevice(device, rssi, bytes);

                    // Once the cap is reached, any further matching result stops the scan, which
                    // also clears the scan maps.
                    if (connectedDevices.size() >= maxConnections) {
                        stopScan();
                        return;
                    }

                    if (!TextUtils.isEmpty(excludedNames)) {
                        //名称在排除列表中的设备不做连接
                        if (excludedNames.contains("," + device.getName() + ",")) {
                            return;
                        }
                    }
                    // Recorded before connectNextDevice so the new address is one of the
                    // candidates it can pick.
                    discoveredDevices.put(address, dev);

                    connectNextDevice();
                }
            }
        }
    };

    /**
     * 为上方发现回调做一部分处理  发现设备连接成功后再去连接下一台设备
     */
    public final void connectNextDevice() {
        //判断是否所有 发现的设备 是否都被连接成功 或者连接失败 如果都完成了就清空map 从新的开始
        // 当连接成功时 onServicesDiscovered-》setNotification连接成功才进行下一个设备的连接
        if (handledDevices.size() == discoveredDevices.size()) {
            // Every discovered address has been handled, so both maps are rebuilt from
            // connectedDevices. For example, with A connected and B failed, both maps become {A};
            // the scan then skips A but can find B again.
            handledDevices.clear();
            discoveredDevices.clear();
            //不清除已经连接设备的数据
            handledDevices.putAll(connectedDevices);
            discoveredDevices.putAll(connectedDevices);

            if (!scanning) {//已经连接完成 且没有进行蓝牙扫描 开启蓝牙扫描
                startScan();
            }
            return;
        }
        BlueConnectDevice device = null;
        // HashMap order is unspecified, so the unhandled address picked first need not be the
        // earliest one found.
        for (String address : discoveredDevices.keySet()) {
            if (!handledDevices.containsKey(address)) {//没有被处理过
                device = discoveredDevices.get(address);
                break;
            }
        }
        // When the cap is reached or the address is already connected, nothing is marked handled
        // and nothing connects, so the address stays pending for a later call.
        if (device != null && connectedDevices.size() < maxConnections && !connectedDevices.containsKey(device.getAddress())) {
            //添加处理过的设备缓存
            handledDevices.put(device.getAddress(), device);
            BluetoothDevice dev = device.getDevice();
            int rssi = device.getRssi();
            byte[] bytes = device.getScanRecord();
            // Without a listener no connection is attempted, yet the address is already marked
            // handled for this round.
            if (connectListener != null) {
                BlueConnectDevice connectDevice = new BlueConnectDevice(dev, rssi, bytes);

                connectListener.onConnectStart(connectDevice);

                BluetoothGatt gatt;
                // On API 23 and later the LE transport is requested explicitly, since dual-mode
                // devices could otherwise be reached over classic Bluetooth.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    gatt = dev.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    gatt = dev.connectGatt(context, false, gattCallback);
                }

                gattMap.put(dev.getAddress(), gatt);
                // Added before the link is up, so the cap and getConnectedCount include attempts
                // still in progress.
                connectedDevices.put(dev.getAddress(), new BlueConnectDevice(dev, rssi, bytes));
            }
        }
    }

    public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            String address = gatt.getDevice().getAddress();
            // currentGatt holds whichever device reported last. The delayed discovery below takes
            // its gatt from the message, so each connection runs discovery on its own gatt, and a
            // link that drops first removes its pending discovery.
            currentGatt = gatt;
            switch (newState) {
                case BluetoothGatt.STATE_DISCONNECTED://未连接
                    // Read before removal so the listener gets the device that dropped; it is null
                    // if the entry was already removed, for example by setExcludedNames.
                    BlueConnectDevice dev = connectedDevices.get(address);
                    connectedDevices.remove(address);
                    gattMap.remove(address);
                    gatt.disconnect();
                    gatt.close();
                    connectHandler.removeMessages(2, gatt);
                    // Below the cap, scanning resumes, or if a scan is still running the next
                    // pending discovered device is tried.
                    if (connectedDevices.size() < maxConnections) {
                        //连接的设备断开 减一台设备就恢复扫描 不然可能断开一台已连接的设备还是没法扫描到其他设备
                        if (!scanning) {
                            startScan();
                        } else {
                            connectNextDevice();
                        }
                    }

                    if (connectListener != null) {
                        connectListener.onConnectionLost(dev);
                    }
                    break;
                case BluetoothGatt.STATE_CONNECTED://已连接
                    //延迟500ms后由connectHandler发现服务
                    connectHandler.sendMessageDelayed(connectHandler.obtainMessage(2, gatt), 500);
                    break;
                case BluetoothGatt.STATE_CONNECTING://正在连接
                    // Reports the device recorded when connectGatt was called for this address.
                    connectListener.onConnectting(connectedDevices.get(address));
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // gattService and gattCharacteristic are shared fields, so they hold whatever the most
            // recent device reported.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                gattService = gatt.getService(GattUuids.SERVICE_UUID);
                if (gattService != null) {

                    gattCharacteristic = gattService.getCharacteristic(GattUuids.NOTIFY_UUID);
                    setNotification(true, gatt, gattCharacteristic);

                    return;
                }
            }
            // Failed discovery or a missing service closes the link and reports the removed device
            // as failed. The address stays in handledDevices, so it is not retried until the round
            // is reset.
            BtLog.log("onServicesDiscovered", "获取服务失败");
            gatt.disconnect();
            gatt.close();
            gattMap.remove(gatt.getDevice().getAddress());
            connectListener.onConnectFailed(connectedDevices.remove(gatt.getDevice().getAddress()));
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.e(TAG, "onCharacteristicRead: ");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // A parser is created only while eegDataListener is set; until then notification data
            // from this address is dropped.
            String address = gatt.getDevice().getAddress();
            if (!parserMap.containsKey(address)){
                if (eegDataListener != null){
                    BtLog.log("添加解释器",address);
                    BrainWavePacketParser parser = new BrainWavePacketParser(eegDataListener,BluetoothConnectManager.this,address);
                    parserMap.put(address,parser);
                }
            }
            // The map stores PacketMarker, but only BrainWavePacketParser instances are put in it
            // above, so the cast holds for entries made here.
            BrainWavePacketParser parser = (BrainWavePacketParser) parserMap.get(address);
            if (parser != null){
                byte[] bytes = characteristic.getValue();
                //逐个字节交给解释器
                for (int i = 0; i < bytes.length; i++) {
                    parser.feed(bytes[i]);
                }
            }
        }
    };
    /**
     * Bound to the main looper, so service discovery always starts on the main thread, whatever
     * thread reports the connection.
     */
    public ConnectHandler connectHandler = new ConnectHandler(Looper.getMainLooper());
    private final class ConnectHandler extends Handler {
        public ConnectHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 2 carries the BluetoothGatt as obj, which lets removeMessages(2, gatt)
                // cancel just that connection's pending discovery.
                case 2:
                    BluetoothGatt gatt = (BluetoothGatt) msg.obj;
                    // false means the discovery request could not be started, so the link is torn
                    // down the same way as a failed discovery.
                    if (!gatt.discoverServices()){
                        gatt.disconnect();
                        gatt.close();
                        gattMap.remove(gatt.getDevice().getAddress());
                        connectListener.onConnectFailed(connectedDevices.remove(gatt.getDevice().getAddress()));
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
    /**
     * 设置通知
     *
     * @param enable
     * @param gatt
     * @param gattCharacteristic
     */
    public final void setNotification(boolean enable, BluetoothGatt gatt, BluetoothGattCharacteristic gattCharacteristic) {
        if (gatt==null ||gattCharacteristic == null) {
            return;
        }
        // Enabling locally only routes notifications to this app; the descriptor write below asks
        // the peripheral to send them.
        gatt.setCharacteristicNotification(gattCharacteristic, enable);
        BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(GattUuids.DESCRIPTOR_UUID);
        if (enable) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        // A true result means the write was started, not that the peripheral accepted it; success
        // is reported right away, since no descriptor-write callback is handled.
        if (gatt.writeDescriptor(descriptor)) {
            BtLog.log("4.0", " 打开通知监听");
            // Example: with a cap of 2 and two devices set up, scanning stops and the scan maps
            // are cleared, so no third device is tried.
            if (connectedDevices.size() >= maxConnections) {//不再进行扫描操作 把发现的设备清除
                if (scanning) {
                    stopScan();
                }
                // More connections than the cap can happen when attempts overlap. The newest
                // connection to finish setup is the one dropped, and its entry is removed here,
                // since close() leaves no disconnect callback to remove it.
                if (connectedDevices.size() > maxConnections) {
                    gatt.disconnect();
                    gatt.close();
                    gattMap.remove(gatt.getDevice().getAddress());
                    connectListener.onConnectFailed(connectedDevices.remove(gatt.getDevice().getAddress()));
                    return;
                }
            } else {
                // Below the cap, the next pending discovered device is tried once this one is
                // fully set up.
                connectNextDevice();
            }

            if (connectListener != null) {
                String address = gatt.getDevice().getAddress();
                connectListener.onConectSuccess(connectedDevices.get(address));
            }
        } else {
            // When the descriptor write cannot be started, the connection is treated as failed and
            // removed from gattMap and connectedDevices.
            gatt.disconnect();
            gatt.close();
            gattMap.remove(gatt.getDevice().getAddress());
            connectListener.onConnectFailed(connectedDevices.remove(gatt.getDevice().getAddress()));
        }
    }

    /**
     * Registered in the constructor for adapter state changes only; it updates scanning and may
     * restart the scan.
     */
    private class StateReceiver extends BroadcastReceiver {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Exceptions thrown here, including from startScan, are printed and swallowed so the
            // broadcast does not crash the app.
            try {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            break;
                        case BluetoothAdapter.STATE_ON:
                            // Restarts only a scan that was asked for and not since stopped by
                            // stopScan.
                            if (scanRequested) {
                                startScan();
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            // Turning the adapter off ends the scan, so STATE_ON may start it again.
                            scanning = false;
                            break;
                        case BluetoothAdapter.STATE_DISCONNECTED:
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
