/*
 * Runs one app screen inside Robolectric as a single test, driven by the system properties app,
 * activity and extras. The run server is always started, and the coupon server only for app
 * "coupon". Without a named screen, the first launcher activity in the app's package is used.
 * Declared services are created and registered for binding before the screen is built, and
 * services it starts get onStartCommand. The main looper is then advanced in rounds, and the
 * visible texts are printed and the window is saved as a PNG.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import cn.bluemobi.dylan.http.Http;
import api.ApiClient;
import server.CouponApiServer;
import server.RunApiServer;

/**
 * Starts one app under Robolectric (the host): its stub servers, then its launcher or the screen
 * given with -Dactivity (extras with -Dextras=key=value;key=value). Prints the screen's visible
 * texts and writes target/screen-NAME.png. Run through the README's start commands.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String app = System.getProperty("app", "student");
        RunApiServer runServer = RunApiServer.start();
        Http.changeBaseUrl(runServer.url());
        // Only the coupon app gets its own server, and ApiClient is pointed at it.
        CouponApiServer couponServer = app.equals("coupon") ? CouponApiServer.start() : null;
        if (couponServer != null) {
            ApiClient.changeBaseUrl(couponServer.url());
        }

        String name = System.getProperty("activity", "");
        if (name.isEmpty()) {
            name = launcher(app.equals("coupon") ? "com.brirera.acsqzc." : "com.ixrinia.student.");
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), name);
        // Pairs are split at the first '=', so "k=a=b" gives key k with value "a=b". Parts without
        // '=' are skipped, and every value is passed as a string.
        for (String extra : System.getProperty("extras", "").split(";")) {
            if (extra.contains("=")) {
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        // The host's media player knows no media: sounds play as hour-long media, as in the tests.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        // Built before the activity, so that binds made while it is set up find a registered
        // service.
        Map<String, Service> services = bindableServices();
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup().get();
        // Drains every start request. A service whose class could not be built here is skipped,
        // and the others are called with flags 0 and start id 1.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Service service = services.get(started.getComponent().getClassName());
            if (service != null) {
                service.onStartCommand(started, 0, 1);
            }
        }
        View decor = activity.getWindow().getDecorView();
        // Fifty rounds, each laying out and advancing the main looper 100 ms, about 5 s of looper
        // time in all. The short real sleep gives background threads, such as server calls, time
        // to post their results.
        for (int i = 0; i < 50; i++) {
            layOut(decor);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        layOut(decor);
        System.out.println("== " + name + " shows:");
        printTexts(decor);
        // Sized from the decor after the last layOut, so 720 by 1280.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Named by the class's simple name and written under target relative to the working
        // directory.
        String png = "target/screen-" + name.substring(name.lastIndexOf('.') + 1) + ".png";
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + png);
        runServer.stop();
        if (couponServer != null) {
            couponServer.stop();
        }
    }

    /** The system's part: each declared service the host can create is bound when asked (and started above). */
    @SuppressWarnings("unchecked")
    private static Map<String, Service> bindableServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, Service> services = new HashMap<>();
        ServiceInfo[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        // A package with no services gives null here, which is treated as none.
        for (ServiceInfo info : declared == null ? new ServiceInfo[0] : declared) {
            try {
                Service service = Robolectric.buildService((Class<? extends Service>) Class.forName(info.name)).create().get();
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, info.name),
                        service.onBind(new Intent().setClassName(app, info.name)));
                services.put(info.name, service);
            } catch (Exception | LinkageError e) {
                System.out.println("== not bindable here: " + info.name + " (" + e + ")");
            }
        }
        return services;
    }

    private static String launcher(String packagePrefix) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Returns the first match in the order the package manager lists them.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.startsWith(packagePrefix)) {
                return info.activityInfo.name;
            }
        }
        throw new IllegalStateException("no launcher of " + packagePrefix + " is built yet: name a screen with -Dactivity");
    }

    private static void layOut(View decor) {
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
    }

    private static void printTexts(View view) {
        // A hidden view ends the walk for its whole subtree, and empty texts are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
