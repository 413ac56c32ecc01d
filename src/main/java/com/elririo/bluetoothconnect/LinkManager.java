/*
 * Puts a classic Bluetooth connector and a BLE connection manager behind one process-wide object,
 * and splits a single device budget between the two. init builds the object once and installs a
 * listener on each manager. Each listener passes events on to the caller's listener and then
 * rebalances the two sides. A classic connection takes one slot of maxConnectSize, so BLE gets one
 * fewer. BLE events start or shut down the classic side depending on whether BLE still has room.
 * startScan launches the transports that mConnectType selects, and close tears both down and
 * clears the singleton, so getInstance returns null until init runs again.
 */
package com.elririo.bluetoothconnect;

import static app.bluetooth.sdk.core.log.BtLog.log;

import app.bluetooth.connect.BluetoothConnectManager;
import app.bluetooth.sdk.core.log.BtLog;
import app.bluetooth.classic.BluetoothConnector;
import eeg.parser.BrainWavePacketParser;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.util.Log;

import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;

/**
 * 支持同时使用经典蓝牙 和 低功耗蓝牙
 */
public class LinkManager  {
    public static final String TAG = "LinkManager";
    /**
     * Set only by init and cleared by close, so getInstance returns null before init and after
     * close.
     */
    public static LinkManager mLinkMannager;
    /**
     * Every forwarding site checks this for null first, so events are dropped while no listener is
     * set.
     */
    public OnConnectListener mOnConnectListener;
    /**
     * The listeners read this on each callback, so a change takes effect from the next connection
     * event.
     */
    public ConnectType mConnectType = ConnectType.ALLDEVICE;
    /**
     * Total budget across both transports, where classic counts as at most one device. For
     * example, with 3 and a classic link up, BLE is limited to 2.
     */
    public int maxConnectSize = 1;
    public String filter ;
    /**
     * Starts as an empty string, while filter starts as null, so getFilter can return null before
     * setFilter is called.
     */
    public String whiteList  = "";

    /**
     * Decides what startScan launches and which side the listeners restart after events. ALLDEVICE
     * passes both checks.
     */
    public enum ConnectType{
        ONLYCLASSBLUE ,
        ONLYBLEBLUE,
        ALLDEVICE
    }


    public BluetoothConnector mBlueManager;
    public BluetoothConnectManager mBleManager;

    /**
     * Both managers come from getInstance, and initListener overwrites their listener fields, so
     * any listener set on them earlier is replaced.
     */
    public LinkManager(Context context) {
        mBlueManager = BluetoothConnector.getInstance(context);
        mBleManager = BluetoothConnectManager.getInstance(context);
        initListener() ;
    }

    public static LinkManager getInstance() {
        return mLinkMannager;
    }

    /**
     * Only the first call with a non-null context creates the instance. Later calls ignore the
     * context, and a null context before any instance exists returns null.
     */
    public static LinkManager init(Context context) {
        if (mLinkMannager == null && context != null) {
            mLinkMannager = new LinkManager(context);
        }
        return mLinkMannager;
    }


