// Stands in for the outside cn.bluemobi.dylan library's CommonUtils.
package cn.bluemobi.dylan.base.utils;

import java.util.Map;

import cn.bluemobi.dylan.http.JsonParse;

public class CommonUtils {

    /** A mainland mobile number: 11 digits starting 13 to 19. */
    public static boolean isMobileNumber(String phone) {
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }

    /** As JsonParse.getString: missing or null gives "". */
    public static String getString(Map<String, Object> map, String key) {
        return JsonParse.getString(map, key);
    }
}
