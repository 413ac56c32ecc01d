/*
 * Lets code holding only a device address ask for that device's disconnection.
 */
package app.sdk.core.listener;

/**
 * 按地址断开设备，解析器判定假连接时调用
 */
public interface ConnectionListener {
    void disconnectByAddress(String address);
}