    private void initListener(){
        //重写3.0连接监听
        mBlueManager.listener = new OnConnectListener() {
            @Override
            public void onConnectStart(BlueConnectDevice blueConnectDevice) {
                log(TAG, "开始3.0连接 name:" + blueConnectDevice.getName() + " mac: " + blueConnectDevice.getAddress());
                if (mOnConnectListener != null) {
                    mOnConnectListener.onConnectStart(blueConnectDevice);
                }
            }

            @Override
            public void onConnectting(BlueConnectDevice blueConnectDevice) {
                log(TAG, "3.0连接中 name:" + blueConnectDevice.getName() + " mac: " + blueConnectDevice.getAddress());
                if (mOnConnectListener != null) {
                    mOnConnectListener.onConnectting(blueConnectDevice);
                }
            }

            @Override
            public void onConnectFailed(BlueConnectDevice blueConnectDevice) {
                log(TAG, "3.0连接失败 name:" + blueConnectDevice.getName() + " mac: " + blueConnectDevice.getAddress());
                // A failed classic attempt holds no slot, so BLE gets the whole budget back.
                mBleManager.setMaxConnections(maxConnectSize);
                if (mOnConnectListener != null) {
                    mOnConnectListener.onConnectFailed(blueConnectDevice);
                }
            }

            @Override
            public void onConectSuccess(BlueConnectDevice blueConnectDevice) {
                log(TAG, "3.0连接成功 name:" + blueConnectDevice.getName() + " mac: " + blueConnectDevice.getAddress());
                if (mOnConnectListener != null) {
                    // The flag is set only inside the null check, so with no caller listener the
                    // device keeps whatever value it had.
                    blueConnectDevice.isBleConnect = false ;
                    mOnConnectListener.onConectSuccess(blueConnectDevice);
                }

                // Classic now holds one slot. With a budget of 2, BLE max becomes 1, and if one
                // BLE device is already up the check below stops scanning.
                mBleManager.setMaxConnections(maxConnectSize -1);
                if (mBleManager.getConnectedCount() >= mBleManager.maxConnections) {
                    mBleManager.stopScan();
                }
            }

            @Override
            public void onConnectionLost(BlueConnectDevice blueConnectDevice) {
                log(TAG, "3.0连接丢失 namne:" + blueConnectDevice.getName() + " mac: " + blueConnectDevice.getAddress());
                if (mOnConnectListener != null) {
                    mOnConnectListener.onConnectionLost(blueConnectDevice);
                }

                //断开3.0连接之后 ，恢复4.0连接数量
                mBleManager.setMaxConnections(maxConnectSize);
                // BLE scanning resumes only in modes that include BLE, and only while the BLE
                // count is below the full budget.
                if (mConnectType == ConnectType.ALLDEVICE || mConnectType == ConnectType.ONLYBLEBLUE) {
                    if (mBleManager.getConnectedCount() < maxConnectSize) {
                        log(TAG, "启动4.0连接");
                        mBleManager.startScan();
                    }
                }

            }

            @Override
            public void onError(Exception e) {
                // An error restores the full BLE budget in the same way as a failure.
                e.printStackTrace();
                mBleManager.setMaxConnections(maxConnectSize);
                if (mOnConnectListener != null) {
                    mOnConnectListener.onError(e);
                }
            }
        };

        //重写4.0连接监听
        mBleManager.connectListener = new OnConnectListener() {
            @Override
            public void onConnectStart(BlueConnectDevice blueConnectDevice) {
                log(TAG, "开始4.0连接 name:" + blueConnectDevice.getName() + " mac: " + blueConnectDevice.getAddress());
                if (mOnConnectListener != null) {
                    mOnConnectListener.onConnectStart(blueConnectDevice);
                }
                // While BLE is starting, a classic connector that is not connected is disabled and
                // closed. A classic link that is already up is left alone.
                if (mConnectType == ConnectType.ALLDEVICE || mConnectType == ConnectType.ONLYCLASSBLUE) {
                    if (!mBlueManager.isConnected()) {
                        mBlueManager.setEnabled(false);
                        mBlueManager.closeConnection();
                    }
                }
            }

            @Override
            public void onConnectting(BlueConnectDevice blueConnectDevice) {
                log(TAG, "4.0连接中 name:" + blueConnectDevice.getName() + " mac: " + blueConnectDevice.getAddress());
                if (mOnConnectListener != null) {
                    mOnConnectListener.onConnectting(blueConnectDevice);
                }
                // Same guard as in onConnectStart, repeated for the connecting phase.
                if (mConnectType == ConnectType.ALLDEVICE || mConnectType == ConnectType.ONLYCLASSBLUE) {
                    if (!mBlueManager.isConnected()) {
                        mBlueManager.setEnabled(false);
                        mBlueManager.closeConnection();
                    }
                }
            }

            @Override
            public void onConnectFailed(BlueConnectDevice blueConnectDevice) {
                // A null device is neither logged, forwarded nor rebalanced.
                if(blueConnectDevice == null) return ;
                log(TAG, "4.0连接失败 name:" + blueConnectDevice.getName() + " mac: " + blueConnectDevice.getAddress());
                if (mOnConnectListener != null) {
                    mOnConnectListener.onConnectFailed(blueConnectDevice);
                }
                // Classic restarts only if it is not connected and BLE is below the budget, and
                // otherwise it is disabled. For example, with a budget of 1 and no BLE device, 0 <
                // 1, so classic starts.
                if (mConnectType == ConnectType.ALLDEVICE || mConnectType == ConnectType.ONLYCLASSBLUE)
                    if (!mBlueManager.isConnected()) {
                        if (mBleManager.getConnectedCount() < maxConnectSize) {
                            log(TAG, "启动3.0连接");
                            mBlueManager.setEnabled(true);
                            mBlueManager.start();
                        } else {
                            mBlueManager.setEnabled(false);
                            mBlueManager.closeConnection();
                        }
                    }


            }

            @Override
            public void onConectSuccess(BlueConnectDevice blueConnectDevice) {
                log(TAG, "4.0连接成功 name:" + blueConnectDevice.getName() + " mac: " + blueConnectDevice.getAddress());
                if (mOnConnectListener != null) {
                    // As on the classic side, the flag is only set when a caller listener exists.
                    blueConnectDevice.isBleConnect = true ;
                    mOnConnectListener.onConectSuccess(blueConnectDevice);
                }

                // With a budget of 2 and this one BLE device, 1 < 2, so classic is started for the
                // remaining slot. With a budget of 1, 1 is not below 1, so classic is disabled and
                // closed.
                if (mConnectType == ConnectType.ALLDEVICE || mConnectType == ConnectType.ONLYCLASSBLUE)
                    if (!mBlueManager.isConnected()) {
                        if (mBleManager.getConnectedCount() < maxConnectSize) {
                            Log.e(TAG, "onConectSuccess: "+ mBleManager.getConnectedCount() + "  "+maxConnectSize );
                            log(TAG, "启动3.0连接");
                            mBlueManager.setEnabled(true);
                            mBlueManager.start();
                        } else {
                            mBlueManager.setEnabled(false);
                            mBlueManager.closeConnection();
                        }
                    }


            }

            @Override
            public void onConnectionLost(BlueConnectDevice blueConnectDevice) {
                log(TAG, "4.0连接丢失 namne:" + blueConnectDevice.getName() + " mac: " + blueConnectDevice.getAddress());
                if (mOnConnectListener != null) {
                    mOnConnectListener.onConnectionLost(blueConnectDevice);
                }

                // Losing a BLE device lowers the count, so the same check can now re-enable
                // classic.
                if (mConnectType == ConnectType.ALLDEVICE || mConnectType == ConnectType.ONLYCLASSBLUE)
                    if (!mBlueManager.isConnected()) {
                        if (mBleManager.getConnectedCount() < maxConnectSize) {
                            log(TAG, "启动3.0连接");
                            mBlueManager.setEnabled(true);
                            mBlueManager.start();
                        } else {
                            mBlueManager.setEnabled(false);
                            mBlueManager.closeConnection();
                        }
                    }
            }

            @Override
            public void onError(Exception e) {
                // BLE errors are forwarded without changing any connection limit, unlike the
                // classic onError.
                if (mOnConnectListener != null) {
                    mOnConnectListener.onError(e);
                }
            }
        };
    }


