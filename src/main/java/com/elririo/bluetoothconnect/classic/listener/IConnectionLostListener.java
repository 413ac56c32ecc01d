/*
 * Single callback reporting which device's Bluetooth link dropped; several other listeners inherit
 * it.
 */
package com.elririo.bluetoothconnect.classic.listener;

import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;

public interface IConnectionLostListener {

    /**
     *  蓝牙连接丢失
     */
    void onConnectionLost(BlueConnectDevice connectDevice);
}
