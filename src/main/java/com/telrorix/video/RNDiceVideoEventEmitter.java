/*
 * Sends player events from native code to the JavaScript side of one React Native view. Each
 * public method builds a WritableMap payload, or none, under a fixed event name and passes it to
 * receiveEvent. receiveEvent looks up the React context that is live at that moment and dispatches
 * through RCTEventEmitter, addressed to viewId. setViewId must be called with the view's tag
 * before events can reach the right component. Events is the list of names that
 * RNDorisPlayerViewManager exports to React, and the EVENT_PROP constants are the payload keys JS
 * reads.
 */
package com.telrorix.video;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import com.telrorix.video.dorisui.JsEventType;
import com.telrorix.video.dorisui.JsViewType;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

public class RNDiceVideoEventEmitter {
    /**
     * Event names exactly as JS receives them; the view manager exports only the names placed in
     * the Events array below.
     */
    private static final String EVENT_PROGRESS = "onVideoProgress";
    private static final String EVENT_ERROR = "onVideoError";
    private static final String EVENT_SEEK = "onSeekEvent";
    private static final String EVENT_BACK_BUTTON = "onBackButton";
    private static final String EVENT_REQUEST_PLAY_NEXT_SOURCE = "onRequestPlayNextSource";
    private static final String EVENT_REQUEST_HIGHLIGHT_URL = "onRequestHighlightUrl";
    private static final String EVENT_REQUEST_PLAYLIST_NEXT_PAGE = "onRequestPlaylistNextPage";
    private static final String EVENT_FULL_SCREEN_BUTTON = "onFullScreenButton";
    private static final String EVENT_PLAYBACK_QUALITY_CHANGED = "onPlaybackQualityChanged";
    private static final String EVENT_VIDEO_START = "onVideoStart";
    private static final String EVENT_VIDEO_ENDED = "onVideoEnded";
    private static final String EVENT_VIDEO_PAUSED = "onVideoPaused";
    private static final String EVENT_ANNOTATIONS_SWITCH_TOGGLED = "onAnnotationsSwitchToggled";
    private static final String EVENT_FAV_BUTTON = "onFavouriteButton";
    private static final String EVENT_INFO_BUTTON = "onInfoButton";
    private static final String EVENT_STATS_BUTTON = "onStatsButton";
    private static final String EVENT_TVX_BUTTON = "onTvxButton";
    private static final String EVENT_SHARE_BUTTON = "onShareButton";
    private static final String EVENT_VIDEO_ABOUT_TO_END = "onVideoAboutToEnd";
    private static final String EVENT_REQUIRE_AD_PARAMETERS = "onRequireAdParameters";
    private static final String EVENT_AD_STARTED = "onAdStarted";
    private static final String EVENT_AD_ENDED = "onAdEnded";
    private static final String EVENT_AD_PAUSE = "onAdPause";
    private static final String EVENT_AD_RESUME = "onAdResume";
    private static final String EVENT_BEHIND_LIVE_WINDOW_ERROR = "onBehindLiveWindowError";
    private static final String EVENT_AUDIO_TRACK_CHANGED = "onAudioTrackChanged";
    private static final String EVENT_SUBTITLE_TRACK_CHANGED = "onSubtitleTrackChanged";
    private static final String EVENT_PLAYLIST = "onPlaylistEvent";

    /**
     * Payload field names read on the JS side; renaming one changes the field JS must look for.
     */
    private static final String EVENT_PROP_CURRENT_DATE = "currentDate";
    private static final String EVENT_PROP_CURRENT_TIME = "currentTime";
    private static final String EVENT_PROP_PLAYABLE_DURATION = "playableDuration";
    private static final String EVENT_PROP_SEEKABLE_DURATION = "seekableDuration";
    private static final String EVENT_PROP_ERROR = "error";
    private static final String EVENT_PROP_ERROR_STRING = "errorString";
    private static final String EVENT_PROP_ERROR_EXCEPTION = "errorException";
    private static final String EVENT_PROP_DATE = "date";
    private static final String EVENT_PROP_IS_FULL_SCREEN = "isFullScreen";
    private static final String EVENT_PROP_IS_PAUSED = "isPaused";
    private static final String EVENT_PROP_IS_ANNOTATIONS_ON = "isAnnotationsOn";
    private static final String EVENT_PROP_IS_ABOUT_TO_END = "isAboutToEnd";
    private static final String EVENT_PROP_IS_BLOCKING = "isBlocking";
    private static final String EVENT_PROP_ID = "id";
    private static final String EVENT_PROP_TYPE = "type";
    private static final String EVENT_PROP_REQUEST_SOURCE_EVENT_TYPE = "requestSourceEventType";
    private static final String EVENT_PROP_LANGUAGE = "language";
    private static final String EVENT_PROP_SEEK_EVENT_TYPE = "seekEventType";
    private static final String EVENT_PROP_PLAYLIST_EVENT_TYPE = "playlistEventType";
    private static final String EVENT_PROP_PLAYBACK_QUALITY = "playbackQuality";
    private static final String EVENT_PROP_VIEW_TYPE = "viewType";
    private static final String EVENT_PROP_VIEW_TYPE_PIP = "isPIPActive";
    private static final String EVENT_PROP_VIEW_TYPE_BACKGROUNDED = "isBackgrounded";

