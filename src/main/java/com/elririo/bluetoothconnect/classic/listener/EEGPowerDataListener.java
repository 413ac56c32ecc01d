/*
 * Callback contract for per-device sensor output: processed band values, single raw samples and
 * gravity readings, each tagged with the device address.
 */
package com.elririo.bluetoothconnect.classic.listener;

import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.bean.Gravity;

/**
 * description: 神经数据监听
 */
public  interface EEGPowerDataListener {
    void onBrainWavedata(String address, BrainWave data);
    void onRawData(String address,int rawData);
    void onGravity(String address,Gravity data);
}
