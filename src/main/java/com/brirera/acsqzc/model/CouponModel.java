package com.brirera.acsqzc.model;

import java.io.Serializable;

/**
 * The rebate ("fanli") offer for the product in front, as the float service receives it in its
 * "model" extra. fanli_code "1" lets a long press ask whether to keep showing the float.
 */
public class CouponModel implements Serializable {
    private String fanli_code;
    private FanliDataBean fanli_data;

    public String getFanli_code() {
        return fanli_code;
    }

    public FanliDataBean getFanli_data() {
        return fanli_data;
    }

    public static class FanliDataBean implements Serializable {
        private String fanli_price;
        private String spop_link;
        private String spop_price;
        private String price;
        private String coupon_price;
        private String get_members;
        private String spop_title;
        private String wx_link;
        private String wx_user;

        public String getFanli_price() {
            return fanli_price;
        }

        public String getSpop_link() {
            return spop_link;
        }

        public String getSpop_price() {
            return spop_price;
        }

        public String getPrice() {
            return price;
        }

        public String getCoupon_price() {
            return coupon_price;
        }

        public String getGet_members() {
            return get_members;
        }

        public String getSpop_title() {
            return spop_title;
        }

        public String getWx_link() {
            return wx_link;
        }

        public String getWx_user() {
            return wx_user;
        }
    }
}