    /**
     * RNDorisPlayerViewManager turns each entry into a direct-event registration whose
     * registrationName equals the name, so adding a name here makes a JS prop of that name
     * available, for example onVideoProgress.
     */
    public static final String[] Events = {
        EVENT_PROGRESS,
        EVENT_ERROR,
        EVENT_BACK_BUTTON,
        EVENT_REQUEST_PLAY_NEXT_SOURCE,
        EVENT_REQUEST_PLAYLIST_NEXT_PAGE,
        EVENT_VIDEO_START,
        EVENT_VIDEO_ENDED,
        EVENT_VIDEO_PAUSED,
        EVENT_FULL_SCREEN_BUTTON,
        EVENT_ANNOTATIONS_SWITCH_TOGGLED,
        EVENT_INFO_BUTTON,
        EVENT_FAV_BUTTON,
        EVENT_STATS_BUTTON,
        EVENT_TVX_BUTTON,
        EVENT_SHARE_BUTTON,
        EVENT_VIDEO_ABOUT_TO_END,
        EVENT_REQUIRE_AD_PARAMETERS,
        EVENT_AD_STARTED,
        EVENT_AD_ENDED,
        EVENT_AD_PAUSE,
        EVENT_AD_RESUME,
        EVENT_BEHIND_LIVE_WINDOW_ERROR,
        EVENT_AUDIO_TRACK_CHANGED,
        EVENT_SUBTITLE_TRACK_CHANGED,
        EVENT_SEEK,
        EVENT_PLAYLIST,
        EVENT_PLAYBACK_QUALITY_CHANGED,
        EVENT_REQUEST_HIGHLIGHT_URL,
    };

    /**
     * Used only to reach the application object in receiveEvent; emits go through the current
     * React context, not this one.
     */
    private final ReactContext context;
    /**
     * React tag of the target view. It stays View.NO_ID until setViewId runs, so events emitted
     * earlier are addressed to that tag.
     */
    private int viewId = View.NO_ID;

