/*
 * Holds one run saved on the device for later upload, as a plain bean stored and queried by the
 * SQLite manager. The list screen reads rows by userId, deletes them by id, and sends most fields
 * to the server unchanged. Setters return this for chaining, except setUploadType. There are two
 * constructors: a no-argument one, and a full one that sets every field except id, which stays 0
 * until setId. toString covers every field but id and wraps each value in quotes, numbers
 * included.
 */
package com.ixrinia.student.run.app.offline;

public class RunDataDB {
    /**
     * Row key used by deleteById after a delete or a successful upload.
     */
    private int id;
    /**
     * Numeric timestamp, unlike RunExceptionDataDB, which keeps createTime as a String.
     */
    private long createTime;
    /**
     * Matched against the logged-in user's id when the list screen queries rows.
     */
    private String userId;
    /**
     * Sent as is, except that 4 is mapped to 2 at upload time.
     */
    private int runType;
    /**
     * Epoch milliseconds; the list formats it with new Date(long) as yyyy-MM-dd HH:mm:ss.
     */
    private long startTime;
    private long endTime;
    /**
     * Defaults to null; the uploader also turns an empty value into null before sending.
     */
    private String latLngList = null;
    private String identify;
    /**
     * Already-formatted display text, shown in the list and uploaded without conversion.
     */
    private String formatSportTime;
    private String formatSportRange;
    private String avgSpeed;
    private String speed;
    /**
     * Same null handling as latLngList on upload.
     */
    private String okPointList = null;//经过检查点
    private String brand;
    private String model;
    private String system;
    private String version;
    private String appVersion;
    /**
     * Either a JSON integer array or a comma-separated list; the list screen sums it either way.
     */
    private String stepNumbers;
    /**
     * Kept as a String here, while RunExceptionDataDB stores it as a boolean.
     */
    private String isFaceStatus;
    private int uploadType;

    public String getAppVersion() {
        return appVersion;
    }

    public String getAvgSpeed() {
        return avgSpeed;
    }

    public String getBrand() {
        return brand;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getFormatSportRange() {
        return formatSportRange;
    }

    public String getFormatSportTime() {
        return formatSportTime;
    }

    public int getId() {
        return id;
    }

    public String getIdentify() {
        return identify;
    }

    public String getIsFaceStatus() {
        return isFaceStatus;
    }

    public String getLatLngList() {
        return latLngList;
    }

    public String getModel() {
        return model;
    }

    public String getOkPointList() {
        return okPointList;
    }

    public int getRunType() {
        return runType;
    }

    public String getSpeed() {
        return speed;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getStepNumbers() {
        return stepNumbers;
    }

    public String getSystem() {
        return system;
    }

    public int getUploadType() {
        return uploadType;
    }

    public String getUserId() {
        return userId;
    }

    public String getVersion() {
        return version;
    }

    public RunDataDB setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public RunDataDB setAvgSpeed(String avgSpeed) {
        this.avgSpeed = avgSpeed;
        return this;
    }

    public RunDataDB setBrand(String brand) {
        this.brand = brand;
        return this;
    }

    public RunDataDB setCreateTime(long createTime) {
        this.createTime = createTime;
        return this;
    }

    public RunDataDB setEndTime(long endTime) {
        this.endTime = endTime;
        return this;
    }

    public RunDataDB setFormatSportRange(String formatSportRange) {
        this.formatSportRange = formatSportRange;
        return this;
    }

    public RunDataDB setFormatSportTime(String formatSportTime) {
        this.formatSportTime = formatSportTime;
        return this;
    }

    public RunDataDB setId(int id) {
        this.id = id;
        return this;
    }

    public RunDataDB setIdentify(String identify) {
        this.identify = identify;
        return this;
    }

    public RunDataDB setIsFaceStatus(String isFaceStatus) {
        this.isFaceStatus = isFaceStatus;
        return this;
    }

    public RunDataDB setLatLngList(String latLngList) {
        this.latLngList = latLngList;
        return this;
    }

    public RunDataDB setModel(String model) {
        this.model = model;
        return this;
    }

    public RunDataDB setOkPointList(String okPointList) {
        this.okPointList = okPointList;
        return this;
    }

    public RunDataDB setRunType(int runType) {
        this.runType = runType;
        return this;
    }

    public RunDataDB setSpeed(String speed) {
        this.speed = speed;
        return this;
    }

    public RunDataDB setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    public RunDataDB setStepNumbers(String stepNumbers) {
        this.stepNumbers = stepNumbers;
        return this;
    }

    public RunDataDB setSystem(String system) {
        this.system = system;
        return this;
    }

    public void setUploadType(int uploadType) {
        this.uploadType = uploadType;
    }

    public RunDataDB setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public RunDataDB setVersion(String version) {
        this.version = version;
        return this;
    }

    @Override
    public String toString() {
        return "RunDataDB{" +
                "createTime='" + createTime + '\'' +
                ", userId='" + userId + '\'' +
                ", runType='" + runType + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", latLngList='" + latLngList + '\'' +
                ", identify='" + identify + '\'' +
                ", formatSportTime='" + formatSportTime + '\'' +
                ", formatSportRange='" + formatSportRange + '\'' +
                ", avgSpeed='" + avgSpeed + '\'' +
                ", speed='" + speed + '\'' +
                ", okPointList='" + okPointList + '\'' +
                ", brand='" + brand + '\'' +
                ", model='" + model + '\'' +
                ", system='" + system + '\'' +
                ", version='" + version + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", stepNumbers='" + stepNumbers + '\'' +
                ", isFaceStatus='" + isFaceStatus + '\'' +
                ", uploadType='" + uploadType + '\'' +
                '}';
    }

    /**
     * Leaves id at its default of 0, so a row built this way has no key until the store assigns
     * one or setId is called.
     */
    public RunDataDB(long createTime, String userId, int runType, long startTime, long endTime, String latLngList, String identify, String formatSportTime, String formatSportRange, String avgSpeed, String speed, String okPointList, String brand, String model, String system, String version, String appVersion, String stepNumbers, String isFaceStatus, int uploadType) {
        this.createTime = createTime;
        this.userId = userId;
        this.runType = runType;
        this.startTime = startTime;
        this.endTime = endTime;
        this.latLngList = latLngList;
        this.identify = identify;
        this.formatSportTime = formatSportTime;
        this.formatSportRange = formatSportRange;
        this.avgSpeed = avgSpeed;
        this.speed = speed;
        this.okPointList = okPointList;
        this.brand = brand;
        this.model = model;
        this.system = system;
        this.version = version;
        this.appVersion = appVersion;
        this.stepNumbers = stepNumbers;
        this.isFaceStatus = isFaceStatus;
        this.uploadType = uploadType;
    }

    public RunDataDB() {
    }
}