    /**
     * Writes only through the classic connector, and BLE devices get nothing from here.
     */
    private void write(byte[] data) {
        if (mBlueManager != null) {
            // The payload goes through a shared field that writeTask reads. It must be set
            // before the runnable is submitted.
            mBlueManager.buffer = data;
            // submit returns at once, so the write finishes later on the executor's thread.
            mBlueManager.executor.submit(mBlueManager.writeTask);
        }
    }


    /**
     * 最高可连接设备数量
     */
    public void setMaxConnectSize(int maxConnectSize) {
        // Stores the total, then gives BLE the budget minus one slot if classic is connected. For
        // example, 3 with classic up gives BLE 2.
        this.maxConnectSize = maxConnectSize;

        if(mBlueManager.isConnected() ){
                mBleManager.setMaxConnections(maxConnectSize - 1);
        }else{
                mBleManager.setMaxConnections(maxConnectSize);
        }


        // If BLE alone already fills the new limit, or passes it, classic connecting is disabled.
        if (mBleManager.getConnectedCount() >= maxConnectSize) {
            // Only disables classic. Nothing here closes an existing classic link or re-enables
            // classic when the limit grows.
            mBlueManager.setEnabled(false);
        }
    }

    /**
     * Classic adds 1 or 0 and BLE adds its connected count. A manager that close has nulled adds
     * nothing.
     */
    public int getConnectSize() {
        int count = 0;
        if (mBlueManager != null) {
            count = mBlueManager.isConnected() ? 1 : 0 ;
        }
        if (mBleManager != null) {
            count += mBleManager.getConnectedCount();
        }
        return count;
    }

