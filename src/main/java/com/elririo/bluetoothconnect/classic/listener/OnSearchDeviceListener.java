/*
 * Discovery callbacks: start, each newly found raw device, a final split into bonded and unbonded
 * wrapped lists, and newly bonded devices, with errors arriving through the inherited onError.
 */
package com.elririo.bluetoothconnect.classic.listener;

import android.bluetooth.BluetoothDevice;

import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;

import java.util.List;

public interface OnSearchDeviceListener extends IErrorListener {

    /**
     *  开启搜索
     */
    void onStartDiscovery();

    /**
     * 搜索到一个新设备设备
     * @param device
     */
    void onNewDeviceFound(BluetoothDevice device);

    /**
     * 搜索完成的回调
     * @param bondList   已绑定的蓝牙设备列表
     * @param newList  未绑定的设备列表
     */
    void onSearchCompleted(List<BlueConnectDevice> bondList, List<BlueConnectDevice> newList);

    /**
     * 绑定了一个新设备
     */

    void onNewBoundNewDevice(BlueConnectDevice dev);
}
