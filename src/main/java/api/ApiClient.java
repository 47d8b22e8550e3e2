package api;

import com.brirera.acsqzc.model.SeedingModel;

import io.reactivex.Observable;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The coupon app's server calls. Each takes the JSON body the screen built and answers once.
 * The server's address is a setting: {@link #changeBaseUrl} or -Dcoupon.baseUrl.
 */
public class ApiClient {
    private static final OkHttpClient client = new OkHttpClient();
    private static volatile String baseUrl = System.getProperty("coupon.baseUrl", "http://localhost:8081/");

    interface Service {
        @POST("seeding/list")
        Observable<SeedingModel> getSeedingList(@Body RequestBody body);

        @POST("seeding/link")
        Observable<SeedingModel.ProductsBean> getProductLink(@Body RequestBody body);

        @POST("seeding/mobile_state")
        Observable<ResponseBody> checkMobileState(@Body RequestBody body);

        @POST("seeding/search")
        Observable<SeedingModel> searchProducts(@Body RequestBody body);

        @POST("seeding/coupon")
        Observable<SeedingModel.ProductsBean> requestCoupon(@Body RequestBody body);

        @POST("seeding/limit_tips")
        Observable<ResponseBody> fetchLimitTips(@Body RequestBody body);

        @POST("seeding/cutdown")
        Observable<ResponseBody> fetchCutdown(@Body RequestBody body);
    }

    private final Service service = new Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(Service.class);

    public static void changeBaseUrl(String url) {
        baseUrl = url.endsWith("/") ? url : url + "/";
    }

    /** The HTTP client all calls go through. */
    public static OkHttpClient client() {
        return client;
    }

    /** Page {page} of the home list: {ak, page, sessionid}. */
    public Observable<SeedingModel> getSeedingList(RequestBody body) {
        return service.getSeedingList(body);
    }

    /** The link of a product: {ak, sessionid, sku_id, sku_name}. */
    public Observable<SeedingModel.ProductsBean> getProductLink(RequestBody body) {
        return service.getProductLink(body);
    }

    /** The JSON {r, toast} for this phone model and version: {ak, mobile, version}. */
    public Observable<String> checkMobileState(RequestBody body) {
        return service.checkMobileState(body).map(ResponseBody::string);
    }

    /** A page of search results: {ak, merchant_type, order_type, page, query}. */
    public Observable<SeedingModel> searchProducts(RequestBody body) {
        return service.searchProducts(body);
    }

    /** The coupon of a product: {ak, app, sessionid, sku_id, sku_name}. */
    public Observable<SeedingModel.ProductsBean> requestCoupon(RequestBody body) {
        return service.requestCoupon(body);
    }

    /** The JSON {r, code}: code 1 when the "don't show again" prompt may be offered: {ak, limitType, sessionid}. */
    public Observable<String> fetchLimitTips(RequestBody body) {
        return service.fetchLimitTips(body).map(ResponseBody::string);
    }

    /** Tells the server the user asked not to be shown this offer again: {ak, limitType, package_name, sessionid}. */
    public Observable<String> fetchCutdown(RequestBody body) {
        return service.fetchCutdown(body).map(ResponseBody::string);
    }
}
