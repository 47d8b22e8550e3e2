package com.ixrinia.student.run.app.ready;

import android.os.Parcel;
import android.os.Parcelable;

/** The server's run settings for the signed-in student (the "data" of its answer). */
public class RunRoleSetBean {

    /** Settings of the next run; also kept as JSON with a run in progress. */
    public static class DataBean implements Parcelable {
        public static final Creator<DataBean> CREATOR = new Creator<DataBean>() {
            @Override
            public DataBean createFromParcel(Parcel in) {
                DataBean bean = new DataBean();
                bean.context = in.readString();
                bean.surplusNum = in.readInt();
                bean.identify = in.readString();
                bean.runType = in.readInt();
                bean.geofence = in.readString();
                return bean;
            }

            @Override
            public DataBean[] newArray(int size) {
                return new DataBean[size];
            }
        };

        /** Description of the run shown before and during it. */
        private String context;
        /** Runs left today. */
        private int surplusNum;
        /** The server's id of this run, sent back with its upload. */
        private String identify;
        private int runType;
        /** The run's area as the server's JSON. */
        private String geofence;

        public String getContext() {
            return context;
        }

        public void setContext(String context) {
            this.context = context;
        }

        public int getSurplusNum() {
            return surplusNum;
        }

        public void setSurplusNum(int surplusNum) {
            this.surplusNum = surplusNum;
        }

        public String getIdentify() {
            return identify;
        }

        public void setIdentify(String identify) {
            this.identify = identify;
        }

        public int getRunType() {
            return runType;
        }

        public void setRunType(int runType) {
            this.runType = runType;
        }

        public String getGeofence() {
            return geofence;
        }

        public void setGeofence(String geofence) {
            this.geofence = geofence;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(context);
            dest.writeInt(surplusNum);
            dest.writeString(identify);
            dest.writeInt(runType);
            dest.writeString(geofence);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