    public int getMaxConnectSize() {
        return maxConnectSize;
    }


    /**
     * 开启日志输出
     */
    public void setDebug(boolean isDebug) {
        // Static, so it switches logging for every BtLog user, including the debug output in
        // close.
        BtLog.debug = isDebug;
    }


    public void setOnConnectListener(OnConnectListener mOnConnectListener) {
        this.mOnConnectListener = mOnConnectListener;
    }




    /**
     * 统一数据回调
     */
    public void setEegPowerDataListener(EEGPowerDataListener eegDataListener) {
        // Both transports deliver data to the same listener. Each call builds a new parser for the
        // classic side, tied to the connector.
        mBleManager.eegDataListener = eegDataListener;
        mBlueManager.dataHandler = new BrainWavePacketParser(eegDataListener,mBlueManager,null);
    }

    /**
     * 连接设备的类型
     */
    public void setConnectType(ConnectType connectType) {
        this.mConnectType = connectType;
    }

    public void startScan(){
        // ONLYCLASSBLUE also resets the BLE limit to the full budget without scanning. ALLDEVICE
        // starts both sides and leaves the limits as they are.
        switch (mConnectType){
            case ONLYCLASSBLUE:
                mBlueManager.start();
                mBleManager.setMaxConnections(maxConnectSize);
                break;
            case ONLYBLEBLUE:
                mBleManager.startScan();
                break;
            case ALLDEVICE:
                mBlueManager.start();
                mBleManager.startScan();
                break;
        }
    }

    /**
     * 设置设备名称过滤
     */
    public void setFilter(String filter) {
        this.filter = filter;
        // The same filter string goes to both managers: to BLE as excluded names, and to classic as
        // a name filter.
        mBleManager.setExcludedNames(filter);
        // The filter is applied at once, so a later setFilter call affects devices that are
        // already known.
        mBlueManager.disconnectByName(filter);
    }

    /**
     * 设置白名单
     */
    public void setWhiteList(String whiteList) {
        this.whiteList = whiteList;
        // The white-list string goes to BLE setNameFilter and to classic setDeviceNames.
        mBleManager.setNameFilter(whiteList);
        // Only stored and passed on. No connection or scan is restarted here.
        mBlueManager.setDeviceNames(whiteList);
    }

    public ConnectType getConnectType() {
        return mConnectType;
    }

    public String getFilter() {
        return filter;
    }

    public String getWhiteList() {
        return whiteList;
    }


    public void disconnectDevice( String address){
        // Each manager is null-checked, so after close this call does nothing.
        if (mBleManager != null) {
            // The address is passed to BLE closeGatt. The classic link is disconnected only when
            // its connected device has that same address.
            mBleManager.closeGatt(address);
        }
        if (mBlueManager != null) {
            mBlueManager.disconnectByAddress(address);
        }
    }

    /**
     * 全部断开
     */
    public void close() {
        // Throws NullPointerException if close already ran, because mBleManager is then null.
        BluetoothConnectManager bleManager = mBleManager;
        // Scanning stops before the GATTs are closed.
        bleManager.stopScan();
        // Every GATT in the map is closed, and then the map is emptied.
        if (bleManager.gattMap != null) {
            if (BtLog.debug) {
                Log.i("####", "=======断开蓝牙连接======");
            }
            for (String address : bleManager.gattMap.keySet()) {
                BluetoothGatt gatt = bleManager.gattMap.get(address);
                if (gatt != null) {
                    gatt.close();
                }
            }
            bleManager.gattMap.clear();
        }
        // The receiver is unregistered only while the flag is set, and flipping the flag
        // afterwards keeps a repeat from unregistering it twice.
        if (bleManager.registered) {
            bleManager.context.unregisterReceiver(bleManager.stateReceiver);
            bleManager.stateReceiver = null;
            bleManager.registered = !bleManager.registered;
        }
        bleManager.leScanCallback = null;
        // The BLE side is torn down field by field, including its static instance, while the
        // classic side is cleaned up through its own release call.
        BluetoothConnectManager.instance = null;
        bleManager.scanning = false;
        mBlueManager.release();
        // After this, most methods here dereference the managers without a null check, so call
        // init again to get a working instance.
        mBleManager = null ;
        mBlueManager = null;
        mLinkMannager = null ;

    }

}