    public RNDiceVideoEventEmitter(ReactContext context) {
        this.context = context;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    /**
     * Does not report the view type.
     * Use progressChanged(double currentDate, double currentTime, double playableDuration, double seekableDuration, JsViewType viewType) instead.
     */
    @Deprecated()
    public void progressChanged(double currentDate, double currentTime, double playableDuration, double seekableDuration) {
        // Inputs are in milliseconds and are sent in seconds: a currentTime of 12500 becomes 12.5,
        // because a double divided by 1000L stays a double.
        WritableMap event = Arguments.createMap();
        event.putDouble(EVENT_PROP_CURRENT_DATE, currentDate / 1000L);
        event.putDouble(EVENT_PROP_CURRENT_TIME, currentTime / 1000L);
        event.putDouble(EVENT_PROP_PLAYABLE_DURATION, playableDuration / 1000L);
        event.putDouble(EVENT_PROP_SEEKABLE_DURATION, seekableDuration / 1000L);
        receiveEvent(EVENT_PROGRESS, event);
    }

    public void progressChanged(double currentDate, double currentTime, double playableDuration, double seekableDuration, JsViewType viewType) {
        WritableMap event = Arguments.createMap();
        event.putDouble(EVENT_PROP_CURRENT_DATE, currentDate / 1000L);
        event.putDouble(EVENT_PROP_CURRENT_TIME, currentTime / 1000L);
        event.putDouble(EVENT_PROP_PLAYABLE_DURATION, playableDuration / 1000L);
        event.putDouble(EVENT_PROP_SEEKABLE_DURATION, seekableDuration / 1000L);

        // The view type is nested as its own map under viewType, holding the picture-in-picture
        // and backgrounded flags; a null viewType throws here before anything is sent.
        WritableMap viewTypeMap = Arguments.createMap();
        viewTypeMap.putBoolean(EVENT_PROP_VIEW_TYPE_PIP, viewType.isPipActive());
        viewTypeMap.putBoolean(EVENT_PROP_VIEW_TYPE_BACKGROUNDED, viewType.isAppBackgrounded());
        event.putMap(EVENT_PROP_VIEW_TYPE, viewTypeMap);

        receiveEvent(EVENT_PROGRESS, event);
    }

    public void error(String errorString, Exception exception) {
        // Log.getStackTraceString returns an empty string for a null exception. No error event is
        // emitted only when there is neither an exception nor an errorString.
        String errorExceptionString = Log.getStackTraceString(exception);
        if(TextUtils.isEmpty(errorExceptionString) && TextUtils.isEmpty(errorString)) {
            return;
        }

        // The payload nests a map under error, so JS reads error.errorString and
        // error.errorException; when only one is present, the other may be null or empty.
        WritableMap error = Arguments.createMap();
        error.putString(EVENT_PROP_ERROR_STRING, errorString);
        error.putString(EVENT_PROP_ERROR_EXCEPTION, errorExceptionString);

        WritableMap event = Arguments.createMap();
        event.putMap(EVENT_PROP_ERROR, error);
        receiveEvent(EVENT_ERROR, event);
    }

    public void backPressed() {
        // Sends no payload at all (null), while most button events below send an empty map.
        receiveEvent(EVENT_BACK_BUTTON, null);
    }

    public void requestPlayNextSource(String id, String type, JsEventType.RequestSource requestSource) {
        WritableMap event = Arguments.createMap();
        event.putString(EVENT_PROP_ID, id);
        event.putString(EVENT_PROP_TYPE, type);
        // The enum constant's name is sent as the value, so renaming a RequestSource constant
        // changes the string JS compares against.
        event.putString(EVENT_PROP_REQUEST_SOURCE_EVENT_TYPE, requestSource.name());
        receiveEvent(EVENT_REQUEST_PLAY_NEXT_SOURCE, event);
    }

    public void requestHighlightUrl(String id, String type) {
        WritableMap event = Arguments.createMap();
        event.putString(EVENT_PROP_ID, id);
        event.putString(EVENT_PROP_TYPE, type);
        receiveEvent(EVENT_REQUEST_HIGHLIGHT_URL, event);
    }
    public void videoStart() {
        receiveEvent(EVENT_VIDEO_START, null);
    }

    public void videoEnded() {
        receiveEvent(EVENT_VIDEO_ENDED, null);
    }

    /**
     * Carries the new state, so both pausing and resuming reach JS through this one event.
     */
    public void videoPaused(boolean isPaused) {
        WritableMap event = Arguments.createMap();
        event.putBoolean(EVENT_PROP_IS_PAUSED, isPaused);
        receiveEvent(EVENT_VIDEO_PAUSED, event);
    }

    /**
     * An empty map rather than null, so JS gets an event object with no fields of its own.
     */
    public void requestPlayListNextPage() {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_REQUEST_PLAYLIST_NEXT_PAGE, event);
    }

    /**
     * Reports the requested full-screen state; this event does not change the view's layout by
     * itself.
     */
    public void fullScreenPressed(boolean isFullScreen) {
        WritableMap event = Arguments.createMap();
        event.putBoolean(EVENT_PROP_IS_FULL_SCREEN, isFullScreen);
        receiveEvent(EVENT_FULL_SCREEN_BUTTON, event);
    }

    public void annotationsSwitchToggled(boolean isAnnotationsOn) {
        WritableMap event = Arguments.createMap();
        event.putBoolean(EVENT_PROP_IS_ANNOTATIONS_ON, isAnnotationsOn);
        receiveEvent(EVENT_ANNOTATIONS_SWITCH_TOGGLED, event);
    }

