package com.elririo.bluetoothconnect.classic.listener;

public interface IErrorListener {

    /**
     * 蓝牙错误信息
     * @param e 抛出的异常
     */
    void onError(Exception e);

}
