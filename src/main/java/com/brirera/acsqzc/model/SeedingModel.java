package com.brirera.acsqzc.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of products as the server sends it (r == 1 when it answered).
 */
public class SeedingModel {
    private int r;
    private List<ProductsBean> products = new ArrayList<>();

    public int getR() {
        return r;
    }

    public List<ProductsBean> getProducts() {
        return products;
    }

    /** One product; also the answer to a link or coupon request (r, link, deeplink, app). */
    public static class ProductsBean {
        private int r;
        private String title;
        private String price;
        private String coupon_price;
        private String volume;
        private String app;
        private String link;
        private String deeplink;

        public int getR() {
            return r;
        }

        public String getTitle() {
            return title;
        }

        public String getPrice() {
            return price;
        }

        public String getCoupon_price() {
            return coupon_price;
        }

        public String getVolume() {
            return volume;
        }

        public String getApp() {
            return app;
        }

        public void setApp(String app) {
            this.app = app;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public String getDeeplink() {
            return deeplink;
        }

        public void setDeeplink(String deeplink) {
            this.deeplink = deeplink;
        }
    }
}
