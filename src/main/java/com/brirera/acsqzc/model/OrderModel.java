package com.brirera.acsqzc.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the user's orders of one type, and the points total as text.
 */
public class OrderModel {
    private int r;
    private List<OrderBean> order_list = new ArrayList<>();
    private String points;

    public int getR() {
        return r;
    }

    public List<OrderBean> getOrder_list() {
        return order_list;
    }

    public String getPoints() {
        return points;
    }

    /** One order: what was bought, its price, the points it earned and when. */
    public static class OrderBean {
        private String title;
        private String price;
        private String points;
        private String time;

        public String getTitle() {
            return title;
        }

        public String getPrice() {
            return price;
        }

        public String getPoints() {
            return points;
        }

        public String getTime() {
            return time;
        }
    }
}
