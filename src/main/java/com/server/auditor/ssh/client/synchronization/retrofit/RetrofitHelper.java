/*
 * Builds Retrofit proxies of SyncRestInterface that all use the same base URL and differ in the
 * headers an OkHttp interceptor stamps on each request and in whether Gson writes null fields.
 * Each factory that returns SyncRestInterface makes a fresh OkHttpClient.Builder and adds one
 * interceptor. It then passes the builder to createRetrofitInterface or its WithoutSerializeNulls
 * twin, which set the timeouts, build the client and create the proxy. Authorization values are
 * formatted once, when the factory runs, while addDeviceHeaders reads the device values again on
 * every request.
 */
package com.server.auditor.ssh.client.synchronization.retrofit;

import com.google.gson.GsonBuilder;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.MobileDeviceHelper;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitHelper {

    /**
     * Header names sent to the server; the four device ones come from addDeviceHeaders, and the
     * push-token one is set only by the String overload of getAuthSyncRestInterface.
     */
    private static final String sXDeviceTokenHeader = "X-SA-DEVICE-TOKEN";
    private static final String sAuthorizationHeader = "Authorization";
    private static final String sXDeviceAppVersion = "X-SA-DEVICE-APP-VERSION";
    private static final String sXDeviceOsVersion = "X-SA-DEVICE-OS-VERSION";
    private static final String sXDeviceType = "X-SA-DEVICE-TYPE";
    private static final String sXDevicePushToken = "X-SA-DEVICE-PUSH-TOKEN";
    private static final String API_KEY_FORMAT = "ApiKey %s";
    /**
     * The %s takes the key, so a key "abc" yields the Authorization value "DeviceToken abc"; the
     * "Token %s" format below is used only by getOldAuthSyncRestInterface.
     */
    private static final String API_KEY_OF_DEVICE = "DeviceToken %s";
    private static final String API_KEY_FORMAT_v3 = "Token %s";
    /**
     * In seconds; buildHttpClientTimeout applies it to both the read and connect timeouts.
     */
    private static final int TIMEOUT = 60;
    public static boolean LOG_NETWORK = true;

    /** The sync server; the system property "sync.base.url" replaces it (tests: 127.0.0.1). */
    private static String getBaseUrl() {
        // Retrofit needs a base URL ending in "/" for relative endpoint paths to resolve, so an
        // override must keep the trailing slash; the property is read each time a Retrofit builder
        // is made, so setting it before calling a factory is enough.
        return System.getProperty("sync.base.url", "https://api.sync.example/");
    }

    /**
     * Every factory calls this after adding its header interceptor, so an interceptor added here
     * runs later in the chain and sees the headers already set.
     */
    private static void addLoggingInterceptors(OkHttpClient.Builder client) {
    }

    /**
     * A new MobileDeviceHelper per call means the token, OS version, type and app version are
     * fetched for each request; addHeader appends rather than replaces, so a request already
     * carrying one of these names ends up with two values.
     */
    private static void addDeviceHeaders(Request.Builder okBuilder) {
        MobileDeviceHelper mobileDeviceHelper = new MobileDeviceHelper();
        okBuilder.addHeader(sXDeviceTokenHeader, mobileDeviceHelper.getToken()).addHeader(sXDeviceOsVersion, mobileDeviceHelper.getOsVersion()).addHeader(sXDeviceType, mobileDeviceHelper.getType()).addHeader(sXDeviceAppVersion, mobileDeviceHelper.getAppVersion());
    }

    /**
     * Mutates the given builder and then builds it; the write timeout is left at OkHttp's default.
     */
    private static OkHttpClient buildHttpClientTimeout(OkHttpClient.Builder client) {
        client.readTimeout(TIMEOUT, TimeUnit.SECONDS);
        client.connectTimeout(TIMEOUT, TimeUnit.SECONDS);
        return client.build();
    }

    /**
     * The client is built here, so every interceptor must already be on the builder before this
     * call.
     */
    private static SyncRestInterface createRetrofitInterface(OkHttpClient.Builder client) {
        OkHttpClient httpClient = buildHttpClientTimeout(client);
        return getRetrofitBuilder()
                .client(httpClient)
                .build()
                .create(SyncRestInterface.class);
    }

    /**
     * Same as createRetrofitInterface except that Gson leaves null fields out of request bodies.
     */
    private static SyncRestInterface createRetrofitInterfaceWithoutSerializeNulls(OkHttpClient.Builder client) {
        OkHttpClient httpClient = buildHttpClientTimeout(client);
        return getRetrofitBuilderWithoutSerializeNulls()
                .client(httpClient)
                .build()
                .create(SyncRestInterface.class);
    }


    public static SyncRestInterface getRestInterfacev3() {
        // The key is read from AppSettings only now, so this proxy keeps sending the same key even
        // if the stored key later changes; get a new proxy after a key change.
        final String apiKey = String.format(API_KEY_OF_DEVICE, AppSettings.getInstance().getApiKey().getKey());
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(chain -> {
            Request request = chain.request();
            // header() replaces any Authorization value the call itself set, so this key always
            // wins.
            Request.Builder okBuilder = request.newBuilder().header(sAuthorizationHeader, apiKey).method(request.method(), request.body());
            addDeviceHeaders(okBuilder);
            return chain.proceed(okBuilder.build());
        });
        addLoggingInterceptors(builder);
        return createRetrofitInterface(builder);
    }

    private static Retrofit.Builder getRetrofitBuilder() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Makes Gson write fields holding null as JSON null, for example {"a":null}, instead of
        // dropping them.
        gsonBuilder.serializeNulls();
        return new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()));
    }

    private static Retrofit.Builder getRetrofitBuilderWithoutSerializeNulls() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        return new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()));
    }

    /**
     * No client is set, so Retrofit uses a default OkHttpClient: no auth or device headers and
     * default timeouts.
     */
    public static Retrofit getRetrofit() {
        return getRetrofitBuilder()
                .build();
    }

    /**
     * Sends the device headers only, with no Authorization header.
     */
    public static SyncRestInterface getRegularSyncRestInterface() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        buildHttpClientTimeout(builder);
        builder.addInterceptor(chain -> {
            Request request = chain.request();
            Request.Builder okBuilder = request.newBuilder().method(request.method(), request.body());
            addDeviceHeaders(okBuilder);
            return chain.proceed(okBuilder.build());
        });
        addLoggingInterceptors(builder);
        return createRetrofitInterface(builder);
    }

    public static SyncRestInterface getAuthSyncRestInterface(final String googleGcmToken) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(chain -> {
            Request request = chain.request();
            Request.Builder okBuilder = request.newBuilder();
            // With a null token the push-token header is skipped, and the request keeps its method
            // and body because newBuilder copies them; device headers are added either way.
            if (googleGcmToken != null) {
                okBuilder.header(sXDevicePushToken, googleGcmToken).method(request.method(), request.body());
            }
            addDeviceHeaders(okBuilder);
            return chain.proceed(okBuilder.build());
        });
        addLoggingInterceptors(builder);
        return createRetrofitInterfaceWithoutSerializeNulls(builder);
    }

    public static SyncRestInterface getAuthSyncRestInterface(final ApiKey apiKey) {
        // A null apiKey throws NullPointerException here, when the factory runs, not when a
        // request is sent.
        final String authorizationApiKey = String.format(API_KEY_OF_DEVICE, apiKey.getKey());
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(chain -> {
            Request request = chain.request();
            Request.Builder okBuilder = request.newBuilder()
                    .header(sAuthorizationHeader, authorizationApiKey)
                    .method(request.method(), request.body());
            addDeviceHeaders(okBuilder);
            return chain.proceed(okBuilder.build());
        });
        addLoggingInterceptors(builder);
        return createRetrofitInterface(builder);
    }

    /**
     * Sends the same headers as getAuthSyncRestInterface(ApiKey); the only difference is that Gson
     * omits null fields.
     */
    public static SyncRestInterface getAuthSyncRestInterfaceWithoutSerializeNulls(final ApiKey apiKey) {
        final String authorizationApiKey = String.format(API_KEY_OF_DEVICE, apiKey.getKey());
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(chain -> {
            Request request = chain.request();
            Request.Builder okBuilder = request.newBuilder()
                    .header(sAuthorizationHeader, authorizationApiKey)
                    .method(request.method(), request.body());
            addDeviceHeaders(okBuilder);
            return chain.proceed(okBuilder.build());
        });
        addLoggingInterceptors(builder);
        return createRetrofitInterfaceWithoutSerializeNulls(builder);
    }

    /**
     * Uses the "Token %s" format and adds no device headers, so Authorization is the only header
     * this interceptor sets.
     */
    public static SyncRestInterface getOldAuthSyncRestInterface(final ApiKey apiKey) {
        final String authorizationApiKey = String.format(API_KEY_FORMAT_v3, apiKey.getKey());
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(chain -> {
            Request request = chain.request();
            return chain.proceed(request.newBuilder()
                    .header(sAuthorizationHeader, authorizationApiKey)
                    .method(request.method(), request.body())
                    .build());
        });
        addLoggingInterceptors(builder);
        return createRetrofitInterface(builder);
    }
}
