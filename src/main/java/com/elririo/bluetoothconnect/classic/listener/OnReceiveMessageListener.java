/*
 * Combines line-by-line incoming data with detection progress, error and connection-lost
 * callbacks.
 */
package com.elririo.bluetoothconnect.classic.listener;

public interface OnReceiveMessageListener extends OnDetectResponseListener, IErrorListener, IConnectionLostListener {

    /**
     * 收到一行新数据
     */
    void onNewLine(String msg);


}
