package com.telrorix.shield.downloads;

import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;

import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.AssetSpec;
import com.telrorix.shield.downloads.entity.DownloadState;
import com.telrorix.shield.downloads.entity.DownloadUpdateInfo;
import com.telrorix.shield.downloads.entity.Ok;
import com.telrorix.shield.drm.entity.ActionToken;

import io.reactivex.Observable;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Download operations are exposed as Observables and run only when subscribed. setup or setToken
 * supply the credentials the requests use, and reset clears the instance.
 */
public interface DownloadProvider {

    /**
     * Starts the download service.
     */
    void startService();

    /**
     * Setup the service authentication params.
     *
     * @param rootUrl    Base URL
     * @param username   Username credential
     * @param token      Mobile token credential
     * @param deviceName Device name
     * @param headers    Additional headers
     */
    void setup(String rootUrl, String username, String token, String deviceName, Map<String, String> headers);

    /**
     * Get a stream of global events related to download session actions.
     *
     * @return Stream of global events.
     */
    Observable<String> getGlobalEventObservable();

    /**
     * Get a stream of events when a download status changes or a download action happens.
     *
     * @return Stream of events when a download status changes.
     */
    Observable<DownloadUpdateInfo> getDownloadsObservable();

    /**
     * Gets a list of all existing downloads.
     *
     * @return List of all existing downloads.
     */
    Observable<List<AssetData>> getAllDownloads();

    /**
     * Gets a single download.
     *
     * @param id Id for the download.
     * @return Returns the download, identified by the passed Id.
     */
    Observable<AssetData> getDownload(String id);

    /**
     * Gets a list of all existing downloads by a specific state.
     *
     * @param state Get only downloads with this state.
     * @return List of downloads by the passed state.
     */
    Observable<List<AssetData>> getDownloads(DownloadState state);

    /**
     * Update the extra property of a download for a specific id
     *
     * @param id        Id for the download.
     * @param extraData New extra data
     * @return Result of the update.
     */
    Observable<Ok> updateExtraData(String id, String extraData);

    /**
     * Program download job. A program could contain several media downloads.
     *
     * @param assetSpec Specification of the asset to download.
     * @return Success of the request.
     */
    Observable<Ok> addDownload(AssetSpec assetSpec);

    /**
     * Program download job. A program could contain several media downloads.
     *
     * @param programId       Id from the program to download.
     * @param quality         Video quality.
     * @param locale          Preferred track language.
     * @param sourceTitle     Source title
     * @param sourceImage     Source image
     * @param sourceType      Source type
     * @param extras          Additional key-value data
     * @param contentMetadata extra string with metadata information
     * @return Success of the request.
     */
    Observable<Ok> addDownload(String programId, VideoQuality quality, Locale locale, String sourceTitle, String sourceImage, String sourceType, Map<String, String> extras, String contentMetadata);

    /**
     * Renew the license of a download.
     *
     * @param assetSpec Specification of the asset to download.
     * @return Result of the license renewal.
     */
    Observable<Ok> renewLicense(AssetSpec assetSpec);

    /**
     * Renew the license of a download.
     *
     * @param id Id of the asset.
     * @return Result of the license renewal.
     */
    Observable<Ok> renewLicense(String id);

    /**
     * Resumes a download.
     *
     * @param id Id of the asset.
     * @return Result of the resume.
     */
    Observable<Ok> resumeDownload(String id);

    /**
     * Resumes all paused downloads.
     *
     * @return Result of resuming the downloads.
     */
    Observable<Ok> resumeAllDownloads();

    /**
     * Pauses a download.
     *
     * @param id Id of the asset.
     * @return Result of the pause.
     */
    Observable<Ok> pauseDownload(String id);

    /**
     * Pauses all active downloads.
     *
     * @return Result of pausing the downloads.
     */
    Observable<Ok> pauseAllDownloads();

    /**
     * Cancels all downloads.
     *
     * @return Result of the cancellation.
     */
    Observable<Ok> cancelAllDownloads();

    /**
     * Removes a download.
     *
     * @param id Id of the asset.
     * @return Result of the removal.
     */
    Observable<Ok> removeDownload(String id);

    /**
     * Refreshes the expiry date of a download.
     *
     * @param id Id of the asset.
     * @return Result of the refresh.
     */
    Observable<Ok> refreshExpiryDate(String id);

    /**
     * Sets whether downloads are limited to Wi-Fi connections.
     *
     * @param wifiOnly True to download only over Wi-Fi, false otherwise.
     */
    void setWiFiOnlyDownloads(boolean wifiOnly);

    /**
     * Sets the authentication token.
     *
     * @param token    Token credential
     * @param callback Callback notified when the token expires
     */
    void setToken(String token, Callback callback);

    /**
     * Callbacks for token expiry.
     */
    interface Callback {
        /**
         * Called when the token passed to setToken has expired. Supply a fresh token through
         * setToken to continue.
         */
        void onTokenExpired();
    }

    /**
     * Set basic headers for all requests
     * @param headers Headers to be set
     */
    void setHeaders(Map<String, String> headers);

    /**
     * Adds headers to the requests.
     */
    void addHeaders(Map<String, String> headers);

    /**
     * Clears the instance of DownloadProvider
     */
    void reset();

    /**
     * Create HttpMediaDrmCallBack for offline token renewal.
     *
     * @param url              License server URL
     * @param transferListener Listener for the license transfer
     * @return The DRM callback.
     */
    HttpMediaDrmCallback createHttpMediaDrmCallback(String url, TransferListener transferListener);

    /**
     * Returns the DRM action token for the download with this id, as an Observable. An offline
     * license request, such as a renewal through createHttpMediaDrmCallback, can use this token.
     */
    Observable<ActionToken> getOfflineActionToken(String id);
}
