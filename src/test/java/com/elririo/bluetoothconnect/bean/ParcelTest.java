/*
 * Round-trips BrainWave, Gravity and BlueConnectDevice through a Parcel and checks that every
 * field set before writing comes back.
 */
package com.elririo.bluetoothconnect.bean;

import static org.junit.Assert.*;

import android.os.Parcel;
import android.os.Parcelable;

import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    /**
     * Writing leaves the position at the end, so it is reset to 0 before the creator reads.
     */
    static <T> T copy(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void beansComeBackWhole() {
        BrainWave wave = new BrainWave();
        wave.signal = 1; wave.att = 2; wave.med = 3; wave.delta = 4; wave.theta = 5; wave.lowAlpha = 6; wave.highAlpha = 7;
        wave.lowBeta = 8; wave.highBeta = 9; wave.lowGamma = 10; wave.middleGamma = 11; wave.ap = 12; wave.batteryCapacity = 13;
        // Compared by toString, which prints all thirteen fields; each holds a distinct value so a
        // swapped pair would show.
        assertEquals(wave.toString(), copy(wave, BrainWave.CREATOR).toString());

        Gravity gravity = new Gravity();
        // A negative X checks that the sign survives.
        gravity.X = -1; gravity.Y = 2; gravity.Z = 3;
        Gravity g = copy(gravity, Gravity.CREATOR);
        assertArrayEquals(new int[]{-1, 2, 3}, new int[]{g.X, g.Y, g.Z});

        BlueConnectDevice device = new BlueConnectDevice(ShadowBluetoothDevice.newInstance("00:11:22:33:44:01"), -40, new byte[]{1, 2});
        // Set after construction, so the flag itself must be written and read back.
        device.isBleConnect = true;
        BlueConnectDevice d = copy(device, BlueConnectDevice.CREATOR);
        assertEquals("00:11:22:33:44:01", d.getAddress());
        assertEquals(-40, d.getRssi());
        assertArrayEquals(new byte[]{1, 2}, d.getScanRecord());
        assertTrue(d.isBleConnect);
    }
}