    public void infoPressed() {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_INFO_BUTTON, event);
    }

    public void favouritePressed() {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_FAV_BUTTON, event);
    }

    public void statsPressed() {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_STATS_BUTTON, event);
    }

    public void tvxPressed() {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_TVX_BUTTON, event);
    }

    public void videoAboutToEnd(boolean isAboutToEnd) {
        WritableMap event = Arguments.createMap();
        event.putBoolean(EVENT_PROP_IS_ABOUT_TO_END, isAboutToEnd);
        receiveEvent(EVENT_VIDEO_ABOUT_TO_END, event);
    }

    /**
     * date is forwarded unchanged, unlike the progress times, which are divided by 1000.
     */
    public void requireAdParameters(double date, boolean isBlocking) {
        WritableMap event = Arguments.createMap();
        event.putDouble(EVENT_PROP_DATE, date);
        event.putBoolean(EVENT_PROP_IS_BLOCKING, isBlocking);
        receiveEvent(EVENT_REQUIRE_AD_PARAMETERS, event);
    }

    public void adBreakStarted() {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_AD_STARTED, event);
    }

    public void adBreakEnded() {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_AD_ENDED, event);
    }

    public void adPaused() {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_AD_PAUSE, event);
    }

    public void adResumed() {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_AD_RESUME, event);
    }

    public void behindLiveWindowError() {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_BEHIND_LIVE_WINDOW_ERROR, event);
    }

    /**
     * The language string is passed through as given; its format is whatever the caller supplies.
     */
    public void audioTrackChanged(@NonNull String language) {
        WritableMap event = Arguments.createMap();
        event.putString(EVENT_PROP_LANGUAGE, language);
        receiveEvent(EVENT_AUDIO_TRACK_CHANGED, event);
    }

    public void subtitleTrackChanged(@NonNull String language) {
        WritableMap event = Arguments.createMap();
        event.putString(EVENT_PROP_LANGUAGE, language);
        receiveEvent(EVENT_SUBTITLE_TRACK_CHANGED, event);
    }

    public void seekEvent(@NonNull JsEventType.Seek seekType) {
        WritableMap event = Arguments.createMap();
        // As with the other JsEventType values, the enum constant's name is what JS receives.
        event.putString(EVENT_PROP_SEEK_EVENT_TYPE, seekType.name());
        receiveEvent(EVENT_SEEK, event);
    }

    public void playlistEvent(@NonNull JsEventType.Playlist playlistType) {
        WritableMap event = Arguments.createMap();
        event.putString(EVENT_PROP_PLAYLIST_EVENT_TYPE, playlistType.name());
        receiveEvent(EVENT_PLAYLIST, event);
    }

    public void playbackQualityChanged(@NonNull PlaybackQuality quality) {
        WritableMap event = Arguments.createMap();
        // JS expects a lowercase name, so a constant named HIGH is sent as "high", whatever the
        // default locale.
        String qualityString = quality.name().toLowerCase(Locale.ROOT);
        event.putString(EVENT_PROP_PLAYBACK_QUALITY, qualityString);
        receiveEvent(EVENT_PLAYBACK_QUALITY_CHANGED, event);
    }

    public void sharePressed() {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_SHARE_BUTTON, event);
    }

    private void receiveEvent(String eventName, WritableMap data) {
        // Resolves the current React context on every emit rather than using the stored context.
        // That keeps events working after the React instance is recreated; while no instance is
        // current (reloading or destroyed) the event is dropped.
        ReactNativeHost reactNativeHost = ((ReactApplication) context.getApplicationContext()).getReactNativeHost();
        ReactContext reactContext = reactNativeHost.getReactInstanceManager().getCurrentReactContext();
        if (reactContext == null) {
            return;
        }
        // RCTEventEmitter.receiveEvent delivers to the component whose tag is viewId; data may be
        // null, as backPressed, videoStart and videoEnded pass.
        RCTEventEmitter jsModule = reactContext.getJSModule(RCTEventEmitter.class);
        jsModule.receiveEvent(viewId, eventName, data);
    }

    /**
     * A lint-only annotation (source retention) naming the event-name constants; receiveEvent's
     * eventName parameter is not annotated with it, so nothing checks it at compile or run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
        EVENT_PROGRESS,
        EVENT_ERROR,
        EVENT_SEEK,
        EVENT_BACK_BUTTON,
        EVENT_REQUEST_PLAY_NEXT_SOURCE,
        EVENT_REQUEST_HIGHLIGHT_URL,
        EVENT_VIDEO_START,
        EVENT_VIDEO_ENDED,
        EVENT_VIDEO_PAUSED,
        EVENT_ANNOTATIONS_SWITCH_TOGGLED,
        EVENT_INFO_BUTTON,
        EVENT_FAV_BUTTON,
        EVENT_STATS_BUTTON,
        EVENT_TVX_BUTTON,
        EVENT_VIDEO_ABOUT_TO_END,
        EVENT_REQUIRE_AD_PARAMETERS,
        EVENT_AD_STARTED,
        EVENT_AD_ENDED,
        EVENT_AD_PAUSE,
        EVENT_AD_RESUME,
        EVENT_BEHIND_LIVE_WINDOW_ERROR,
        EVENT_AUDIO_TRACK_CHANGED,
        EVENT_REQUEST_PLAYLIST_NEXT_PAGE,
        EVENT_PLAYLIST,
        EVENT_SUBTITLE_TRACK_CHANGED,
        EVENT_PLAYBACK_QUALITY_CHANGED,
        EVENT_FULL_SCREEN_BUTTON
    })
    @interface VideoEvents {}
}
