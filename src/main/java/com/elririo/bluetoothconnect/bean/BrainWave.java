/*
 * Holds one reading of EEG-derived values, plus signal quality and battery level, as public ints
 * and lets it pass between Android components as a Parcelable. The Parcel constructor reads the
 * thirteen fields in exactly the order writeToParcel writes them, and CREATOR rebuilds instances
 * through that constructor.
 */
package com.elririo.bluetoothconnect.bean;

import android.os.Parcel;
import android.os.Parcelable;

/*
存放脑电波、专注度、放松度等数据，实现Parcelable接口
*/
public class BrainWave implements Parcelable {
    public int signal; //信号质量
    public int att;    //专注度
    public int med;     //放松度
    public int delta;   //δ波
    public int theta;   //θ波
    public int lowAlpha;  //α低波
    public int highAlpha; //α高波
    public int lowBeta;   //β低波
    public int highBeta;  //β高波
    public int lowGamma;  //γ低波
    public int middleGamma;//γ中波
    public int ap;
    public int batteryCapacity; //电池电量

    public BrainWave() {
    }


    /**
     * Reads must stay in the same order as writeToParcel; adding or moving a field on only one
     * side shifts every later value into the wrong field.
     */
    public BrainWave(Parcel in) {
        signal = in.readInt();
        att = in.readInt();
        med = in.readInt();
        delta = in.readInt();
        theta = in.readInt();
        lowAlpha = in.readInt();
        highAlpha = in.readInt();
        lowBeta = in.readInt();
        highBeta = in.readInt();
        lowGamma = in.readInt();
        middleGamma = in.readInt();
        ap = in.readInt();
        batteryCapacity = in.readInt();
    }


    /**
     * This field order is the parcel layout that the Parcel constructor depends on.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(signal);
        dest.writeInt(att);
        dest.writeInt(med);
        dest.writeInt(delta);
        dest.writeInt(theta);
        dest.writeInt(lowAlpha);
        dest.writeInt(highAlpha);
        dest.writeInt(lowBeta);
        dest.writeInt(highBeta);
        dest.writeInt(lowGamma);
        dest.writeInt(middleGamma);
        dest.writeInt(ap);
        dest.writeInt(batteryCapacity);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild instances; newArray only allocates,
     * leaving every slot null.
     */
    public static final Creator<BrainWave> CREATOR = new Creator<BrainWave>() {
        @Override
        public BrainWave createFromParcel(Parcel in) {
            return new BrainWave(in);
        }

        @Override
        public BrainWave[] newArray(int size) {
            return new BrainWave[size];
        }
    };


    /**
     * Produces a one-line dump of all fields for logging, ending with a single space character.
     */
    @Override
    public String toString() {
        return "BrainWave: " +
                "signal=" + signal +
                ", att=" + att +
                ", med=" + med +
                ", delta=" + delta +
                ", theta=" + theta +
                ", lowAlpha=" + lowAlpha +
                ", highAlpha=" + highAlpha +
                ", lowBeta=" + lowBeta +
                ", highBeta=" + highBeta +
                ", lowGamma=" + lowGamma +
                ", middleGamma=" + middleGamma +
                ", ap=" + ap +
                ", batteryCapacity=" + batteryCapacity +
                ' ';
    }
}
