/*
 * Wraps a Bluetooth device with the signal strength and raw scan record seen when it was found,
 * plus a BLE-connection flag, so it can be passed between components as a Parcelable. The Parcel
 * constructor and writeToParcel share one field order: device, rssi, scan record, flag. The
 * accessors give display-ready name and address values.
 */
package com.elririo.bluetoothconnect.classic.bean;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Blue 设备参数描述的类（序列化）
 */
public class BlueConnectDevice implements Parcelable {
    public byte[] scanRecord;
    public int rssi;
    public BluetoothDevice device;
    public boolean isBleConnect;

    /**
     * For a device known without a scan, rssi becomes 0 and scanRecord null; isBleConnect stays
     * false in both non-parcel constructors.
     */
    public BlueConnectDevice(BluetoothDevice device) {
        this(device, 0, null);
    }

    public BlueConnectDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public BlueConnectDevice(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        rssi = in.readInt();
        // A null scanRecord is written with length -1 and read back as null, so null survives the
        // round trip.
        scanRecord = in.createByteArray();
        // The boolean travels as one byte, 1 or 0, matching writeToParcel.
        isBleConnect = (in.readByte() != 0);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeInt(rssi);
        dest.writeByteArray(scanRecord);
        dest.writeByte((byte) (isBleConnect ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BlueConnectDevice> CREATOR = new Creator<BlueConnectDevice>() {
        @Override
        public BlueConnectDevice createFromParcel(Parcel in) {
            return new BlueConnectDevice(in);
        }

        @Override
        public BlueConnectDevice[] newArray(int size) {
            return new BlueConnectDevice[size];
        }
    };

    /**
     * Returns the literal text NULL when the device reports a null or empty name, so callers get a
     * displayable string.
     */
    public String getName() {
        String name = device.getName();
        if (TextUtils.isEmpty(name)) {
            return "NULL";
        }
        return name;
    }

    /**
     * Returns an empty string instead of dereferencing when no device is set.
     */
    public String getAddress() {
        return device != null ? device.getAddress() : "";
    }

    public int getRssi() {
        return rssi;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(", mac = " + device.getAddress());
        return builder.toString();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }


    public byte[] getScanRecord() {
        return scanRecord;
    }

}
