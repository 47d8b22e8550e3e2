package com.brirera.acsqzc.model;

/**
 * The helper's switches as the server keeps them ("0" = off) and the QR image's address.
 */
public class SeedingSettingModel {
    private String setting_taobao = "";
    private String setting_jingdong = "";
    private String setting_pinduoduo = "";
    private String setting_meituan = "";
    private String setting_eleme = "";
    private String setting_video = "";
    private String setting_red = "";
    private String setting_day = "";
    private String setting_choujiang = "";
    private String setting_voice = "";
    private String setting_autio = "";
    private String image = "";

    public String getSetting_taobao() {
        return setting_taobao;
    }

    public String getSetting_jingdong() {
        return setting_jingdong;
    }

    public String getSetting_pinduoduo() {
        return setting_pinduoduo;
    }

    public String getSetting_meituan() {
        return setting_meituan;
    }

    public String getSetting_eleme() {
        return setting_eleme;
    }

    public String getSetting_video() {
        return setting_video;
    }

    public String getSetting_red() {
        return setting_red;
    }

    public String getSetting_day() {
        return setting_day;
    }

    public String getSetting_choujiang() {
        return setting_choujiang;
    }

    public String getSetting_voice() {
        return setting_voice;
    }

    public String getSetting_autio() {
        return setting_autio;
    }

    public String getImage() {
        return image;
    }
}
