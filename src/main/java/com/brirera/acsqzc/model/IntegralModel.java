package com.brirera.acsqzc.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the user's points records, and the points total as text.
 */
public class IntegralModel {
    private int r;
    private String total_points;
    private List<PointsBean> points_list = new ArrayList<>();

    public int getR() {
        return r;
    }

    public String getTotal_points() {
        return total_points;
    }

    public List<PointsBean> getPoints_list() {
        return points_list;
    }

    /** One record: what gave or took the points, how many and when. */
    public static class PointsBean {
        private String title;
        private String points;
        private String time;

        public String getTitle() {
            return title;
        }

        public String getPoints() {
            return points;
        }

        public String getTime() {
            return time;
        }
    }
}
