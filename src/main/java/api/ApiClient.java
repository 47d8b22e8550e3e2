package api;

import com.brirera.acsqzc.model.IntegralModel;
import com.brirera.acsqzc.model.OrderModel;
import com.brirera.acsqzc.model.SeedingModel;
import com.brirera.acsqzc.model.SeedingSettingModel;
import com.brirera.acsqzc.model.WinRecordModel;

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

        @POST("seeding/send_code")
        Observable<ResponseBody> postSendCode(@Body RequestBody body);

        @POST("seeding/login")
        Observable<ResponseBody> postLogin(@Body RequestBody body);

        @POST("seeding/points")
        Observable<ResponseBody> queryPoints(@Body RequestBody body);

        @POST("seeding/orders")
        Observable<OrderModel> queryOrders(@Body RequestBody body);

        @POST("seeding/points_list")
        Observable<IntegralModel> getIntegralList(@Body RequestBody body);

        @POST("seeding/win_record")
        Observable<WinRecordModel> getWinRecord(@Body RequestBody body);

        @POST("seeding/setting")
        Observable<SeedingSettingModel> getSeedingSetting(@Body RequestBody body);

        @POST("seeding/sign_in")
        Observable<ResponseBody> signIn(@Body RequestBody body);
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

    /** Sends a login code to the phone: {ak, mobile, sessionid}. */
    public Observable<String> postSendCode(RequestBody body) {
        return service.postSendCode(body).map(ResponseBody::string);
    }

    /** The JSON {r, msg} of a login with the phone's code: {ak, code, mobile, sessionid}. */
    public Observable<String> postLogin(RequestBody body) {
        return service.postLogin(body).map(ResponseBody::string);
    }

    /** The JSON {r, points} of the user's points: {ak, sessionid}. */
    public Observable<String> queryPoints(RequestBody body) {
        return service.queryPoints(body).map(ResponseBody::string);
    }

    /** A page of the user's orders of one type: {ak, order_type, page, sessionid}. */
    public Observable<OrderModel> queryOrders(RequestBody body) {
        return service.queryOrders(body);
    }

    /** A page of the user's points records: {ak, page, sessionid}. */
    public Observable<IntegralModel> getIntegralList(RequestBody body) {
        return service.getIntegralList(body);
    }

    /** A page of the user's prizes: {ak, page, sessionid}. */
    public Observable<WinRecordModel> getWinRecord(RequestBody body) {
        return service.getWinRecord(body);
    }

    /** The helper's switches as the server keeps them: {ak, sessionid}. */
    public Observable<SeedingSettingModel> getSeedingSetting(RequestBody body) {
        return service.getSeedingSetting(body);
    }

    /** The JSON {r, msg} of today's sign-in: {ak, sessionid}. */
    public Observable<String> signIn(RequestBody body) {
        return service.signIn(body).map(ResponseBody::string);
    }
}
