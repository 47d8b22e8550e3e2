package util;

/**
 * The packages of the apps the coupon windows are shown for: the video apps, the shopping apps and
 * the takeaway ("meal") apps.
 */
public class PackageNames {
    private static final PackageNames instance = new PackageNames();

    public static PackageNames getInstance() {
        return instance;
    }

    public String aiqiyiPackage = "com.qiyi.video";
    public String tencentPackage = "com.tencent.qqlive";
    public String youkuPackage = "com.youku.phone";
    public String mangguoPackage = "com.hunantv.imgo.activity";
    public String bibiPackage = "tv.danmaku.bili";
    public String taobaoPackage = "com.taobao.taobao";
    public String jdPackage = "com.jingdong.app.mall";
    public String mealPackage1 = "com.sankuai.meituan";
    public String mealPackage2 = "com.sankuai.meituan.takeoutnew";
    public String mealPackage3 = "me.ele";
}
