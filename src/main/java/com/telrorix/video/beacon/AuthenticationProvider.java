/*
 * Supplies an access token for beacon requests, using tokens kept in Storage. getToken reads the
 * stored auth and refresh tokens and fails if either is missing. On a fresh start it swaps the
 * stored token for a new one at the refresh endpoint; otherwise it returns the stored token with
 * no network call. Realm and API key for the refresh call are read from the same storage, and the
 * result is written back before it is emitted.
 */
package com.telrorix.video.beacon;

import android.util.Pair;

import com.telrorix.video.RNDiceAppContext;
import com.telrorix.video.beacon.api.AuthenticationAPI;
import com.telrorix.video.beacon.entity.RefreshTokenBody;
import com.telrorix.video.beacon.entity.RefreshTokenResponse;
import com.telrorix.video.beacon.entity.StoreKeys;
import com.telrorix.video.beacon.entity.VOID;

import io.reactivex.Observable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class AuthenticationProvider {

    private final static String TAG = "AuthenticationProvider";
    /**
     * Sent as the "app" header on every refresh request.
     */
    private final String appHeader = "dice";
    private final Storage storage;
    private final String baseUrl;

    public AuthenticationProvider(RNDiceAppContext context, String baseUrl) {
        this.baseUrl = baseUrl;
        storage = new Storage(context);
    }

    /**
     * Builds a new OkHttp client and Retrofit instance on each call, so nothing is shared between
     * refreshes; the logging interceptor at level NONE logs nothing. A "/" is appended because
     * Retrofit rejects a base URL that does not end in one.
     */
    private AuthenticationAPI getAuthAPI(){
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient customClient = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(this.baseUrl + "/")
                .client(customClient)
                .build();
        return retrofit.create(AuthenticationAPI.class);
    }

    /**
     * The null checks on the pair cover a missing key in storage, since getTokens maps absent keys
     * to null. Any missing token turns into a BeaconException rather than an empty emission.
     */
    public Observable<String> getToken(final boolean isFreshStart) {
        return getTokens().flatMap((Pair<String, String> tokens) -> {
            String globalToken = tokens != null ? tokens.first : null;
            String refresh = tokens != null ? tokens.second : null;

            if (globalToken == null || refresh == null) {
                return Observable.error(new BeaconException("Authentication error"));
            }

            if (isFreshStart) {
                return refreshToken(globalToken, refresh);
            }

            return Observable.just(globalToken);
        });
    }

    /**
     * Map.get gives null for a key the storage did not return, which getToken then reports as an
     * authentication error.
     */
    private Observable<Pair<String, String>> getTokens() {
        List<String> keys = Arrays.asList(StoreKeys.authToken.name(), StoreKeys.refresh.name());
        return storage.getKeys(keys).map((Map<String, String> tokens) -> {
            return new Pair<>(tokens.get(StoreKeys.authToken.name()), tokens.get(StoreKeys.refresh.name()));
        });
    }

    private Observable<VOID> removeTokensFromDefaults() {
        return storage.removeKeys(Arrays.asList(StoreKeys.authToken.name(), StoreKeys.refresh.name()));
    }

    private Observable<VOID> storeTokens(String token, String refresh) {
        Map<String, String> tokens = new HashMap<>();
        tokens.put(StoreKeys.authToken.name(), token);
        tokens.put(StoreKeys.refresh.name(), refresh);
        return storage.storeKeys(tokens);
    }

    /**
     * The old token is sent as a Bearer header, and the refresh token goes in the body with any
     * "Bearer " prefix stripped. For example, a stored refresh of "Bearer abc" is sent as "abc".
     */
    private Observable<String> refreshToken(final String oldToken, final String refresh) {
        List<String> keys = Arrays.asList(StoreKeys.realm.name(), StoreKeys.apiKey.name());
        return storage.getKeys(keys).flatMap((Map<String, String> tokens) -> {
            String realm = tokens.get(StoreKeys.realm.name());
            String apiKey = tokens.get(StoreKeys.apiKey.name());

            return getAuthAPI().refreshToken("Bearer " + oldToken, realm, apiKey, this.appHeader, new RefreshTokenBody(refresh.replace("Bearer ", "")))
                    .map(RefreshTokenResponse::getToken).onErrorResumeNext((throwable) -> {
                        if (throwable instanceof HttpException) {
                            HttpException ex = (HttpException) throwable;
                            // A 401 or 404 deletes both stored tokens, so the next getToken fails
                            // with an authentication error. After the deletion completes, the
                            // original HttpException is still passed on. A 429 falls back to the
                            // old token. Other status codes and non-HTTP errors pass through
                            // unchanged.
                            if (ex.code() >= 400 && ex.code() < 500) { // errors between 4xx
                                if (ex.code() == 401 || ex.code() == 404) { // not found or unauthorized
                                    return removeTokensFromDefaults().flatMap((a) -> Observable.error(throwable));
                                }
                                if (ex.code() == 429) { // use the older token
                                    return Observable.just(oldToken);
                                }
                            }
                        }
                        return Observable.error(throwable);
                    }).flatMap((newToken) -> { // store GlobalToken and refresh_token back in the storage
                        return storeTokens(newToken, refresh).map((a) -> newToken);
                    });
        });
    }
}
