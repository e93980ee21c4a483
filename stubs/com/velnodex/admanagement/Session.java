package com.velnodex.admanagement;

import com.velnodex.admanagement.net.HttpConnection;
import com.velnodex.admanagement.net.HttpRequest;
import com.velnodex.admanagement.net.HttpResponse;
import com.velnodex.admanagement.util.YoLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the SSAI SDK's session base class (the SDK is not served by any registry): the ad breaks parsed from
 * the session response, the playhead, the current break and advert, the state, result code and playback URL, and the
 * observer callbacks and beacons that {@link SessionSeekable} raises through it.
 */
public abstract class Session implements PlaybackEventHandler {

    /** Runs session requests, placeholder fetches and beacons one after another, off the caller's thread. */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "velnodex-session");
        thread.setDaemon(true);
        return thread;
    });

    public static class SessionProperties {
        private String mUserAgent;

        public static void setDebugFlags(int flags) {
            YoLog.setDebugFlags(flags);
        }

        public void setUserAgent(String userAgent) {
            mUserAgent = userAgent;
        }

        public String getUserAgent() {
            return mUserAgent;
        }

        public Map<String, String> getCustomHttpHeaders() {
            return Collections.emptyMap();
        }

        public int getRequestTimeout() {
            return 5000;
        }
    }

    public enum PlaybackMode { NONE, VOD, LIVE, DVRLIVE }

    public enum SessionState { NOT_INITIALISED, INITIALISED, NO_ANALYTICS, FAILED, SHUTDOWN }

    protected final List<AdBreak> mLinearAdBreaks = new CopyOnWriteArrayList<>();
    protected final List<AdBreak> mNonLinearAdBreaks = new CopyOnWriteArrayList<>();
    protected final List<AdBreak> mDisplayAdBreaks = new CopyOnWriteArrayList<>();
    protected final TrackingErrors mTrackingErrors = new TrackingErrors();
    protected final UnresolvedBreakErrors mUnresolvedBreakErrors = new UnresolvedBreakErrors();
    protected final List<String> mParsingErrors = new CopyOnWriteArrayList<>();

    private final SessionProperties mProperties;
    private final ReportsManager mReportsManager = new ReportsManager(this);
    private DefaultPlaybackPolicyHandler mPlaybackPolicyHandler;
    private volatile SessionState mState = SessionState.NOT_INITIALISED;
    private volatile int mResultCode;
    private volatile String mPlaybackUrl;
    private volatile String mIdentifier;
    private volatile AdBreak mCurrentAdBreak;
    private volatile Advert mCurrentAdvert;
    private volatile long mPlayhead;

    protected Session(SessionProperties sessionProperties) {
        mProperties = sessionProperties;
    }

    public abstract PlaybackMode getPlaybackMode();

    /* Parses a VMAP response into the session's breaks and completes the session. */
    abstract void parseAnalyticPayload(byte[] content);

    public SessionState getSessionState() {
        return mState;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public String getPlaybackUrl() {
        return mPlaybackUrl;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public AdBreak getCurrentAdBreak() {
        return mCurrentAdBreak;
    }

    public Advert getCurrentAdvert() {
        return mCurrentAdvert;
    }

    public List<AdBreak> getAdBreaks(AdBreak.BreakType type) {
        return Collections.unmodifiableList(type == AdBreak.BreakType.LINEAR ? mLinearAdBreaks
                : type == AdBreak.BreakType.NONLINEAR ? mNonLinearAdBreaks : mDisplayAdBreaks);
    }

    public void addAnalyticObserver(AnalyticEventObserver observer) {
        mReportsManager.addObserver(observer);
    }

    public void shutdown() {
        mReportsManager.removeObservers();
        mState = SessionState.SHUTDOWN;
    }

    @Override
    public void onPlaybackStart(long playhead) {
        onPlaybackStart();
        setPlayhead(playhead);
    }

    @Override
    public void onPlayheadUpdate(long playhead) {
        setPlayhead(playhead);
    }

    /** A skip, rewind, pause or resume fires the matching VAST beacon of the current active advert. */
    @Override
    public void onPlayerEvent(PlaybackEventHandler.PlayerEvent event, long playhead) {
        Advert advert = mCurrentAdvert;
        String name = event == PlayerEvent.ADVERT_SKIP ? "skip" : event == PlayerEvent.ADVERT_REWIND ? "rewind"
                : event == PlayerEvent.PAUSE ? "pause" : event == PlayerEvent.RESUME ? "resume" : null;
        if (advert != null && advert.isActive() && name != null) {
            mReportsManager.fireBeacon(advert.getTrackingReport(name), new ReportsManager.ReportingParams(playhead));
        }
    }

    protected void onPlaybackStart() {
        YoLog.trace("playbackStart");
    }

    /** The playhead that the last heartbeat recorded. */
    protected long getLastPlayed() {
        return mPlayhead;
    }

    protected long getPlayhead() {
        return mPlayhead;
    }

    protected void setPlayhead(long playhead) {
        mPlayhead = playhead;
    }

    protected AdBreak getAdBreakForPlayhead(long playhead) {
        for (AdBreak adBreak : mLinearAdBreaks) {
            if (adBreak.getStart() <= playhead && playhead < adBreak.getStart() + adBreak.getDuration()) {
                return adBreak;
            }
        }
        return null;
    }

    protected void setCurrentAdBreak(AdBreak adBreak) {
        mCurrentAdBreak = adBreak;
    }

    protected void setCurrentAdvert(Advert advert) {
        mCurrentAdvert = advert;
    }

    protected ReportsManager getReportsManager() {
        return mReportsManager;
    }

    protected void raiseTrackingErrors() {
        if (!mTrackingErrors.isEmpty()) {
            mReportsManager.raiseSessionErrorCallback(AnalyticEventObserver.SessionError.TRACKING_ERROR, this);
        }
    }

    protected void fireImpressionReport() {
        Advert advert = mCurrentAdvert;
        if (advert != null) {
            mReportsManager.fireBeacon(advert.getTrackingReport("impression"), new ReportsManager.ReportingParams(mPlayhead));
        }
    }

    /** Fires the timeline events of the current active advert that are due at this offset into it. */
    protected void signalTimelineTrackingEvents(long offsetMillis) {
        Advert advert = mCurrentAdvert;
        if (advert == null || !advert.isActive()) {
            return;
        }
        for (TrackingReport report : advert.takeDueReports(offsetMillis)) {
            mReportsManager.fireBeacon(report, new ReportsManager.ReportingParams(mPlayhead));
        }
    }

    protected void setPlaybackPolicyHandler(DefaultPlaybackPolicyHandler handler) {
        mPlaybackPolicyHandler = handler;
    }

    protected void setPlaybackUrl(String url) {
        mPlaybackUrl = url;
    }

    protected SessionProperties getSessionProperties() {
        return mProperties;
    }

    protected void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    protected List<String> getParsingErrorsList() {
        return mParsingErrors;
    }

    protected void completeWithStatus(SessionState state, int resultCode) {
        mResultCode = resultCode;
        mState = state;
    }

    /** The HTTP status of a failed response, or the connection's negative error code when there was none. */
    protected int getResponseErrorStatus(HttpResponse response) {
        return response.getStatus() != 0 ? response.getStatus() : response.getErrorCode();
    }

    /**
     * A JSON session response gives the playback URL and the URL of the session's VMAP, which is fetched and parsed
     * before this returns. A response that isn't JSON fails the session with -21.
     */
    protected void initialiseFromJsonResponse(HttpResponse response) {
        String analyticsUrl;
        try {
            JSONObject json = new JSONObject(new String(response.getContent(), StandardCharsets.UTF_8));
            setPlaybackUrl(json.optString("playbackUrl", getPlaybackUrl()));
            analyticsUrl = json.optString("analyticsUrl", null);
        } catch (JSONException e) {
            YoLog.e(Constant.getLogTag(), "Session response is not valid JSON: " + e.getMessage());
            completeWithStatus(SessionState.FAILED, -21);
            return;
        }
        if (analyticsUrl == null) {
            completeWithStatus(SessionState.NO_ANALYTICS, 0);
            return;
        }
        HttpRequest request = new HttpRequest(analyticsUrl, mProperties.getCustomHttpHeaders(), mProperties.getUserAgent(), mProperties.getRequestTimeout());
        HttpConnection.get(request, rsp -> {
            HttpResponse analytics = rsp.getPayload();
            if (analytics.isSuccess()) {
                parseAnalyticPayload(analytics.getContent());
            } else {
                completeWithStatus(SessionState.FAILED, getResponseErrorStatus(analytics));
            }
        });
    }
}
