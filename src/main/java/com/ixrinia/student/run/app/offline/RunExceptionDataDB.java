/*
 * Holds the state of one run in a form Android can parcel, so it can pass between components or be
 * written to a Parcel. writeToParcel and the protected Parcel constructor must keep exactly the
 * same field order and types: id, createTime, userId, runSet, countTime, distance, startTime,
 * lastTime, latLngList, paddMustPointList, stepNumbers, isFaceStatus, faceLiveCount, stepCount,
 * runType. A field that is skipped or reordered on one side makes every later field read wrong
 * bytes. Most setters return this for chaining; setLastTime, setRunType and setStepCount return
 * void.
 */
package com.ixrinia.student.run.app.offline;

import android.os.Parcel;
import android.os.Parcelable;

public class RunExceptionDataDB implements Parcelable {
    /**
     * Android finds this static field by name to rebuild instances. createFromParcel delegates to
     * the protected constructor, and newArray only allocates an empty typed array.
     */
    public static final Creator<RunExceptionDataDB> CREATOR = new Creator<RunExceptionDataDB>() {
        @Override
        public RunExceptionDataDB createFromParcel(Parcel in) {
            return new RunExceptionDataDB(in);
        }

        @Override
        public RunExceptionDataDB[] newArray(int size) {
            return new RunExceptionDataDB[size];
        }
    };

    private int id;
    /**
     * Stored as a String here, while RunDataDB keeps createTime as a long.
     */
    private String createTime;
    private String userId;
    private String runSet;
    private long countTime;
    private float distance;
    private long startTime;
    private long lastTime;
    private String latLngList;                  //经纬度、时间、速度、步频
    private String paddMustPointList;           //必经点
    private String stepNumbers;                 //步频
    private int stepCount;                      //步数
    private boolean isFaceStatus;
    private int faceLiveCount;

    /**
     * New empty instances start with run type 2; a parceled instance takes the written value
     * instead.
     */
    private int runType = 2;

    public RunExceptionDataDB() {
    }

    public long getCountTime() {
        return countTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public float getDistance() {
        return distance;
    }

    public int getFaceLiveCount() {
        return faceLiveCount;
    }

    public int getId() {
        return id;
    }

    public boolean getIsFaceStatus() {
        return isFaceStatus;
    }

    public long getLastTime() {
        return lastTime;
    }

    public String getLatLngList() {
        return latLngList;
    }

    public String getPaddMustPointList() {
        return paddMustPointList;
    }

    public String getRunSet() {
        return runSet;
    }

    public int getRunType() {
        return runType;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getStepCount() {
        return stepCount;
    }

    public String getStepNumbers() {
        return stepNumbers;
    }

    public String getUserId() {
        return userId;
    }

    public RunExceptionDataDB setCountTime(long countTime) {
        this.countTime = countTime;
        return this;
    }

    public RunExceptionDataDB setCreateTime(String createTime) {
        this.createTime = createTime;
        return this;
    }

    public RunExceptionDataDB setDistance(float distance) {
        this.distance = distance;
        return this;
    }

    public RunExceptionDataDB setFaceLiveCount(int faceLiveCount) {
        this.faceLiveCount = faceLiveCount;
        return this;
    }

    public RunExceptionDataDB setId(int id) {
        this.id = id;
        return this;
    }

    public RunExceptionDataDB setIsFaceStatus(boolean isFaceStatus) {
        this.isFaceStatus = isFaceStatus;
        return this;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public RunExceptionDataDB setLatLngList(String latLngList) {
        this.latLngList = latLngList;
        return this;
    }

    public RunExceptionDataDB setPaddMustPointList(String paddMustPointList) {
        this.paddMustPointList = paddMustPointList;
        return this;
    }

    public RunExceptionDataDB setRunSet(String runSet) {
        this.runSet = runSet;
        return this;
    }

    public void setRunType(int runType) {
        this.runType = runType;
    }

    public RunExceptionDataDB setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public RunExceptionDataDB setStepNumbers(String stepNumbers) {
        this.stepNumbers = stepNumbers;
        return this;
    }

    public RunExceptionDataDB setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    @Override
    public String toString() {
        return "RunExceptionDataDB{" +
                "id=" + id +
                ", createTime='" + createTime + '\'' +
                ", userId='" + userId + '\'' +
                ", runSet='" + runSet + '\'' +
                ", countTime=" + countTime +
                ", distance=" + distance +
                ", startTime=" + startTime +
                ", lastTime=" + lastTime +
                ", latLngList='" + latLngList + '\'' +
                ", paddMustPointList='" + paddMustPointList + '\'' +
                ", stepNumbers='" + stepNumbers + '\'' +
                ", stepCount=" + stepCount +
                ", isFaceStatus=" + isFaceStatus +
                ", faceLiveCount=" + faceLiveCount +
                ", runType=" + runType +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.createTime);
        dest.writeString(this.userId);
        dest.writeString(this.runSet);
        dest.writeLong(this.countTime);
        dest.writeFloat(this.distance);
        dest.writeLong(this.startTime);
        dest.writeLong(this.lastTime);
        dest.writeString(this.latLngList);
        dest.writeString(this.paddMustPointList);
        dest.writeString(this.stepNumbers);
        // The boolean is written as a single byte, 1 or 0, and read back as non-zero meaning true.
        dest.writeByte(this.isFaceStatus ? (byte) 1 : (byte) 0);
        dest.writeInt(this.faceLiveCount);
        // faceLiveCount goes before stepCount, which is not declaration order; the reader follows
        // this write order.
        dest.writeInt(this.stepCount);
        dest.writeInt(this.runType);
    }

    /**
     * Reads must mirror writeToParcel one for one. For example, a field added there after runType
     * must be read here after runType too.
     */
    protected RunExceptionDataDB(Parcel in) {
        this.id = in.readInt();
        this.createTime = in.readString();
        this.userId = in.readString();
        this.runSet = in.readString();
        this.countTime = in.readLong();
        this.distance = in.readFloat();
        this.startTime = in.readLong();
        this.lastTime = in.readLong();
        this.latLngList = in.readString();
        this.paddMustPointList = in.readString();
        this.stepNumbers = in.readString();
        this.isFaceStatus = in.readByte() != 0;
        this.faceLiveCount = in.readInt();
        this.stepCount = in.readInt();
        this.runType = in.readInt();
    }
}
