/*
 * Exposes a download provider to React Native JavaScript as a native module named RNDiceShield.
 * Most bridged methods pass their arguments to the provider, subscribe to the reactive result it
 * returns, and settle the JavaScript promise: success resolves with null or JSON text, and failure
 * rejects with the DiceShieldError code when the error is of that type. Header and extras maps
 * arrive as ReadableMap and are flattened to string maps before they are passed on. Two
 * subscriptions held in fields turn provider updates into JavaScript events between
 * startDownloadsNotifications and stopDownloadsNotifications. The configuration methods return
 * nothing to JavaScript.
 */
package com.telrorix.shield;

import android.text.TextUtils;
import android.util.Log;

import com.telrorix.shield.downloads.DownloadProvider;
import com.telrorix.shield.downloads.DownloadProviderImpl;
import com.telrorix.shield.downloads.VideoQuality;
import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.DiceShieldError;
import com.telrorix.shield.downloads.entity.DownloadState;
import com.telrorix.shield.drm.entity.ActionToken;
import com.telrorix.shield.events.EventEmitter;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;

import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class RNDiceShieldModule extends ReactContextBaseJavaModule {

    /**
     * Obtained once in the constructor from DownloadProviderImpl.getInstance with the application
     * context, and used by every bridged method except getOnlineActionToken and getName.
     */
    private DownloadProvider downloadProvider;
    /**
     * Subscription that forwards download updates as events. It is null whenever notifications are
     * not running, and the start and stop methods rely on that to avoid subscribing twice.
     */
    private Disposable downloadsObservable;
    /**
     * Subscription to provider-wide events. Like downloadsObservable, it uses null to mean not
     * subscribed.
     */
    private Disposable globalEventObservable;

    public RNDiceShieldModule(ReactApplicationContext reactContext) {
        super(reactContext);
        downloadProvider = DownloadProviderImpl.getInstance(getReactApplicationContext());
    }

    @ReactMethod
    public void setup(String baseURL, String tokenURL, String tokenMediaId, String tokenUserId, ReadableMap headers) {
        downloadProvider.setup(baseURL, tokenURL, tokenMediaId, tokenUserId, convertToHashMap(headers));
    }

    @ReactMethod
    public void reset() {
        downloadProvider.reset();
    }

    @ReactMethod
    public void setToken(String token) {
        // The callback handed to the provider emits a "tokenExpired" event whose payload is the
        // token passed to this call, not any later one.
        downloadProvider.setToken(token, () -> new EventEmitter().dispatch(getReactApplicationContext(), "tokenExpired", token));
    }

    @ReactMethod
    public void setWiFiOnlyDownloads(Boolean downloadOnWifiOnly) {
        downloadProvider.setWiFiOnlyDownloads(downloadOnWifiOnly);
    }

    @ReactMethod
    public void setHeaders(ReadableMap headers) {
        downloadProvider.setHeaders(convertToHashMap(headers));
    }

    @ReactMethod
    public void addHeaders(ReadableMap headers) {
        downloadProvider.addHeaders(convertToHashMap(headers));
    }

    @ReactMethod
    public void getDownload(String id, Promise promise) {
        // Resolves with the asset serialized to a JSON string, so JavaScript must parse it. A
        // failure is rejected with the provider's error code, or with a null code when the error
        // is not a DiceShieldError.
        downloadProvider.getDownload(id).subscribe(assetData -> {
            promise.resolve(assetData.toJson());
        }, throwable -> {
            promise.reject(getErrorCode(throwable), throwable);
        });
    }

    @ReactMethod
    public void getDownloads(String downloadState, Promise promise) {

        DownloadState ds;

        // Matching ignores case, and any other value falls back to NOT_DOWNLOADED. For example,
        // "downloading" selects DOWNLOADING, while "paused" selects NOT_DOWNLOADED.
        switch (downloadState.toUpperCase()) {
            case "DOWNLOADED":
                ds = DownloadState.DOWNLOADED;
                break;
            case "DOWNLOADING":
                ds = DownloadState.DOWNLOADING;
                break;
            default:
                ds = DownloadState.NOT_DOWNLOADED;
        }

        downloadProvider.getDownloads(ds).subscribe(assets -> {
            // Each asset is pushed as a JSON string rather than a map, so JavaScript receives an
            // array of strings. An empty result resolves to an empty array.
            WritableArray objects = Arguments.createArray();
            for (AssetData assetData : assets) {
                objects.pushString(assetData.toJson());
            }
            promise.resolve(objects);
        }, throwable -> {
            promise.reject(getErrorCode(throwable), throwable);
        });
    }

    @ReactMethod
    public void getAllDownloads(Promise promise) {
        // Same conversion as getDownloads, but over assets in every state.
        downloadProvider.getAllDownloads().subscribe(assets -> {
            WritableArray objects = Arguments.createArray();
            for (AssetData assetData : assets) {
                objects.pushString(assetData.toJson());
            }
            promise.resolve(objects);
        }, throwable -> {
            promise.reject(getErrorCode(throwable), throwable);
        });
    }

    @ReactMethod
    public void startDownloadsNotifications() {
        // The null checks make repeated start calls harmless: a second call finds both
        // subscriptions already set and adds no listeners.
        if (downloadsObservable == null) {
            downloadsObservable = downloadProvider.getDownloadsObservable().subscribe(assetInfo -> {
                ReactApplicationContext context = getReactApplicationContext();
                new EventEmitter().dispatch(context, "downloadUpdate", assetInfo.toJson());
            });
        }

        if (globalEventObservable == null) {
            globalEventObservable = downloadProvider.getGlobalEventObservable().subscribe(errorCode -> {
                ReactApplicationContext context = getReactApplicationContext();

                // Only DOWNLOADS_PAUSED is forwarded, with the code itself as the payload. Any
                // other global code is received and dropped.
                if (DiceShieldError.DOWNLOADS_PAUSED.equals(errorCode)) {
                    new EventEmitter().dispatch(context, "downloadPaused", errorCode);
                }
            });
        }
    }

    @ReactMethod
    public void stopDownloadsNotifications() {
        if(downloadsObservable != null) {
            downloadsObservable.dispose();
        }
        // Clearing the fields after disposing is what allows a later startDownloadsNotifications
        // call to subscribe again.
        downloadsObservable = null;
        if(globalEventObservable != null) {
            globalEventObservable.dispose();
        }
        globalEventObservable = null;
    }

    @ReactMethod
    public void addDownload(String programId, String sourceImage, String videoQuality, String locale, String sourceTitle, String sourceType, ReadableMap extras, String contentMetadata, Promise promise) {
        HashMap<String, String> extrasMap = convertToHashMap(extras);
        try {
            // VideoQuality.valueOf throws IllegalArgumentException when the string is not an exact
            // constant name, such as a wrong case. That exception is thrown here, before the
            // provider's stream exists. Errors the stream emits later go to the error consumer
            // instead.
            downloadProvider.addDownload(programId, VideoQuality.valueOf(videoQuality), new Locale(locale), sourceTitle, sourceImage, sourceType, extrasMap, contentMetadata)
                    .subscribe(
                            ok -> {
                                promise.resolve(null);
                            }, throwable -> {
                                promise.reject(getErrorCode(throwable), throwable);
                            });
        } catch (IllegalArgumentException exception) {
            // This rejection carries no error code, unlike the stream failures, so JavaScript sees
            // the platform's default code for a bare throwable.
            promise.reject(exception);
        }
    }

    @ReactMethod
    public void updateExtraData(String id, String extraData, Promise promise) {
        downloadProvider.updateExtraData(id, extraData).subscribe(
                ok -> {
                    promise.resolve(null);
                }, throwable -> {
                    promise.reject(getErrorCode(throwable), throwable);
                });
    }

    @ReactMethod
    public void renewLicense(String id, Promise promise) {
        downloadProvider.renewLicense(id).subscribe(
                ok -> {
                    promise.resolve(null);
                }, throwable -> {
                    promise.reject(getErrorCode(throwable), throwable);
                });
    }

    @ReactMethod
    public void refreshExpiryDate(String id, Promise promise) {
        downloadProvider.refreshExpiryDate(id).subscribe(
                ok -> {
                    promise.resolve(null);
                }, throwable -> {
                    promise.reject(getErrorCode(throwable), throwable);
                });
    }

    @ReactMethod
    public void removeDownload(String id, Promise promise) {
        downloadProvider.removeDownload(id).subscribe(
                ok -> {
                    promise.resolve(null);
                }, throwable -> {
                    promise.reject(getErrorCode(throwable), throwable);
                });
    }

    @ReactMethod
    public void getOnlineActionToken(String id, String userId, String cdn, String projectId, String token, Promise promise) {
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(cdn) && !TextUtils.isEmpty(projectId) && !TextUtils.isEmpty(token)) {
            // Built locally without the provider. TextUtils.isEmpty treats null and "" alike, so
            // the promise is rejected if any one of the five values is missing or empty.
            promise.resolve(new ActionToken(id, userId, cdn, projectId, token).toJson());
        } else {
            promise.reject(new Throwable("Parameters cannot be empty"));
        }
    }

    @ReactMethod
    public void getOfflineActionToken(String id, Promise promise) {
        // The offline token comes from the provider for a stored download and is resolved as JSON
        // text, like the online token.
        downloadProvider.getOfflineActionToken(id).subscribe(actionTokenOffline -> {
            promise.resolve(actionTokenOffline.toJson());
        }, throwable -> {
            promise.reject(getErrorCode(throwable), throwable);
        });
    }

    @ReactMethod
    public void pauseDownload(String id, Promise promise) {
        // This method and the bulk pause, resume and cancel methods below all resolve with null on
        // success, so JavaScript only learns whether the call completed.
        downloadProvider.pauseDownload(id).subscribe(ok -> {
            promise.resolve(null);
        }, throwable -> {
            promise.reject(getErrorCode(throwable), throwable);
        });
    }

    @ReactMethod
    public void resumeDownload(String id, Promise promise) {
        downloadProvider.resumeDownload(id).subscribe(ok -> {
            promise.resolve(null);
        }, throwable -> {
            promise.reject(getErrorCode(throwable), throwable);
        });
    }

    @ReactMethod
    public void pauseAllDownloads(Promise promise) {
        downloadProvider.pauseAllDownloads().subscribe(ok -> {
            promise.resolve(null);
        }, throwable -> {
            promise.reject(getErrorCode(throwable), throwable);
        });
    }

    @ReactMethod
    public void resumeAllDownloads(Promise promise) {
        downloadProvider.resumeAllDownloads().subscribe(ok -> {
            promise.resolve(null);
        }, throwable -> {
            promise.reject(getErrorCode(throwable), throwable);
        });
    }

    @ReactMethod
    public void cancelAllDownloads(Promise promise) {
        downloadProvider.cancelAllDownloads().subscribe(ok -> {
            promise.resolve(null);
        }, throwable -> {
            promise.reject(getErrorCode(throwable), throwable);
        });
    }

    private static Map<String, String> convertToMap(ReadableMap headers) {
        return convertToHashMap(headers);
    }

    private static HashMap<String, String> convertToHashMap(ReadableMap headers) {
        // A null map, or a failure part way through, still yields a map. In the failure case, the
        // entries copied before the exception are kept. For example, {"Accept": "json", "debug":
        // true} becomes {"Accept": "json", "debug": "true"}.
        HashMap<String, String> headersMap = new HashMap<String, String>();
        try {
            if (headers != null) {
                HashMap<String, Object> map = headers.toHashMap();
                Set<Map.Entry<String, Object>> entrySet = map.entrySet();
                for (Map.Entry<String, Object> entry : entrySet) {
                    // Every value is flattened with toString(), so nested maps, arrays and numbers
                    // reach the provider as their string form; an entry with a null value is skipped.
                    if (entry.getValue() != null) {
                        headersMap.put(entry.getKey(), entry.getValue().toString());
                    }
                }
            }
        } catch (Exception ex) {
            // The exception is logged and swallowed, so callers such as setHeaders never see a
            // conversion failure.
            Log.e(RNDiceShieldModule.class.getName(), ex.getMessage(), ex);
        }
        return headersMap;
    }

    private static String getErrorCode(Throwable throwable) {
        // Only DiceShieldError carries a code. A null return makes reject fall back to the
        // bridge's default code while still attaching the throwable.
        if (throwable instanceof DiceShieldError) {
            return ((DiceShieldError) throwable).getCode();
        }

        return null;
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this name in NativeModules, so changing it breaks
        // every caller.
        return "RNDiceShield";
    }
}
