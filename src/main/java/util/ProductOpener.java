package util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.brirera.acsqzc.model.SeedingModel;

/**
 * Opens a product: in its shopping app by deeplink when that app is installed, else its link.
 */
public class ProductOpener {
    private static final ProductOpener instance = new ProductOpener();

    public static ProductOpener getInstance() {
        return instance;
    }

    public void open(Context context, SeedingModel.ProductsBean product) {
        Intent intent = null;
        if (!TextUtils.isEmpty(product.getDeeplink()) && !TextUtils.isEmpty(product.getApp())) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(product.getDeeplink())).setPackage(product.getApp());
            if (context.getPackageManager().getLaunchIntentForPackage(product.getApp()) == null) {
                intent = null;
            }
        }
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(product.getLink()));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
