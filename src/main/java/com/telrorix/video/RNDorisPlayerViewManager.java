/*
 * Exposes the Doris player to React Native as the native component RNDReactNativeDiceVideo. It
 * creates a themed RNDorisPlayerView for each JS instance and exports the event names from
 * RNDiceVideoEventEmitter.Events as direct events. It also exports the translation string ids as
 * constants. Props flow through RNPropsParser into DorisPlayerView update calls. Imperative JS
 * commands are mapped to integer ids by getCommandsMap and dispatched in receiveCommand.
 */
package com.telrorix.video;

import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import androidx.media3.common.util.Log;

import com.telrorix.video.dorisui.DorisPlayerView;
import com.telrorix.video.dorisui.overlay.config.OverlayConfig;
import com.telrorix.video.dorisui.realm.RealmConfig;
import com.alletec.doris.custom.ui.SourceProperties;
import com.alletec.doris.custom.ui.entity.program.ProgramInfo;
import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class RNDorisPlayerViewManager extends ViewGroupManager<RNDorisPlayerView> {
    private static final String TAG = RNDorisPlayerViewManager.class.getName();

    private static final String PROP_VIDEO_DATA = "videoData";
    private static final String PROP_NOW_PLAYING = "nowPlaying";
    private static final String PROP_IS_FULL_SCREEN = "isFullScreen";
    private static final String PROP_HIGHLIGHT_URL = "highlightUrl";

    private final ReactApplicationContext reactApplicationContext;

    public RNDorisPlayerViewManager(ReactApplicationContext reactApplicationContext) {
        super();
        this.reactApplicationContext = reactApplicationContext;
    }

    @Override
    public String getName() {
        return "RNDReactNativeDiceVideo";
    }

    @Override
    protected RNDorisPlayerView createViewInstance(ThemedReactContext reactContext) {
        // Each view gets the DorisPlayerTheme by wrapping the themed React context, while keeping
        // the application context for app-wide access.
        RNDiceAppContext diceAppContext = new RNDiceAppContext(reactApplicationContext, new ContextThemeWrapper(reactContext, R.style.DorisPlayerTheme));
        return new RNDorisPlayerView(diceAppContext);
    }

    @Override
    public void onDropViewInstance(RNDorisPlayerView playerView) {
        // The player view is told first, so its own teardown runs before the base class releases
        // the view.
        playerView.onDropViewInstance();
        super.onDropViewInstance(playerView);
    }

    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Each entry becomes name -> {registrationName: name}, so JS subscribes with a prop named
        // exactly like the event, for example onVideoError.
        MapBuilder.Builder<String, Object> builder = MapBuilder.builder();
        for (String event : RNDiceVideoEventEmitter.Events) {
            builder.put(event, MapBuilder.of("registrationName", event));
        }
        return builder.build();
    }

    @Nullable
    @Override
    public Map<String, Object> getExportedViewConstants() {
        Map<String, Object> constants = new HashMap<>();
        Map<String, Object> translationConstants = new HashMap<>();
        // Only the keys matter here: every StringId name maps to null, telling JS which
        // translation ids exist.
        for (UiViewModel.UiTranslationViewModel.StringId stringId: UiViewModel.UiTranslationViewModel.StringId.values()) {
            translationConstants.put(stringId.name(), null);
        }
        constants.put("translations", translationConstants);
        return constants;
    }

    @ReactProp(name = PROP_VIDEO_DATA)
    public void setVideoData(RNDorisPlayerView playerView, @Nullable ReadableMap videoData) {
        Log.d(TAG, "Set video data");
        SourceProperties sourceProperties = RNPropsParser.parseVideoData(videoData);
        // An unparseable or null videoData prop leaves the current playback untouched.
        if (sourceProperties == null) {
            Log.d(TAG, "Couldn't parse video data");
            return;
        }

        // These are parsed before the URL check, but a skipped update discards them.
        OverlayConfig overlayConfig = RNPropsParser.parseOverlayConfig(videoData);
        RealmConfig realmConfig = RNPropsParser.parseRealmConfig(videoData);

        // TextUtils.equals treats two nulls as equal. Resending videoData with the same URL
        // therefore never restarts the player, even if titles, ads or overlay settings differ.
        if (TextUtils.equals(sourceProperties.source.url, playerView.currentSrcUrl)) {
            Log.d(TAG, "Same source URL, skip initialization");
            return;
        }

        // Recorded before init so the next prop update compares against the source now being
        // loaded.
        playerView.currentSrcUrl = sourceProperties.source.url;
        Log.d("====DEBUG====", String.format(
            "setVideoData " + "- title %s, mimeType %s, resumePosition %d, isYoSsai %b, isImaDai %b, adTag %s, midRoll %s, license %s, url %s",
            sourceProperties.metadata.title, sourceProperties.source.mimeType, sourceProperties.source.resumePosition, (sourceProperties.source.yossai != null), (sourceProperties.source.imaDai != null),
            sourceProperties.hasImaCsaiPreRoll() ? sourceProperties.source.imaCsai.preRollAdTagUri.toString() : "-", sourceProperties.hasImaCsaiMidRoll() ? sourceProperties.source.imaCsai.midRollAdTagUri.toString() : "-",
            sourceProperties.source.actionToken != null ? sourceProperties.source.actionToken.getLicensingServerUrl() : "-", sourceProperties.source.url));
        playerView.getPlayerView().init(sourceProperties, overlayConfig, realmConfig);
    }

    @ReactProp(name = PROP_IS_FULL_SCREEN, defaultBoolean = false)
    public void setIsFullScreen(RNDorisPlayerView playerView, boolean isFullScreen) {
        // Sent on every prop update, including the default false when JS omits isFullScreen.
        playerView.getPlayerView().updateFullScreen(isFullScreen);
    }

    @ReactProp(name = PROP_NOW_PLAYING)
    public void setNowPlaying(RNDorisPlayerView playerView, @Nullable ReadableMap nowPlaying) {
        ProgramInfo programInfo = RNPropsParser.parseNowPlaying(nowPlaying);
        // The parsed result is forwarded as is, including whatever parseNowPlaying returns for a
        // null prop.
        playerView.getPlayerView().updateProgramInfo(programInfo);
    }
    @ReactProp(name = PROP_HIGHLIGHT_URL)
    public void setHighlightUrl(RNDorisPlayerView playerView, @Nullable String highlightUrl) {
        playerView.getPlayerView().updateHighlightUrl(highlightUrl);
    }
    private static final int COMMAND_SEEK_TO_NOW = 1;
    private static final int COMMAND_SEEK_TO_TIMESTAMP = 2;
    private static final int COMMAND_SEEK_TO_POSITION = 3;
    private static final int COMMAND_REPLACE_AD_TAG_PARAMETERS = 4;
    private static final int COMMAND_LIMIT_SEEKABLE_RANGE = 5;

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // JS dispatches commands by these names; the integer ids are what receiveCommand switches
        // on, so the two must stay in sync.
        return MapBuilder.of(
            "seekToNow",                COMMAND_SEEK_TO_NOW,
            "seekToTimestamp",          COMMAND_SEEK_TO_TIMESTAMP,
            "seekToPosition",           COMMAND_SEEK_TO_POSITION,
            "replaceAdTagParameters",   COMMAND_REPLACE_AD_TAG_PARAMETERS,
            "limitSeekableRange",       COMMAND_LIMIT_SEEKABLE_RANGE
        );
    }

    @Override
    public void receiveCommand(RNDorisPlayerView root, int commandId, @Nullable ReadableArray args) {
        // A null argument array drops every command, including seekToNow, which reads no
        // arguments.
        if (args == null) {
            return;
        }

        DorisPlayerView dorisPlayerView = root.getPlayerView();
        // An unknown command id matches no case and is ignored.
        switch (commandId) {
            case COMMAND_SEEK_TO_NOW:
                dorisPlayerView.commandSeekToNow();
                break;
            case COMMAND_SEEK_TO_TIMESTAMP:
                String isoTime = args.getString(0);
                dorisPlayerView.commandSeekToTimestamp(isoTime);
                break;
            case COMMAND_SEEK_TO_POSITION:
                int positionSec = args.getInt(0);
                // JS sends whole seconds and the player takes milliseconds: 90 becomes 90000. The
                // product is an int, so positionSec must stay at or below 2147483 to fit.
                dorisPlayerView.commandSeekToPosition(positionSec * 1000);
                break;
            case COMMAND_REPLACE_AD_TAG_PARAMETERS:
                ReadableMap map = args.getMap(0);
                // The JS object is flattened to a HashMap of plain Java values before it reaches
                // the player.
                HashMap<String, Object> parameters = map.toHashMap();
                dorisPlayerView.commandReplaceAdTagParameters(parameters);
                break;
            case COMMAND_LIMIT_SEEKABLE_RANGE:
                // The first argument is a map that generateRange turns into the range passed to
                // the player.
                dorisPlayerView.commandLimitSeekableRange(RNPropsParser.generateRange(args.getMap(0)));
                break;
        }
    }
}
