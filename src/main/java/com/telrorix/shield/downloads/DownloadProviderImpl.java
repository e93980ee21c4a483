/*
 * Keeps offline downloads on media3's DownloadManager, storing per-download metadata as AssetSpec
 * JSON in private preferences keyed by download id, and obtaining an offline Widevine licence
 * before a download is queued. Public calls return cold Observables whose work runs at
 * subscription on the subscriber's thread; changes to the manager are posted to its looper, while
 * reads go straight to its index. Manager callbacks feed the updates subject, helped by a
 * one-second progress ticker. Session values and caller headers merge into one map used by the
 * shared HTTP factory and by DRM callbacks.
 */
package com.telrorix.shield.downloads;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.dash.DashUtil;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.Requirements;
import androidx.media3.exoplayer.upstream.ParsingLoadable;

import com.google.gson.Gson;
import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.AssetSpec;
import com.telrorix.shield.downloads.entity.DiceShieldError;
import com.telrorix.shield.downloads.entity.DownloadState;
import com.telrorix.shield.downloads.entity.DownloadUpdateInfo;
import com.telrorix.shield.downloads.entity.Ok;
import com.telrorix.shield.downloads.manager.DlmWrapper;
import com.telrorix.shield.downloads.manager.ShieldDownloadService;
import com.telrorix.shield.drm.entity.ActionToken;

import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads on media3's download manager (see DlmWrapper). The server at the root URL describes a
 * programme (GET {root}/programmes/{id}?quality=&locale=: JSON with url, mimeType and drm, the
 * action token); what a download needs beyond the manager's own record is kept as its AssetSpec in
 * preferences. Changes to the manager are posted to its thread; the session's headers go with every
 * request, and a 401 from any of them tells the token's callback that the token expired.
 */
public class DownloadProviderImpl implements DownloadProvider, DownloadManager.Listener {

    /**
     * Any non-zero stop reason keeps media3 from downloading; pausing sets this one and resuming
     * sets STOP_REASON_NONE.
     */
    private static final int STOP_REASON_PAUSED = 1;
    private static final long PROGRESS_INTERVAL_MS = 1000;
    private static DownloadProviderImpl instance;

    private final Context context;
    private final DlmWrapper dlm;
    private final Handler handler;
    /**
     * AssetSpec JSON by download id: written by save, removed in onDownloadRemoved when media3
     * drops the download.
     */
    private final SharedPreferences specs;
    private final Gson gson = new Gson();
    /**
     * Hot subjects: a subscriber sees only events emitted after it subscribes; nothing is
     * replayed.
     */
    private final PublishSubject<DownloadUpdateInfo> updates = PublishSubject.create();
    private final PublishSubject<String> globalEvents = PublishSubject.create();
    /**
     * A single Runnable, so removeCallbacks can cancel the pending tick before another is posted.
     */
    private final Runnable progressTicker = this::tick;
    /**
     * headers holds only the caller's headers; requestHeaders is the merged map, built as a new
     * object by each applyHeaders rather than changed in place.
     */
    private final Map<String, String> headers = new HashMap<>();
    private Map<String, String> requestHeaders = new HashMap<>();
    private String rootUrl;
    private String username;
    private String token;
    private String deviceName;
    private Callback callback;

    private DownloadProviderImpl(Context context) {
        this.context = context;
        dlm = DlmWrapper.getInstance(context);
        // DownloadManager must be used on its application looper, so every manager change below is
        // posted here.
        handler = new Handler(dlm.manager.getApplicationLooper());
        specs = context.getSharedPreferences("shield_downloads", Context.MODE_PRIVATE);
        dlm.manager.addListener(this);
    }

