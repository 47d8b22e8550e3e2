/*
 * Holds one track point whose fields are set only by the constructor, and carries it between
 * components as a Parcelable.
 */
package com.ixrinia.student.run.app.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One point of a run's track: where, the speed there (m/s), and whether the run was paused
 * ("puase", the name the track JSON uses).
 */
public class LatLngTimeSpeed implements Parcelable {
    public static final Creator<LatLngTimeSpeed> CREATOR = new Creator<LatLngTimeSpeed>() {
        @Override
        public LatLngTimeSpeed createFromParcel(Parcel in) {
            // Reads the fields in the order writeToParcel writes them: latitude, longitude, speed,
            // then the pause byte. Reordering either side would swap the coordinates or misread
            // the flag without any error.
            return new LatLngTimeSpeed(in.readDouble(), in.readDouble(), in.readFloat(), in.readByte() != 0);
        }

        @Override
        public LatLngTimeSpeed[] newArray(int size) {
            return new LatLngTimeSpeed[size];
        }
    };

    private double latitude;
    private double longitude;
    private float speed;
    private boolean puase;

    public LatLngTimeSpeed(double latitude, double longitude, float speed, boolean puase) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.puase = puase;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getSpeed() {
        return speed;
    }

    public boolean isPuase() {
        return puase;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeFloat(speed);
        // The flag is stored as a byte, 1 when paused and 0 otherwise. createFromParcel treats any
        // non-zero byte as paused.
        dest.writeByte((byte) (puase ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
