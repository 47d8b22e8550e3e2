package com.ixrinia.base.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/** A map of settings that travels in an Intent (values: strings, numbers, booleans, maps, lists). */
public class ParcelableMap implements Parcelable {
    private final Map<String, Object> map;

    public ParcelableMap(Map<String, Object> map) {
        this.map = new HashMap<>(map);
    }

    public Map<String, Object> getMap() {
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(map);
    }

    public static final Creator<ParcelableMap> CREATOR = new Creator<ParcelableMap>() {
        @Override
        public ParcelableMap createFromParcel(Parcel in) {
            Map<String, Object> map = new HashMap<>();
            in.readMap(map, ParcelableMap.class.getClassLoader());
            return new ParcelableMap(map);
        }

        @Override
        public ParcelableMap[] newArray(int size) {
            return new ParcelableMap[size];
        }
    };
}
