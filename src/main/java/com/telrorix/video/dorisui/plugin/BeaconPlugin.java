/*
 * Reports viewing progress to a beacon service as a timed heartbeat loop driven by player
 * lifecycle callbacks: videoLoaded starts the loop, videoEnded stops it, and released stops it and
 * then sends one final request marked "last". Each tick reads the realm and API key from Storage,
 * gets a token from AuthenticationProvider and posts a body built from the latest playback
 * position; the server reply sets the delay to the next tick. A 401 gets one retry with a
 * refreshed token, while 403 or 409 end the loop and reach the BeaconListener. The subscription
 * field is the state start and stop share to keep one loop running.
 */
package com.telrorix.video.dorisui.plugin;

import android.util.Pair;

import androidx.media3.common.util.Log;

import com.telrorix.video.RNDiceAppContext;
import com.telrorix.video.beacon.AuthenticationProvider;
import com.telrorix.video.beacon.BeaconException;
import com.telrorix.video.beacon.Storage;
import com.telrorix.video.beacon.api.BeaconAPI;
import com.telrorix.video.beacon.entity.BeaconError;
import com.telrorix.video.beacon.entity.BeaconRequestBody;
import com.telrorix.video.beacon.entity.BeaconResponse;
import com.telrorix.video.beacon.entity.StoreKeys;
import com.alletec.doris.entity.VideoType;
import com.alletec.doris.plugin.Plugin;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Sends periodic heartbeat request to Beacon API.
 * Handle errors accordingly.
 */
public class BeaconPlugin implements Plugin {

    private static final String TAG = BeaconPlugin.class.getName();
    private final String beaconServiceUrl;
    private final String authServiceUrl;
    private final AuthenticationProvider authProvider;
    private final Storage storage;
    private final BeaconAPI endpoint;
    private final UUID cid;
    private final int contentId;
    private final BeaconListener listener;
    /**
     * Set once the heartbeat loop fails, after which released skips the final request.
     */
    private boolean skipLastBeaconRequest;
    /**
     * Seconds between heartbeats as last reported by the server; starts at 30 and is reused for
     * the mock response after a non-terminal error, so the pace stays the same.
     */
    private int lastHeartbeatIntervalSec = 30;
    /**
     * Construction time in epoch ms, sent unchanged in every request of this session.
     */
    private long startedAt;
    /**
     * Written by playback callbacks and read when each body is built, so each heartbeat carries
     * the position at the moment it fires.
     */
    private long currentPositionMs;
    /**
     * Null or disposed means no loop is running; start checks this before subscribing again.
     */
    private Disposable subscription;
    private boolean isLive;

    public BeaconPlugin(RNDiceAppContext context, boolean isLive, String contentId, UUID cid, Map<String, Object> beaconConfig, BeaconListener listener) {
        this.isLive = isLive;
        // Falls back to 0 when the id is not numeric.
        this.contentId = parseContentId(contentId);
        // A missing key yields null, and a non-String value makes the cast throw
        // ClassCastException.
        this.beaconServiceUrl = (String) beaconConfig.get("url");
        this.authServiceUrl = (String) beaconConfig.get("authUrl");

        startedAt = System.currentTimeMillis();

        authProvider = new AuthenticationProvider(context, authServiceUrl);
        storage = new Storage(context);
        // Must follow the beaconServiceUrl assignment, since createBeaconEndpoint reads it as the
        // base URL.
        endpoint = createBeaconEndpoint();
        this.cid = cid;
        this.listener = listener;

    }


    @Override
    public void videoLoaded(VideoType videoType) {
        start();
    }

    @Override
    public void videoEnded() {
        stop();
    }

    @Override
    public void released() {
        Log.d(TAG, "Released");
        stop();
        sendLastRequest();
    }

    @Override
    public void currentPlaybackTimeChanged(long windowStartTime, long currentPosition, long bufferedPosition, long seekableWindowSize) {
        this.currentPositionMs = currentPosition;
    }

