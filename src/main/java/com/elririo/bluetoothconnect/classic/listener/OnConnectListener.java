/*
 * Connection lifecycle callbacks for one device, covering start, attempt, failure and success,
 * plus inherited error and connection-lost events, so one implementer sees the whole connect
 * sequence.
 */
package com.elririo.bluetoothconnect.classic.listener;

import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;

public interface OnConnectListener extends IErrorListener, IConnectionLostListener {

    /**
     * 连接线程启动
     * @param connectDevice
     */
    void onConnectStart(BlueConnectDevice connectDevice);

    /**
     * 正在与设备测试连接
     * @param connectDevice
     */
    void onConnectting(BlueConnectDevice connectDevice);

    /**
     * 连接失败
     *
     * @param connectDevice
     */
    void onConnectFailed(BlueConnectDevice connectDevice);

    /**
     * 连接成功
     *
     */
    void onConectSuccess(BlueConnectDevice connectDevice);
}
