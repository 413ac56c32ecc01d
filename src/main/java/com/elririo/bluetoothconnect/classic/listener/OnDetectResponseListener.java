package com.elririo.bluetoothconnect.classic.listener;

public interface OnDetectResponseListener {

    /**
     * 神经脑电波数据
     */
    void onDetectDataUpdate(String msg);

    /**
     *  神经脑电波数据检测完成
     */
    void onDetectDataFinish();

    /**
     * 进度更新
     *
     * @param address   设备地址
     * @param progress  当前进度
     */
    void onProgressUpdate(String address, int progress);

}