    public static synchronized DownloadProviderImpl getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadProviderImpl(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void startService() {
        DownloadService.start(context, ShieldDownloadService.class);
    }

    /**
     * Replaces the session identity and all caller headers; a token callback from an earlier
     * setToken is kept.
     */
    @Override
    public void setup(String rootUrl, String username, String token, String deviceName, Map<String, String> headers) {
        this.rootUrl = rootUrl;
        this.username = username;
        this.token = token;
        this.deviceName = deviceName;
        setHeaders(headers);
    }

    @Override
    public void setToken(String token, Callback callback) {
        this.token = token;
        this.callback = callback;
        applyHeaders();
    }

    /**
     * Replaces the caller headers, whereas addHeaders merges into them and a name already present
     * takes the new value.
     */
    @Override
    public void setHeaders(Map<String, String> headers) {
        this.headers.clear();
        addHeaders(headers);
    }

    @Override
    public void addHeaders(Map<String, String> headers) {
        if (headers != null) {
            this.headers.putAll(headers);
        }
        applyHeaders();
    }

    @Override
    public void reset() {
        // Clears the session and all headers; the final applyHeaders leaves the HTTP factory with
        // an empty set of default properties.
        rootUrl = username = token = deviceName = null;
        callback = null;
        setHeaders(null);
    }

    private void applyHeaders() {
        Map<String, String> all = new HashMap<>(headers);
        // Session values go in after the caller's, so they win on a shared name: caller
        // Authorization x with token t sends Bearer t. Null session values add nothing.
        if (token != null) all.put("Authorization", "Bearer " + token);
        if (username != null) all.put("X-Username", username);
        if (deviceName != null) all.put("X-Device-Name", deviceName);
        requestHeaders = all;
        dlm.http.setDefaultRequestProperties(all);
    }

    @Override
    public Observable<String> getGlobalEventObservable() {
        return globalEvents;
    }

    @Override
    public Observable<DownloadUpdateInfo> getDownloadsObservable() {
        return updates;
    }

    @Override
    public Observable<List<AssetData>> getAllDownloads() {
        return Observable.fromCallable(() -> list(null));
    }

    @Override
    public Observable<AssetData> getDownload(String id) {
        // An unknown or null id emits NOT_FOUND.
        return Observable.fromCallable(() -> data(find(id)));
    }

    @Override
    public Observable<List<AssetData>> getDownloads(DownloadState state) {
        return Observable.fromCallable(() -> list(state));
    }

    @Override
    public Observable<Ok> updateExtraData(String id, String extraData) {
        // Reads, changes and rewrites the stored spec; a download never added gives NOT_FOUND.
        return ok(() -> {
            AssetSpec spec = spec(id);
            spec.extraData = extraData;
            save(spec);
        });
    }

    @Override
    public Observable<Ok> addDownload(AssetSpec assetSpec) {
        return ok(() -> {
            // The licence comes first, so a DRM failure throws before anything is saved or queued;
            // on success the spec holds the licence and expiry date.
            license(assetSpec, false);
            save(assetSpec);
            // The key set id goes into the request, so media3 keeps it with the download.
            DownloadRequest request = new DownloadRequest.Builder(assetSpec.id, Uri.parse(assetSpec.url))
                    .setMimeType(assetSpec.mimeType)
                    .setKeySetId(assetSpec.licence != null ? Base64.decode(assetSpec.licence, Base64.NO_WRAP) : null)
                    .build();
            // Posted, so Ok is emitted before the manager has the request; its progress comes
            // through the updates subject.
            handler.post(() -> dlm.manager.addDownload(request));
        });
    }

    @Override
    public Observable<Ok> addDownload(String programId, VideoQuality quality, Locale locale, String sourceTitle, String sourceImage, String sourceType, Map<String, String> extras, String contentMetadata) {
        // Deferred so the programme request runs per subscription; the fetch blocks, so this must
        // not be subscribed on the main thread.
        return Observable.defer(() -> {
            // Example: id 42 and locale en-GB give {root}/programmes/42?quality=<the enum's
            // name>&locale=en-GB.
            Uri uri = Uri.parse(rootUrl).buildUpon().appendPath("programmes").appendPath(programId)
                    .appendQueryParameter("quality", quality.name())
                    .appendQueryParameter("locale", locale.toLanguageTag()).build();
            AssetSpec spec = gson.fromJson(new String(fetch(uri), StandardCharsets.UTF_8), AssetSpec.class);
            // The server supplies url, mimeType and drm; the id and the caller's values below
            // overwrite anything it sent for those fields.
            spec.id = programId;
            spec.quality = quality;
            spec.locale = locale.toLanguageTag();
            spec.title = sourceTitle;
            spec.image = sourceImage;
            spec.type = sourceType;
            spec.extras = extras;
            spec.extraData = contentMetadata;
            return addDownload(spec);
        });
    }

    @Override
    public Observable<Ok> renewLicense(AssetSpec assetSpec) {
        // With renew, a stored licence is renewed at the licence server; with none stored, a new
        // one is downloaded.
        return ok(() -> {
            license(assetSpec, true);
            save(assetSpec);
        });
    }

    @Override
    public Observable<Ok> renewLicense(String id) {
        return Observable.defer(() -> renewLicense(spec(id)));
    }

    @Override
    public Observable<Ok> refreshExpiryDate(String id) {
        // renew is false, so a spec that already has a licence keeps the same key set and only
        // re-reads its remaining duration into expiryDate.
        return ok(() -> {
            AssetSpec spec = spec(id);
            license(spec, false);
            save(spec);
        });
    }

    @Override
    public Observable<Ok> resumeDownload(String id) {
        // spec(id) makes an unknown id fail with NOT_FOUND before anything is posted.
        return ok(() -> setStopReason(spec(id).id, Download.STOP_REASON_NONE));
    }

    @Override
    public Observable<Ok> resumeAllDownloads() {
        return ok(() -> setStopReason(null, Download.STOP_REASON_NONE));
    }

    @Override
    public Observable<Ok> pauseDownload(String id) {
        return ok(() -> setStopReason(spec(id).id, STOP_REASON_PAUSED));
    }

    @Override
    public Observable<Ok> pauseAllDownloads() {
        return ok(() -> setStopReason(null, STOP_REASON_PAUSED));
    }

    /**
     * Cancels the downloads not yet complete; finished ones stay.
     */
    @Override
    public Observable<Ok> cancelAllDownloads() {
        // Reads the index on the subscriber's thread, then posts one removal per unfinished
        // download, paused and failed ones included; each removal then clears its spec through
        // onDownloadRemoved.
        return ok(() -> {
            for (AssetData asset : list(null)) {
                if (asset.state != DownloadState.DOWNLOADED) {
                    handler.post(() -> dlm.manager.removeDownload(asset.id));
                }
            }
        });
    }

    @Override
    public Observable<Ok> removeDownload(String id) {
        return ok(() -> {
            spec(id);
            handler.post(() -> dlm.manager.removeDownload(id));
        });
    }

    @Override
    public void setWiFiOnlyDownloads(boolean wifiOnly) {
        // Unmetered network when Wi-Fi only, otherwise any network; posted like the other manager
        // changes.
        Requirements requirements = new Requirements(wifiOnly ? Requirements.NETWORK_UNMETERED : Requirements.NETWORK);
        handler.post(() -> dlm.manager.setRequirements(requirements));
    }

    @Override
    public HttpMediaDrmCallback createHttpMediaDrmCallback(String url, TransferListener transferListener) {
        // Takes the merged headers as they stand; applyHeaders later builds a new map, so a
        // callback made earlier keeps the headers of its time, including an old token.
        return new HttpMediaDrmCallback(url, new DefaultHttpDataSource.Factory()
                .setDefaultRequestProperties(requestHeaders)
                .setTransferListener(transferListener));
    }

    @Override
    public Observable<ActionToken> getOfflineActionToken(String id) {
        return Observable.fromCallable(() -> {
            // NOT_FOUND without a stored spec; a DRM error when the spec has no action token, as
            // for clear content.
            ActionToken drm = spec(id).drm;
            if (drm == null) {
                throw new DiceShieldError(DiceShieldError.DRM, "No action token for download " + id);
            }
            return drm;
        });
    }

    @Override
    public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
        // A 401 among the causes of a failure tells the token callback; other failures show only
        // in the reported state.
        if (finalException != null) {
            expired(finalException);
        }
        updates.onNext(info(download));
        if (download.state == Download.STATE_DOWNLOADING) {
            // Remove, then post, so several downloads starting together still leave one pending
            // tick rather than stacked tickers.
            handler.removeCallbacks(progressTicker);
            handler.postDelayed(progressTicker, PROGRESS_INTERVAL_MS);
        }
    }

