package com.brirera.acsqzc.model;

import java.io.Serializable;

/**
 * A coupon for the app the user has just opened, as the coupon services receive it in their
 * "model" extra: the target package, the texts and prices the window shows, and the product's
 * link and deeplink.
 */
public class AccessiblityModel implements Serializable {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean implements Serializable {
        private String packageName;
        private int play_audio;
        private String spop_coupon_title;
        private String spop_coupon_price;
        private String pic_type;
        private String spop_pic;
        private String spop_title;
        private String time_remaining;
        private String original_price;
        private String discount;
        private String spop_link;
        private String spop_deeplink;

        public String getPackageName() {
            return packageName;
        }

        public int getPlay_audio() {
            return play_audio;
        }

        public String getSpop_coupon_title() {
            return spop_coupon_title;
        }

        public String getSpop_coupon_price() {
            return spop_coupon_price;
        }

        public String getPic_type() {
            return pic_type;
        }

        public String getSpop_pic() {
            return spop_pic;
        }

        public String getSpop_title() {
            return spop_title;
        }

        public String getTime_remaining() {
            return time_remaining;
        }

        public String getOriginal_price() {
            return original_price;
        }

        public String getDiscount() {
            return discount;
        }

        public String getSpop_link() {
            return spop_link;
        }

        public String getSpop_deeplink() {
            return spop_deeplink;
        }
    }
}
