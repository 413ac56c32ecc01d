/*
 * Send-result callback, plus inherited error and connection-lost events.
 */
package com.elririo.bluetoothconnect.classic.listener;

public interface OnSendMessageListener extends IErrorListener, IConnectionLostListener {
    void onSuccess(int i, String string);
}