    @Override
    public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
        // Once the spec is gone, spec() gives NOT_FOUND and data() builds from an empty object.
        specs.edit().remove(download.request.id).apply();
        updates.onNext(info(download));
    }

    @Override
    public void onWaitingForRequirementsChanged(DownloadManager downloadManager, boolean waitingForRequirements) {
        // Only entering the waiting state is announced; leaving it sends nothing.
        if (waitingForRequirements) {
            globalEvents.onNext(DiceShieldError.DOWNLOADS_PAUSED);
        }
    }

    /** Reports the progress of running downloads while any runs. */
    private void tick() {
        boolean running = false;
        for (Download download : dlm.manager.getCurrentDownloads()) {
            if (download.state == Download.STATE_DOWNLOADING) {
                running = true;
                updates.onNext(info(download));
            }
        }
        // Stops rescheduling when nothing runs; the next download entering STATE_DOWNLOADING
        // restarts it.
        if (running) {
            handler.postDelayed(progressTicker, PROGRESS_INTERVAL_MS);
        }
    }

    private void setStopReason(String id, int stopReason) {
        handler.post(() -> dlm.manager.setStopReason(id, stopReason));
    }

    private static Observable<Ok> ok(Action action) {
        return Observable.fromCallable(() -> {
            action.run();
            return new Ok();
        });
    }

    /** The manager's live record of a download (with its progress) or else its stored one. */
    private Download find(String id) throws IOException, DiceShieldError {
        // A null id gives NOT_FOUND without reading the index.
        Download download = id == null ? null : live(id, dlm.manager.getDownloadIndex().getDownload(id));
        if (download == null) {
            throw new DiceShieldError(DiceShieldError.NOT_FOUND, "No download with id " + id);
        }
        return download;
    }

    /**
     * Linear scan of the current downloads; when the id is not among them, the stored record,
     * possibly null, is returned.
     */
    private Download live(String id, Download stored) {
        for (Download download : dlm.manager.getCurrentDownloads()) {
            if (download.request.id.equals(id)) return download;
        }
        return stored;
    }

    private List<AssetData> list(DownloadState state) throws IOException {
        List<AssetData> assets = new ArrayList<>();
        try (DownloadCursor cursor = dlm.manager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download stored = cursor.getDownload();
                AssetData asset = data(live(stored.request.id, stored));
                if (state == null || asset.state == state) assets.add(asset);
            }
        }
        return assets;
    }

    /** The spec kept from when the download was added, until it is removed. */
    private AssetSpec spec(String id) throws DiceShieldError {
        // A null id or no stored JSON gives NOT_FOUND.
        String json = id == null ? null : specs.getString(id, null);
        if (json == null) {
            throw new DiceShieldError(DiceShieldError.NOT_FOUND, "No download with id " + id);
        }
        return gson.fromJson(json, AssetSpec.class);
    }

    private void save(AssetSpec spec) {
        specs.edit().putString(spec.id, gson.toJson(spec)).apply();
    }

    private AssetData data(Download download) {
        // Without a stored spec, as after removal, "{}" yields an AssetData holding only the
        // fields set below.
        AssetData asset = gson.fromJson(specs.getString(download.request.id, "{}"), AssetData.class);
        asset.id = download.request.id;
        asset.state = state(download.state);
        asset.progress = download.getPercentDownloaded();
        asset.bytesDownloaded = download.getBytesDownloaded();
        asset.size = download.contentLength;
        return asset;
    }

    private static DownloadUpdateInfo info(Download download) {
        return new DownloadUpdateInfo(download.request.id, state(download.state), download.getPercentDownloaded(), download.getBytesDownloaded());
    }

    private static DownloadState state(@Download.State int state) {
        // QUEUED, RESTARTING and DOWNLOADING all fall to the default; failed and removing both
        // read as NOT_DOWNLOADED.
        switch (state) {
            case Download.STATE_COMPLETED:
                return DownloadState.DOWNLOADED;
            case Download.STATE_STOPPED:
                return DownloadState.PAUSED;
            case Download.STATE_FAILED:
            case Download.STATE_REMOVING:
                return DownloadState.NOT_DOWNLOADED;
            default:
                return DownloadState.DOWNLOADING;
        }
    }

    private byte[] fetch(Uri uri) throws DiceShieldError {
        // The shared factory sends the session headers; the source is closed on every path.
        DataSource dataSource = dlm.http.createDataSource();
        try {
            dataSource.open(new DataSpec(uri));
            return DataSourceUtil.readToEnd(dataSource);
        } catch (IOException e) {
            // A 401 becomes TOKEN_EXPIRED, anything else SERVER.
            throw error(e);
        } finally {
            DataSourceUtil.closeQuietly(dataSource);
        }
    }

    private DiceShieldError error(IOException e) {
        return new DiceShieldError(expired(e) ? DiceShieldError.TOKEN_EXPIRED : DiceShieldError.SERVER, e.getMessage());
    }

    /** True, after telling the token's callback, when a request was refused for its token. */
    private boolean expired(Throwable error) {
        // Walks the cause chain, so a 401 wrapped in another exception still counts.
        for (Throwable e = error; e != null; e = e.getCause()) {
            if (e instanceof HttpDataSource.InvalidResponseCodeException && ((HttpDataSource.InvalidResponseCodeException) e).responseCode == 401) {
                // With no callback, which only setToken sets, it still returns true.
                if (callback != null) callback.onTokenExpired();
                return true;
            }
        }
        return false;
    }

    /**
     * Gets (or with renew, renews) the offline Widevine licence of a protected DASH or HLS stream from the
     * licence server its action token names, and reads how long it lasts. Clear streams need none;
     * this needs the device's DRM.
     */
    private void license(AssetSpec spec, boolean renew) throws Exception {
        // Clear content needs no licence; spec.licence is left as it is.
        if (spec.drm == null) {
            return;
        }
        byte[] keySetId = spec.licence != null ? Base64.decode(spec.licence, Base64.NO_WRAP) : null;
        // The manifest is read only when no licence exists; a stored one skips it.
        Format format = keySetId == null ? drmFormat(spec) : null;
        // Neither DASH nor HLS, or no DRM init data in the manifest: nothing to licence.
        if (keySetId == null && format == null) {
            return;
        }
        // Licence requests go to the action token's server URL with the merged headers current at
        // this call.
        OfflineLicenseHelper helper = new OfflineLicenseHelper(new DefaultDrmSessionManager.Builder()
                .build(createHttpMediaDrmCallback(spec.drm.getLicensingServerUrl(), null)), new DrmSessionEventListener.EventDispatcher());
        try {
            // Three cases: no key set downloads one, renew renews the stored one, otherwise the
            // stored one is kept.
            keySetId = keySetId == null ? helper.downloadLicense(format) : renew ? helper.renewLicense(keySetId) : keySetId;
            spec.licence = Base64.encodeToString(keySetId, Base64.NO_WRAP);
            // first is the licence's remaining seconds, turned into milliseconds from now: 86400 s
            // gives now plus 86,400,000 ms.
            spec.expiryDate = System.currentTimeMillis() + 1000 * helper.getLicenseDurationRemainingSec(keySetId).first;
        } catch (Exception e) {
            // Any failure becomes a DRM error; a null message reads as "null".
            throw new DiceShieldError(DiceShieldError.DRM, String.valueOf(e.getMessage()));
        } finally {
            helper.release();
        }
    }

    private Format drmFormat(AssetSpec spec) throws DiceShieldError {
        // Only HLS and DASH are examined; other types get null.
        boolean hls = MimeTypes.APPLICATION_M3U8.equals(spec.mimeType);
        if (!hls && !MimeTypes.APPLICATION_MPD.equals(spec.mimeType)) {
            return null;
        }
        DataSource dataSource = dlm.http.createDataSource();
        try {
            // For DASH, the format of the first period that carries DRM init data, or null.
            Format format = hls ? hlsDrmFormat(dataSource, Uri.parse(spec.url))
                    : DashUtil.loadFormatWithDrmInitData(dataSource, DashUtil.loadManifest(dataSource, Uri.parse(spec.url)).getPeriod(0));
            return format != null && format.drmInitData != null ? format : null;
        } catch (IOException e) {
            throw error(e);
        }
    }

    /** The DRM init data of the first key in the media playlist (a multivariant playlist's first), or null. */
    private static Format hlsDrmFormat(DataSource dataSource, Uri uri) throws IOException {
        HlsPlaylist playlist = ParsingLoadable.load(dataSource, new HlsPlaylistParser(), uri, C.DATA_TYPE_MANIFEST);
        if (playlist instanceof HlsMultivariantPlaylist) {
            HlsMultivariantPlaylist multivariant = (HlsMultivariantPlaylist) playlist;
            // A multivariant playlist is replaced by its first media playlist, parsed against it;
            // other variants are not examined.
            playlist = ParsingLoadable.load(dataSource, new HlsPlaylistParser(multivariant, null), multivariant.mediaPlaylistUrls.get(0), C.DATA_TYPE_MANIFEST);
        }
        // The first segment with DRM init data wins; none gives null, which is treated as clear
        // content.
        for (HlsMediaPlaylist.Segment segment : ((HlsMediaPlaylist) playlist).segments) {
            if (segment.drmInitData != null) return new Format.Builder().setDrmInitData(segment.drmInitData).build();
        }
        return null;
    }
}
