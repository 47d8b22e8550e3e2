package com.brirera.acsqzc.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the user's prizes.
 */
public class WinRecordModel {
    private int r;
    private List<RecordBean> record = new ArrayList<>();

    public int getR() {
        return r;
    }

    public List<RecordBean> getRecord() {
        return record;
    }

    /** One prize and when it was won. */
    public static class RecordBean {
        private String title;
        private String time;

        public String getTitle() {
            return title;
        }

        public String getTime() {
            return time;
        }
    }
}
