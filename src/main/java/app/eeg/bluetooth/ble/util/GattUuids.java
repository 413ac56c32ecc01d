/*
 * Fixed UUIDs for the headset's GATT service, its notifying characteristic, and the descriptor on
 * that characteristic.
 */
package app.eeg.bluetooth.ble.util;

import java.util.UUID;

/**
 * 头戴设备的服务、通知特征和通知描述符
 */
public class GattUuids {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
