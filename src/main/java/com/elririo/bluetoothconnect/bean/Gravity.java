/*
 * Carries three integer axis readings as a Parcelable; the Parcel constructor reads X, Y, Z in the
 * same order writeToParcel writes them, and CREATOR rebuilds through that constructor.
 */
package com.elririo.bluetoothconnect.bean;

import android.os.Parcel;
import android.os.Parcelable;

/*
存放重力数据，实现Parcelable接口
*/
public class Gravity implements Parcelable {
    public int X;
    public int Y;
    public int Z;

    public Gravity() {
    }


    /**
     * The order must match writeToParcel, or the axes come back swapped.
     */
    public Gravity(Parcel in) {
        X = in.readInt();
        Y = in.readInt();
        Z = in.readInt();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(X);
        dest.writeInt(Y);
        dest.writeInt(Z);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Gravity> CREATOR = new Creator<Gravity>() {
        @Override
        public Gravity createFromParcel(Parcel in) {
            return new Gravity(in);
        }

        @Override
        public Gravity[] newArray(int size) {
            return new Gravity[size];
        }
    };

}