    private void start() {
        Log.d(TAG, "Start beacon plugin");
        // Prevents a second loop when videoLoaded fires again while one is active.
        if (subscription == null || subscription.isDisposed()) {
            // The first tick fires after 5000 ms; later ticks are scheduled by pushing the server
            // interval into this subject.
            final BehaviorSubject<Integer> timerSubject = BehaviorSubject.createDefault(5000); // In milliseconds
            // switchMap drops any pending timer when a new delay arrives, so only one timer is
            // live; a response with interval 30 pushes 30000 and the next request goes out 30 s
            // later.
            timerSubject.switchMap(timeout -> Observable.timer(timeout, TimeUnit.MILLISECONDS))
                    .flatMap(intervalMs -> getKeys())
                    .flatMap(apiKeys -> authProvider.getToken(false).flatMap(token -> {
                                        final BeaconRequestBody requestBody = createBeaconRequestBody(false);
                                        // 403 and 409 propagate and end the loop, 401 retries once
                                        // with a forced token refresh whose own failure also ends
                                        // the loop, and any other error becomes a mock response so
                                        // ticking continues.
                                        return heartbeat(token, apiKeys, requestBody).onErrorResumeNext(error -> {
                                            if (shouldTerminate(error)) {
                                                return Observable.error(error);
                                            } else if (isAccessForbidden(error)) { // 401
                                                Log.d(TAG, "Access forbidden, refreshing token.");
                                                return authProvider.getToken(true).flatMap(refreshedToken -> heartbeat(refreshedToken, apiKeys, requestBody));
                                            }
                                            return Observable.fromCallable(() -> BeaconResponse.mock(lastHeartbeatIntervalSec));
                                        });
                                    }
                            )
                    ).observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Observer<BeaconResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // Keeping the disposable lets stop cancel the loop from outside.
                            subscription = d;
                        }

                        @Override
                        public void onNext(BeaconResponse beaconResponse) {
                            Log.d(TAG, "Beacon request sent: " + currentPositionMs);
                            lastHeartbeatIntervalSec = beaconResponse.getHeartbeatInterval();
                            // Converts seconds to milliseconds and schedules the next tick.
                            timerSubject.onNext(lastHeartbeatIntervalSec * 1000);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "Beacon error", e);
                            // Marks the session so released skips the final request; stop then
                            // disposes the loop.
                            skipLastBeaconRequest = true;
                            stop();
                            handleError(e);
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }
    }

    /**
     * When nothing is running this only logs, so repeated calls have no further effect.
     */
    private void stop() {
        Log.d(TAG, "Beacon plugin stop");
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
            subscription = null;
        }
    }

    /**
     * A one-shot request sent on release, skipped if the loop already failed.
     */
    private void sendLastRequest() {
        if (skipLastBeaconRequest) {
            return;
        }
        Log.d(TAG, "Send last beacon request");
        // Unlike the loop, only 401 is retried here and any other error is just logged, with no
        // mock fallback; the disposable is not kept, so stop cannot cancel it.
        getKeys().flatMap(apiKeys -> {
                    return authProvider.getToken(false).flatMap(token -> {
                                final BeaconRequestBody requestBody = createBeaconRequestBody(true);
                                return heartbeat(token, apiKeys, requestBody).onErrorResumeNext(error -> {
                                    if (isAccessForbidden(error)) { // 401
                                        Log.d(TAG, "Access forbidden, refreshing token.");
                                        return authProvider.getToken(true).flatMap(refreshedToken -> heartbeat(refreshedToken, apiKeys, requestBody));
                                    }
                                    return Observable.error(error);
                                });
                            }
                    );
                }
        ).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(beaconResponse -> Log.d(TAG, "Last beacon request was sent."), throwable -> Log.e(TAG, "Last beacon error:", throwable));
    }

    /**
     * Maps a terminal error to a listener code: HTTP 401, 403, 404 or 409 pass their status, other
     * HTTP codes are not reported, a BeaconException becomes 500 and any other throwable becomes
     * 0.
     */
    private void handleError(Throwable throwable) {
        if (throwable instanceof HttpException) {
            final HttpException exception = (HttpException) throwable;
            final boolean shouldTerminate = exception.code() == 401 || exception.code() == 403 || exception.code() == 404 || exception.code() == 409;
            if (shouldTerminate && listener != null) {
                listener.onBeaconError(BeaconError.error(exception.code()));
            }
        } else if (throwable instanceof BeaconException) {
            if (listener != null) {
                listener.onBeaconError(BeaconError.error(500));
            }
        } else {
            if (listener != null) {
                listener.onBeaconError(BeaconError.error(0));
            }
        }
    }

    /**
     * A 401 leads callers to retry once with a refreshed token.
     */
    private boolean isAccessForbidden(Throwable throwable) {
        return throwable instanceof HttpException && ((HttpException) throwable).code() == 401;
    }


    /**
     * Only 403 and 409 end the loop at once; 401 goes to the retry and other errors to the mock
     * response.
     */
    private boolean shouldTerminate(Throwable throwable) {
        if (throwable instanceof HttpException) {
            final HttpException exception = (HttpException) throwable;
            final int code = exception.code();
            return code == 403 || code == 409;
        }
        return false;
    }

    private BeaconRequestBody createBeaconRequestBody(boolean lastRequest) {
        // VOD sends the position in whole seconds, so 95400 ms gives 95; live sends null.
        final Integer mediaTime = !isLive ? (int) currentPositionMs / 1000 : null;
        // The final field is "last" only for the final request and null otherwise; the same
        // startedAt and cid tie every request to this session.
        return new BeaconRequestBody(isLive ? BeaconRequestBody.ACTION_LIVE : BeaconRequestBody.ACTION_VOD, startedAt, contentId, cid.toString(), mediaTime, lastRequest ? "last" : null);
    }

    private Observable<BeaconResponse> heartbeat(String token, Pair<String, String> keys, BeaconRequestBody beaconRequestBody) {
        // keys.first is the realm and keys.second the API key, in the order getKeys builds them.
        return endpoint.heartbeat("Bearer " + token, keys.first, keys.second, "dice", beaconRequestBody);
    }


    private BeaconAPI createBeaconEndpoint() {
        final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Level NONE means the interceptor logs nothing.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        final OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .build();

        // A slash is appended to the configured URL because Retrofit requires base URLs to end
        // with one.
        return new Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(beaconServiceUrl + "/")
                .client(client)
                .build().create(BeaconAPI.class);
    }

    private Observable<Pair<String, String>> getKeys() {
        // Reads realm and apiKey in one storage lookup and pairs them as (realm, apiKey) for
        // heartbeat.
        return storage.getKeys(Arrays.asList(StoreKeys.realm.name(), StoreKeys.apiKey.name())).map(map -> new Pair<>(map.get(StoreKeys.realm.name()), map.get(StoreKeys.apiKey.name()))).subscribeOn(Schedulers.io());
    }

    /**
     * Null or non-numeric ids throw inside parseInt and are caught, leaving 0 instead of failing
     * construction.
     */
    private int parseContentId(String contentId) {
        int intContentId = 0;
        try {
            intContentId = Integer.parseInt(contentId);
        } catch (Exception e) {

        }

        return intContentId;
    }

    /**
     * Receives the error code chosen by handleError when the heartbeat loop fails.
     */
    public interface BeaconListener {
        void onBeaconError(BeaconError beaconError);
    }
}
