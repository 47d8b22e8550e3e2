// Stands in for the MobTech SDK core (com.mob): no MobTech account is set up in this build.
package com.mob;

public class MobSDK {

    /** The MobTech app key; none is configured here, so it is empty. */
    public static String getAppkey() {
        return "";
    }
}
