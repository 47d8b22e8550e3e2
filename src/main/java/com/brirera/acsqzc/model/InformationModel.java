package com.brirera.acsqzc.model;

import java.io.Serializable;

/**
 * A message for the notification bar: its title, its text and the deeplink a tap opens.
 */
public class InformationModel implements Serializable {
    private String des_title;
    private String des_content;
    private String deeplink;

    public String getDes_title() {
        return des_title;
    }

    public String getDes_content() {
        return des_content;
    }

    public String getDeeplink() {
        return deeplink;
    }
}
