/*
 * Builds the three header rows of the home list from a SeedingModel and reports back through
 * Callback. The constructor keeps at most PICTURES.length titled products as banner items.
 * createRow inflates one row by index, and the banner row hands its pager to dissCallBack as soon
 * as scrolling starts. Tapping a banner item calls showCallBack and posts the product's deeplink
 * and title, with the app key and session, to the server. The returned product goes to
 * requestSuccessCallBack; on error, dissCallBack gets the same pager.
 */
package header;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.adapter.AutoScrollViewPager;
import com.brirera.acsqzc.model.SeedingModel;
import com.brirera.acsqzc.widget.RoundRectImageView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import api.ApiClient;
import banner.BannerAdapter;
import callback.ConsumerCallback;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import util.AndroidScheduler;
import util.SoundPlayer;

/**
 * The home list's header rows: a banner of the first products (a tap asks for the product's
 * link), the search box, and a divider.
 */
public class SeedingHeader {
    /**
     * Matches the number of distinct rows that createRow returns for indexes 0, 1 and 2.
     */
    public static final int ROWS = 3;
    /**
     * Banner images are chosen by position and not from the product. Capping featured at this
     * length keeps the number of items equal to or below the number of pictures.
     */
    private static final int[] PICTURES = {R.mipmap.banner_0, R.mipmap.banner_1, R.mipmap.banner_2};

    public interface Callback {
        /** The spinner may close; hands over the banner pager. */
        void dissCallBack(AutoScrollViewPager autoScrollViewPager);

        void requestSuccessCallBack(SeedingModel.ProductsBean bean);

        void showCallBack();

        void startSearch(String etInfo);
    }

    private final Context context;
    private final List<SeedingModel.ProductsBean> featured = new ArrayList<>();
    private final Callback callback;
    private AutoScrollViewPager pager;

    public SeedingHeader(Context context, SeedingModel model, Callback callback) {
        this.context = context;
        this.callback = callback;
        for (SeedingModel.ProductsBean product : model.getProducts()) {
            // Keeps the first titled products in model order, because each title is shown on the
            // banner and sent as sku_name. Example: products A, (no title), B, C, D give featured
            // A, B, C.
            if (product.getTitle() != null && featured.size() < PICTURES.length) {
                featured.add(product);
            }
        }
    }

    /** Row 0 the banner, 1 the search box, 2 the divider. */
    public View createRow(int row, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (row == 0) {
            View view = inflater.inflate(R.layout.seeding_header_banner, parent, false);
            pager = view.findViewById(R.id.banner);
            BannerAdapter<SeedingModel.ProductsBean> adapter = new BannerAdapter<SeedingModel.ProductsBean>(context,
                    new BannerAdapter.BannerListener<SeedingModel.ProductsBean>() {
                        @Override
                        public void onItemClick(int position, SeedingModel.ProductsBean value) {
                            requestLink(value);
                        }
                    }) {
                @Override
                public void bindTitle(TextView title, int position, SeedingModel.ProductsBean value) {
                    title.setText(value.getTitle());
                }

                @Override
                public void bindImage(RoundRectImageView image, int position, SeedingModel.ProductsBean value) {
                    image.setRadius(5);
                    image.setImageResource(PICTURES[position]);
                }
            };
            pager.setAdapter(adapter);
            adapter.setData(featured);
            pager.startAutoScroll();
            // Called as soon as the banner is built and scrolling, which signals that the spinner
            // may close.
            callback.dissCallBack(pager);
            return view;
        }
        if (row == 1) {
            View view = inflater.inflate(R.layout.seeding_header_search, parent, false);
            final EditText input = view.findViewById(R.id.et_search);
            view.findViewById(R.id.tv_search).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The raw text is passed on as it is and may be empty.
                    callback.startSearch(input.getText().toString());
                }
            });
            return view;
        }
        // Any row other than 0 and 1 gets a divider.
        return inflater.inflate(R.layout.seeding_header_divider, parent, false);
    }

    private void requestLink(SeedingModel.ProductsBean product) {
        callback.showCallBack();
        // A TreeMap keeps the keys sorted, so the JSON body lists ak, sessionid, sku_id and
        // sku_name in that order.
        Map<String, String> params = new TreeMap<>();
        params.put("ak", SoundPlayer.getAppKey());
        params.put("sessionid", SoundPlayer.getSessionId());
        params.put("sku_id", product.getDeeplink());
        params.put("sku_name", product.getTitle());
        // subscribeOn(io) runs the request off the main thread, and observeOn delivers both
        // results on the main thread, where the callbacks touch views.
        new ApiClient().getProductLink(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), new Gson().toJson(params)))
                .observeOn(AndroidScheduler.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new ConsumerCallback<SeedingModel.ProductsBean>() {
                    @Override
                    public void accept(SeedingModel.ProductsBean bean) {
                        callback.requestSuccessCallBack(bean);
                    }
                }, new ConsumerCallback<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // The error path reuses dissCallBack to close the spinner that
                        // showCallBack opened. On success only requestSuccessCallBack runs, so
                        // closing it there is left to that callback.
                        callback.dissCallBack(pager);
                    }
                });
    }
}
