package api;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit client of the app's server API. The base URL is a setting: the system property
 * "applocker.api.url", by default the recovery mail server on this machine (README). Callbacks run on the
 * main thread, as the screens that enqueue calls update their views from them.
 */
public class ApiClient {
    public static final String BASE_URL_PROPERTY = "applocker.api.url";
    public static final String DEFAULT_BASE_URL = "http://localhost:8089/";

    private static ApiClient instance;
    private final Retrofit retrofit;

    private ApiClient(String baseUrl) {
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }

    public static synchronized ApiClient getInstance() {
        String baseUrl = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        if (instance == null || !instance.retrofit.baseUrl().toString().equals(baseUrl)) {
            instance = new ApiClient(baseUrl);
        }
        return instance;
    }

    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }
}
