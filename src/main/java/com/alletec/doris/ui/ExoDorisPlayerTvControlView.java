/*
 * Extends the media3 PlayerControlView into a D-pad driven TV controller. It adds a row of top
 * icon buttons, a live and DVR layout, a seek bar that can be mapped through a LimitedSeekRange, a
 * scrub position label, BIF thumbnail previews, a playlist row, and popups for tracks and info.
 * setPlayer moves one ComponentListener between players; its callbacks rebuild the track adapters
 * and recompute the DVR flag and the play or pause button. The base class feeds timeline positions
 * into onProgressUpdate, and the time bar feeds drags into the scrub callbacks; both decide
 * whether playback sits behind the live edge. Public setters store a value and call the matching
 * update method, and updateAll reapplies all of it on setPlayer, on attach and on show, because
 * updateNavigation does nothing while the view is hidden or detached. While a popup is open the
 * auto-hide timeout is off and the controls row is hidden until the popup is dismissed.
 */
package com.alletec.doris.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.res.ResourcesCompat;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.common.endeavor.LimitedSeekRange;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.TimeBar;
import androidx.media3.ui.TrackNameProvider;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.ExoDorisForwardPlayer;
import com.alletec.doris.ExoDorisTrackSelector;
import com.alletec.doris.internal.preview.BIFReader;
import com.alletec.doris.ui.bif.BifPreviewImageView;
import com.alletec.doris.ui.entity.Labels;
import com.alletec.doris.ui.entity.VideoTile;
import com.alletec.doris.ui.playlist.OnSelectionListener;
import com.alletec.doris.ui.playlist.PlaylistView;
import com.alletec.doris.ui.popup.InfoPopupWindow;
import com.alletec.doris.ui.popup.TracksPopupWindow;
import com.alletec.doris.ui.trackselection.ExoDorisTrackNameProvider;
import com.alletec.doris.ui.trackselection.TrackInfo;
import com.alletec.doris.ui.utils.DateTimeUtils;
import com.google.common.collect.ImmutableList;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Player control view for TV.
 */
public class ExoDorisPlayerTvControlView extends PlayerControlView implements
        PlayerControlView.ProgressUpdateListener, TimeBar.OnScrubListener {

    /**
     * Threshold for the behind-live-edge state: when seek bar duration minus position is more than
     * this many milliseconds, playback counts as behind. With duration 600,000 and position
     * 570,000 the gap is 30,000, so behind; at position 580,000 the gap is 20,000, so at the edge.
     */
    private static final int LIVE_BUFFER_MILLISECONDS = 25000;

    /**
     * Wishes for the optional buttons; XML attributes in the constructor override these defaults
     * and each setter reruns updateNavigation. Info, subtitle and audio language start as true,
     * yet the info button also needs a description and the tracks button needs tracks in its
     * adapters before it appears.
     */
    private boolean showFavoriteButton = false;
    private boolean showMoreVideosButton = false;
    private boolean showWatchlistButton = false;
    private boolean showReplayButton = false;
    private boolean showAnnotationsButton = false;
    private boolean showInfoButton = true;
    private boolean showStatsButton = false;
    private boolean showEpgButton = false;
    private boolean showSubtitleButton = true;
    private boolean showAudioLanguageButton = true;

    private String title = null;
    private String episodeTitle;
    private String description = null;
    /**
     * Program start and end; a zero in either keeps updateProgramDateRangeTextView from writing
     * the now-playing time.
     */
    private long startDate;
    private long endDate;
    private String dateFormat;
    private String channelLogoUrl = null;
    private Labels labels = null;
    private boolean isFavorite = false;
    /**
     * Together with hasDvrWindow this picks one of the three layouts in updateLiveUi: live with
     * DVR, live without DVR, or on-demand.
     */
    private boolean isLive = false;
    private boolean hasDvrWindow = false;
    private boolean showPlayPauseButton = true;
    /**
     * When non-null, positions and durations shown on the seek bar are mapped through this range,
     * and preview lookups map seek bar time back to timeline time.
     */
    @Nullable
    private LimitedSeekRange limitedSeekRange;
    /**
     * Set when a popup is shown and cleared in onDismiss; while either flag is true
     * updateControllerVisibility turns off the auto-hide timeout.
     */
    private boolean isInfoPopupWindowVisible = false;
    private boolean isTracksPopupWindowVisible = false;
    /**
     * True between onScrubStart and onScrubStop, so progress ticks from the player do not move the
     * scrub label or recompute the live-edge state mid-drag.
     */
    private boolean isScrubbing = false;
    /**
     * Last result of the live-edge test; updateSeekPopup reads it to hide the label during live
     * playback at the edge.
     */
    private boolean isBehindLiveEdge;
    /**
     * Kept in step with attach and detach because updateNavigation skips all its work while this
     * is false.
     */
    private boolean isAttachedToWindow;

    /**
     * Null until setThumbnailsPreviewUrl is called; while null no preview image is requested or
     * shown.
     */
    private BIFReader bifReader;
    private ExoDorisPlayerControlViewListener listener;

    private final ComponentListener componentListener;
    private final ImageView channelLogoImageView;
    private final TextView titleTextView;
    private final TextView episodeTitleTextView;
    private final TextView scrubPositionTextView;
    private final Handler hideSeekPopupHandler = new Handler();
    /**
     * Checks focus when it runs, not when it is posted, so if the seek bar regains focus during
     * the delay the label stays visible.
     */
    private final Runnable hideSeekPopupRunnable = new Runnable() {
        @Override
        public void run() {
            if (scrubPositionTextView != null && timeBar != null && !timeBar.isFocused()) {
                scrubPositionTextView.setVisibility(GONE);
            }
        }
    };
    private final DefaultTimeBar timeBar;
    private final ConstraintLayout goToLiveButton;
    private final TextView durationTextView;
    private final TextView remainingTimeTextView;
    private final TextView liveTextView;
    private final View nowPlayingContainer;
    private final TextView nowPlayingTextView;
    private final TextView nowPlayingTimeTextView;
    private final View playingLiveIndicator;
    private final LabeledImageView playButton;
    private final LabeledImageView pauseButton;
    private final LabeledImageView fastForwardButton;
    private final LabeledImageView rewindButton;
    private final LabeledImageView infoButton;
    private final LabeledImageView tracksButton;
    private final LabeledImageView epgButton;
    private final LabeledImageView annotationsButton;
    private final LabeledImageView statsButton;
    private final LabeledImageView favoriteButton;
    private final PlaylistView playlistView;
    private final BifPreviewImageView bifPreviewImageView;
    private final TrackNameProvider trackNameProvider;
    private final ViewGroup topIconsContainer;
    private final ViewGroup controlsContainer;
    private final com.alletec.doris.ui.trackselection.TrackSelectionAdapter textTrackSelectionAdapter;
    private final com.alletec.doris.ui.trackselection.TrackSelectionAdapter audioTrackSelectionAdapter;
    private final Guideline seekbarGuideline;
    private final RelativeLayout infoView;
    private final InfoPopupWindow infoPopup;
    private final ConstraintLayout tracksView;
    private final TracksPopupWindow tracksPopup;
    /**
     * Shared buffer and formatter reused by every Util.getStringForTime call in this view, so no
     * new builder is made per tick.
     */
    private final StringBuilder formatBuilder;
    private final Formatter formatter;
    /**
     * Reused window object that requestPreviewImage fills to read the live window's start time.
     */
    private final Timeline.Window window;
    /**
     * Set only when the player is an ExoDorisForwardPlayer; while null, initTrackSelectionAdapter
     * returns right after clearing both adapters.
     */
    private ExoDorisTrackSelector trackSelector;
    /**
     * Seek bar color for played progress and, at the live edge, for the whole bar; zero until
     * setPrimaryColor is called.
     */
    private int primaryColor;

    /**
     * Reads the button and text attributes from playbackAttrs, then looks up each child view by
     * id. Any lookup returns null when the inflated layout lacks that id, which is why later uses
     * check for null. Play and pause start INVISIBLE, so neither shows until
     * updatePlayPauseButtons picks one from the player state.
     */
    public ExoDorisPlayerTvControlView(
            Context context, @Nullable AttributeSet attrs, int defStyleAttr, @Nullable AttributeSet playbackAttrs) {
        super(context, attrs, defStyleAttr, playbackAttrs);
        if (playbackAttrs != null) {
            // The TypedArray is recycled in finally, so it is returned even when reading an
            // attribute throws.
            TypedArray styledAttrs =
                    context.getTheme().obtainStyledAttributes(playbackAttrs, R.styleable.ExoDorisPlayerControlView, 0, 0);
            try {
                showFavoriteButton = styledAttrs.getBoolean(R.styleable.ExoDorisPlayerControlView_show_favorite_button, showFavoriteButton);
                showMoreVideosButton = styledAttrs.getBoolean(R.styleable.ExoDorisPlayerControlView_show_more_videos_button, showMoreVideosButton);
                showWatchlistButton = styledAttrs.getBoolean(R.styleable.ExoDorisPlayerControlView_show_watchlist_button, showWatchlistButton);
                showReplayButton = styledAttrs.getBoolean(R.styleable.ExoDorisPlayerControlView_show_replay_button, showReplayButton);
                showAnnotationsButton = styledAttrs.getBoolean(R.styleable.ExoDorisPlayerControlView_show_annotations_button, showAnnotationsButton);
                showInfoButton = styledAttrs.getBoolean(R.styleable.ExoDorisPlayerControlView_show_info_button, showInfoButton);
                showStatsButton = styledAttrs.getBoolean(R.styleable.ExoDorisPlayerControlView_show_stats_button, showStatsButton);
                showEpgButton = styledAttrs.getBoolean(R.styleable.ExoDorisPlayerControlView_show_epg_button, showEpgButton);
                showSubtitleButton = styledAttrs.getBoolean(R.styleable.ExoDorisPlayerControlView_show_subtitle_button, showSubtitleButton);
                showAudioLanguageButton = styledAttrs.getBoolean(R.styleable.ExoDorisPlayerControlView_show_audio_language_button, showAudioLanguageButton);
                // getString gives null when the attribute is absent, and a null description keeps
                // the info button hidden through shouldShowInfoButton.
                title = styledAttrs.getString(R.styleable.ExoDorisPlayerControlView_title);
                description = styledAttrs.getString(R.styleable.ExoDorisPlayerControlView_description);
            } finally {
                styledAttrs.recycle();
            }
        }

        // The base class next and previous buttons stay hidden; nothing in this view drives them.
        setShowNextButton(false);
        setShowPreviousButton(false);

        componentListener = new ComponentListener();
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        window = new Timeline.Window();
        controlsContainer = findViewById(R.id.controlsContainer);
        channelLogoImageView = findViewById(R.id.channelLogoImageView);
        titleTextView = findViewById(R.id.titleTextView);
        episodeTitleTextView = findViewById(R.id.secondTitleTextView);
        durationTextView = findViewById(R.id.exo_duration);
        remainingTimeTextView = findViewById(R.id.exo_remaining_time);
        scrubPositionTextView = findViewById(R.id.scrubPositionTextView);
        liveTextView = findViewById(R.id.liveTextView);
        nowPlayingContainer = findViewById(R.id.nowPlayingContainer);
        nowPlayingTextView = findViewById(R.id.nowPlayingTextView);
        nowPlayingTimeTextView = findViewById(R.id.nowPlayingTimeTextView);
        playingLiveIndicator = findViewById(R.id.nowPlayingLiveIndicator);
        topIconsContainer = findViewById(R.id.topIconsContainer);
        playlistView = findViewById(R.id.playlistView);
        seekbarGuideline = findViewById(R.id.seekbar_guideline);

        bifPreviewImageView = findViewById(R.id.bifPreviewImageView);

        goToLiveButton = findViewById(R.id.liveConstraintLayout);
        if (goToLiveButton != null) {
            goToLiveButton.setOnFocusChangeListener(componentListener);
            goToLiveButton.setOnClickListener(componentListener);
        }

        timeBar = findViewById(R.id.exo_progress);
        if (timeBar != null) {
            // Posted so it runs after the bar is laid out; the false argument hides the scrubber
            // without animation, and it reappears only when the bar gains focus in onFocusChange.
            timeBar.post(() -> timeBar.hideScrubber(false));
            // Each D-pad press moves the scrubber by one sixtieth of the duration, e.g. one minute
            // per press on a one-hour item.
            timeBar.setKeyCountIncrement(60);
            timeBar.setOnFocusChangeListener(componentListener);
            // Routes drags and key seeks on the bar to this view's onScrubStart, onScrubMove and
            // onScrubStop.
            timeBar.addListener(this);
        }
        favoriteButton = findViewById(R.id.favoriteButton);
        if (favoriteButton != null) {
            favoriteButton.setOnClickListener(componentListener);
        }
        playButton = findViewById(R.id.exo_play);
        if (playButton != null) {
            playButton.setOnFocusChangeListener(componentListener);
            // Play and pause clicks go straight to media3's Util helpers;
            // ComponentListener.onClick has no branch for these two buttons.
            playButton.setOnClickListener(view -> Util.handlePlayButtonAction(getPlayer()));
        }
        pauseButton = findViewById(R.id.exo_pause);
        if (pauseButton != null) {
            pauseButton.setOnFocusChangeListener(componentListener);
            pauseButton.setOnClickListener(view -> Util.handlePauseButtonAction(getPlayer()));
        }
        fastForwardButton = findViewById(R.id.exo_ffwd);
        if (fastForwardButton != null) {
            fastForwardButton.setOnFocusChangeListener(componentListener);
            fastForwardButton.setOnClickListener(componentListener);
        }
        rewindButton = findViewById(R.id.exo_rew);
        if (rewindButton != null) {
            rewindButton.setOnFocusChangeListener(componentListener);
            rewindButton.setOnClickListener(componentListener);
        }
        infoButton = findViewById(R.id.infoButton);
        if (infoButton != null) {
            infoButton.setOnClickListener(componentListener);
            infoButton.setOnFocusChangeListener(componentListener);
        }
        tracksButton = findViewById(R.id.trackButton);
        if (tracksButton != null) {
            tracksButton.setOnClickListener(componentListener);
            tracksButton.setOnFocusChangeListener(componentListener);
        }
        epgButton = findViewById(R.id.epgButton);
        if (epgButton != null) {
            epgButton.setOnClickListener(componentListener);
            epgButton.setOnFocusChangeListener(componentListener);
        }
        annotationsButton = findViewById(R.id.annotationsButton);
        if (annotationsButton != null) {
            annotationsButton.setOnClickListener(componentListener);
            annotationsButton.setOnFocusChangeListener(componentListener);
        }
        statsButton = findViewById(R.id.statsButton);
        if (statsButton != null) {
            statsButton.setOnClickListener(componentListener);
            statsButton.setOnFocusChangeListener(componentListener);
        }
        textTrackSelectionAdapter = new com.alletec.doris.ui.trackselection.TextTrackSelectionAdapter();
        audioTrackSelectionAdapter = new com.alletec.doris.ui.trackselection.AudioTrackSelectionAdapter();

        // Both popups are built once with no parent and reused for every show; their dismissals
        // share ComponentListener.onDismiss.
        tracksView = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.tracks_window, null);
        tracksPopup = new TracksPopupWindow(tracksView, textTrackSelectionAdapter, audioTrackSelectionAdapter);
        tracksPopup.setOnDismissListener(componentListener);

        infoView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.info_window, null);
        infoPopup = new InfoPopupWindow(infoView);
        infoPopup.setOnDismissListener(componentListener);

        trackNameProvider = new ExoDorisTrackNameProvider(getResources());

        // Makes the base class call onProgressUpdate with each position tick.
        setProgressUpdateListener(this);
        setAnimationEnabled(false);
        if (playButton != null) {
            playButton.setVisibility(View.INVISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(View.INVISIBLE);
            // Posted so the focus request runs after the view is attached and laid out.
            pauseButton.post(() -> pauseButton.requestFocus());
        }
    }

    /**
     * The convenience constructors chain down to the four-argument one; the three-argument form
     * passes the same attrs as playbackAttrs, so the ExoDoris attributes come from the view's own
     * XML.
     */
    public ExoDorisPlayerTvControlView(Context context) {
        this(context, null);
    }

    public ExoDorisPlayerTvControlView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExoDorisPlayerTvControlView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, attrs);
    }

    /**
     * Returns early for the same player so the listener is not added twice. The listener is taken
     * off the old player before super.setPlayer swaps players and is added to the new one after.
     * trackSelector is reset before updateAll rebuilds the track lists from it.
     */
    @Override
    public void setPlayer(@Nullable Player player) {
        if (getPlayer() == player) {
            return;
        }

        if (getPlayer() != null) {
            getPlayer().removeListener(componentListener);
        }
        super.setPlayer(player);
        if (getPlayer() != null) {
            getPlayer().addListener(componentListener);
        }

        trackSelector = null;
        if (player instanceof ExoDorisForwardPlayer) {
            trackSelector = ((ExoDorisForwardPlayer) player).getTrackSelector();
        }

        updateAll();
    }

    public void setLimitedSeekRange(LimitedSeekRange range) {
        // The live flag is only touched when the old range or the new range is non-null. Passing
        // null twice leaves a flag set by setIsLive alone. The old value is read before the new one
        // replaces it.
        boolean hasRangeChanged = range != null || limitedSeekRange != null;
        limitedSeekRange = range;

        if (hasRangeChanged) {
            // The layout follows LimitedSeekRange.isUseLiveAsVod: when it reports true for the new
            // range the on-demand layout is used, otherwise the live one.
            setIsLive(!LimitedSeekRange.isUseLiveAsVod(range));
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set before updateAll so that updateNavigation, which skips while detached, applies the
        // stored button state now.
        isAttachedToWindow = true;
        updateAll();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttachedToWindow = false;
    }

    /**
     * Rebuilds both adapters from the track selector's current mapping. Both are cleared first, so
     * stale tracks vanish even when there is no player, selector or mapping yet. Text renderers
     * are gathered only while the policy handler reports subtitles enabled. Each gathered renderer
     * index is passed along with its track list so that a selection can reach the right renderer.
     */
    private void initTrackSelectionAdapter() {
        textTrackSelectionAdapter.clear();
        audioTrackSelectionAdapter.clear();

        if (getPlayer() == null || trackSelector == null) {
            return;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }

        List<TrackInfo> subtitleTrackInfoList = new ArrayList<>();
        List<TrackInfo> audioTrackInfoList = new ArrayList<>();

        List<Integer> subtitleRendererIndices = new ArrayList<>();
        List<Integer> audioRendererIndices = new ArrayList<>();

        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if ((mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_TEXT)
                    && trackSelector.getTrackPolicyHandler().isSubtitleEnabled()) {
                gatherTrackInfoForAdapter(mappedTrackInfo, i, subtitleTrackInfoList);
                subtitleRendererIndices.add(i);
            } else if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_AUDIO) {
                gatherTrackInfoForAdapter(mappedTrackInfo, i, audioTrackInfoList);
                audioRendererIndices.add(i);
            }
        }

        // The callbacks read listener at selection time, so a listener set after the adapters were
        // built still receives the choice.
        textTrackSelectionAdapter.init(getContext(), trackSelector, subtitleRendererIndices, subtitleTrackInfoList, mappedTrackInfo, tracksPopup, C.TRACK_TYPE_TEXT,
                selected -> {
                    if (listener != null) {
                        listener.onSubtitleSelected(selected);
                    }
                });
        audioTrackSelectionAdapter.init(getContext(), trackSelector, audioRendererIndices, audioTrackInfoList, mappedTrackInfo, tracksPopup, C.TRACK_TYPE_AUDIO,
                selected -> {
                    if (listener != null) {
                        listener.onAudioSelected(selected);
                    }
                });
    }

    /**
     * First finds the label of the player's first selected track group of this renderer's type.
     * Then it walks the renderer's groups, keeping one entry per distinct label and marking the
     * entry whose label matches. With group labels en, en and de, and de selected, the list gets
     * en for group 0, unselected, and de for group 2, selected; the second en is dropped. Only
     * format 0 of each group is read.
     */
    private void gatherTrackInfoForAdapter(MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
                                           int renderIndex, List<TrackInfo> trackInfoList) {

        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(renderIndex);
        int trackType = mappedTrackInfo.getRendererType(renderIndex);

        String selectedThirdPartyTrackLabel = null;
        // checkNotNull holds here because the only caller, initTrackSelectionAdapter, returns
        // early when there is no player.
        ImmutableList<Tracks.Group> trackGroupList = Assertions.checkNotNull(getPlayer()).getCurrentTracks().getGroups();
        for (int i = 0; i < trackGroupList.size(); i++) {
            Tracks.Group tracks = trackGroupList.get(i);
            if (tracks.isSelected() && tracks.getType() == trackType) {
                selectedThirdPartyTrackLabel = getLanguageOrLabelString(trackType, tracks.getTrackFormat(0));
                break;
            }
        }

        Set<String> trackLabels = new HashSet<>();
        for (int i = 0; i < trackGroups.length; i++) {
            TrackGroup trackGroup = trackGroups.get(i);
            Format format = trackGroup.getFormat(0);

            String languageOrLabelString = getLanguageOrLabelString(trackType, format);

            if (trackLabels.add(languageOrLabelString)) { // returns false if label already exists
                boolean selected = selectedThirdPartyTrackLabel != null && selectedThirdPartyTrackLabel.equals(languageOrLabelString);

                trackInfoList.add(new TrackInfo(renderIndex, i, languageOrLabelString, format.language, selected));
            }
        }
    }

    /**
     * For text and audio the label wins unless it is empty, then the language is used. A value
     * that is still null, and any other track type, falls back to the track name provider. A track
     * with an empty label and language fr yields fr; one with neither yields the provider's name.
     */
    private String getLanguageOrLabelString(int trackType, Format format) {
        String languageOrLabelString = null;
        if (trackType == C.TRACK_TYPE_TEXT || trackType == C.TRACK_TYPE_AUDIO) {
            languageOrLabelString = TextUtils.isEmpty(format.label) ? format.language : format.label;
        }
        if (languageOrLabelString == null) {
            languageOrLabelString = trackNameProvider.getTrackName(format);
        }
        return languageOrLabelString;
    }

    /**
     * A null URL is ignored, so the previous logo stays.
     */
    public void setChannelLogo(String channelLogoUrl) {
        if (channelLogoUrl == null) {
            return;
        }

        this.channelLogoUrl = channelLogoUrl;
        updateChannelLogo();
    }

    public void setTitle(String title) {
        this.title = title;
        updateTitleTextView();
    }

    public void setEpisodeTitle(String episodeTitle) {
        this.episodeTitle = episodeTitle;
        updateEpisodeTitleTextView();
    }

    public void setDescription(String description) {
        this.description = description;
        updateDescriptionTextView();
    }

    /**
     * Not part of updateAll, so the range text is written only from here.
     */
    public void setProgramDateRange(long startDate, long endDate, String dateFormat) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.dateFormat = dateFormat;

        updateProgramDateRangeTextView();
    }

    public void setLabels(Labels labels) {
        this.labels = labels;
        updateLabels();
    }

    /**
     * Each call builds a new reader for the given URL, replacing any earlier one.
     */
    public void setThumbnailsPreviewUrl(String thumbnailsPreviewUrl) {
        this.bifReader = new BIFReader(thumbnailsPreviewUrl);
    }

    /**
     * Set the video tiles to be shown in the playlist view.
     *
     * @param videoTiles List of video tiles.
     */
    public void setMoreVideosTiles(List<VideoTile> videoTiles) {
        // Does nothing on a null or empty list or when the layout lacks the playlist or guideline,
        // so the guideline keeps its layout value.
        if (videoTiles == null || videoTiles.isEmpty()) {
            return;
        }

        if (playlistView == null || seekbarGuideline == null) {
            return;
        }

        // D-pad down from the four transport buttons now goes to the playlist row.
        if (playButton != null) {
            playButton.setNextFocusDownId(R.id.playlistView);
        }
        if (pauseButton != null) {
            pauseButton.setNextFocusDownId(R.id.playlistView);
        }
        if (fastForwardButton != null) {
            fastForwardButton.setNextFocusDownId(R.id.playlistView);
        }
        if (rewindButton != null) {
            rewindButton.setNextFocusDownId(R.id.playlistView);
        }

        // The same params object is mutated again by the focus animation below; setLayoutParams is
        // called each time so the layout picks up the change.
        final ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) seekbarGuideline.getLayoutParams();
        params.guideEnd = 305;
        seekbarGuideline.setLayoutParams(params);

        playlistView.setOnSelectionListener(new OnSelectionListener() {
            @Override
            public void onFocusChanged(boolean hasFocus) {
                // On focus the guideline end animates from 305 to 563, and back from 563 to 305 on
                // focus loss, moving the guideline and everything constrained to it on every
                // frame.
                ValueAnimator widthAnimator = ValueAnimator.ofInt(hasFocus ? 305 : 563, hasFocus ? 563 : 305);
                widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        params.guideEnd = (int) animation.getAnimatedValue();
                        seekbarGuideline.setLayoutParams(params);
                    }
                });
                widthAnimator.start();
            }

            @Override
            public void onSelected(VideoTile videoTile) {
                videoTileClicked(videoTile);
            }
        });
        playlistView.setVideoTiles(videoTiles);
        playlistView.setVisibility(View.VISIBLE);
    }

    /**
     * Applies the layout at once; unlike updateNavigation, updateLiveUi runs even while the view
     * is hidden or detached.
     */
    public void setIsLive(boolean isLive) {
        this.isLive = isLive;
        updateLiveUi();
    }

    /**
     * Unplayed and buffered parts take the live unplayed color; in live mode,
     * updateBehindLiveEdgeUi recolors the bar on each progress tick.
     */
    public void setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;

        if (timeBar != null) {
            timeBar.setPlayedColor(primaryColor);
            timeBar.setUnplayedColor(getResources().getColor(R.color.seek_bar_live_un_played_color));
            timeBar.setBufferedColor(getResources().getColor(R.color.seek_bar_live_un_played_color));
        }
    }

    /**
     * Each show setter stores the flag and reruns updateNavigation, which has no effect until the
     * view is visible and attached; the next updateAll applies the stored flag then.
     */
    public void setShowFavoriteButton(boolean showFavoriteButton) {
        this.showFavoriteButton = showFavoriteButton;
        updateNavigation();
    }

    public void setShowMoreVideosButton(boolean showMoreVideosButton) {
        this.showMoreVideosButton = showMoreVideosButton;
        updateNavigation();
    }

    public void setShowWatchlistButton(boolean showWatchlistButton) {
        this.showWatchlistButton = showWatchlistButton;
        updateNavigation();
    }

    public void setShowReplayButton(boolean showReplayButton) {
        this.showReplayButton = showReplayButton;
        updateNavigation();
    }

    public void setShowAnnotationsButton(boolean showAnnotationsButton) {
        this.showAnnotationsButton = showAnnotationsButton;
        updateNavigation();
    }

    public void setShowInfoButton(boolean showInfoButton) {
        this.showInfoButton = showInfoButton;
        updateNavigation();
    }

    public void setShowStatsButton(boolean showStatsButton) {
        this.showStatsButton = showStatsButton;
        updateNavigation();
    }

    public void setShowEpgButton(boolean showEpgButton) {
        this.showEpgButton = showEpgButton;
        updateNavigation();
    }

    @Override
    public void setShowSubtitleButton(boolean showSubtitleButton) {
        this.showSubtitleButton = showSubtitleButton;
        updateNavigation();
    }

    public void setShowAudioLanguageButton(boolean showAudioLanguageButton) {
        this.showAudioLanguageButton = showAudioLanguageButton;
        updateNavigation();
    }

    /**
     * Swaps the drawable at once; unlike the show setters, this is not gated on visibility.
     */
    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
        updateFavoriteButton();
    }

    public DefaultTimeBar getTimeBar() {
        return timeBar;
    }

    /**
     * The timeout is set before super.show, so the hide timer that show starts matches the popup
     * state. updateAll runs after, so updateNavigation sees the view as visible. Focus for live
     * without DVR is handled last, once the layout reflects the live state.
     */
    @Override
    public void show() {
        updateControllerVisibility();
        super.show();
        updateAll();
        handleFocusForNonDvrLiveStreams();
    }

    @Override
    public void hide() {
        // Dismissing a showing popup fires onDismiss, which clears its flag and restores the
        // controls row for the next show.
        super.hide();
        dismissTracksPopupWindow();
        dismissInfoPopupWindow();
    }

    // Without a DVR window there is no seek bar, so focus goes to the top icons.
    private void handleFocusForNonDvrLiveStreams() {
        if (!isLive || hasDvrWindow) {
            return;
        }

        if (topIconsContainer == null) {
            return;
        }

        if (!topIconsContainer.hasFocus()) {
            topIconsContainer.requestFocus();

            // Points each top icon's D-pad down at itself, so with no seek bar or transport row
            // below, focus cannot leave the icon row downward.
            for (int i = 0; i < topIconsContainer.getChildCount(); i++) {
                View child = topIconsContainer.getChildAt(i);
                child.setNextFocusDownId(child.getId());
            }
        }
    }

    public boolean isInfoPopupWindowVisible() {
        return isInfoPopupWindowVisible;
    }

    public boolean isTracksPopupWindowVisible() {
        return isTracksPopupWindowVisible;
    }

    public void setExoDorisPlayerControlViewListener(ExoDorisPlayerControlViewListener listener) {
        this.listener = listener;
    }

    public void dismissInfoPopupWindow() {
        infoPopup.dismiss();
    }

    public void dismissTracksPopupWindow() {
        tracksPopup.dismiss();
    }

    /**
     * Applies the flag to the known children as well, but only to those visible and enabled at the
     * moment of the call; hidden ones keep their previous focusability.
     */
    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        setViewFocusable(timeBar, focusable);
        setViewFocusable(favoriteButton, focusable);
        setViewFocusable(playButton, focusable);
        setViewFocusable(pauseButton, focusable);
        setViewFocusable(fastForwardButton, focusable);
        setViewFocusable(rewindButton, focusable);
        setViewFocusable(infoButton, focusable);
        setViewFocusable(tracksButton, focusable);
        setViewFocusable(epgButton, focusable);
        setViewFocusable(annotationsButton, focusable);
        setViewFocusable(statsButton, focusable);
    }

    private void setViewFocusable(View view, boolean focusable) {
        if (view == null) {
            return;
        }

        if (isViewVisibleAndEnabled(view)) {
            view.setFocusable(focusable);
        }
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        super.setFocusableInTouchMode(focusableInTouchMode);
        setViewFocusableInTouchMode(timeBar, focusableInTouchMode);
        setViewFocusableInTouchMode(favoriteButton, focusableInTouchMode);
        setViewFocusableInTouchMode(playButton, focusableInTouchMode);
        setViewFocusableInTouchMode(pauseButton, focusableInTouchMode);
        setViewFocusableInTouchMode(fastForwardButton, focusableInTouchMode);
        setViewFocusableInTouchMode(rewindButton, focusableInTouchMode);
        setViewFocusableInTouchMode(infoButton, focusableInTouchMode);
        setViewFocusableInTouchMode(tracksButton, focusableInTouchMode);
        setViewFocusableInTouchMode(epgButton, focusableInTouchMode);
        setViewFocusableInTouchMode(annotationsButton, focusableInTouchMode);
        setViewFocusableInTouchMode(statsButton, focusableInTouchMode);
    }

    private void setViewFocusableInTouchMode(View view, boolean focusableInTouchMode) {
        if (view == null) {
            return;
        }

        if (isViewVisibleAndEnabled(view)) {
            view.setFocusableInTouchMode(focusableInTouchMode);
        }
    }

    /**
     * INVISIBLE and GONE both count as not visible.
     */
    private boolean isViewVisibleAndEnabled(View view) {
        if (view == null) {
            return false;
        }

        return view.getVisibility() == VISIBLE && view.isEnabled();
    }

    /**
     * Updates all the UI components based on current states.
     */
    void updateAll() {
        // updateNavigation sets the tracks button from the adapters' old contents;
        // updateTrackLists then rebuilds the adapters and sets the button again from the new ones.
        // The program date range is not refreshed here.
        updateNavigation();
        updateTrackLists();
        updateChannelLogo();
        updateTitleTextView();
        updateEpisodeTitleTextView();
        updateDescriptionTextView();
        updateLabels();
        updateLiveUi();
        updateControllerVisibility();
        updateFavoriteButton();
    }

    private void updateNavigation() {
        // Every visibility and focus change below waits until the view is both shown and attached;
        // the stored flags are applied by the next updateAll.
        if (!isVisible() || !isAttachedToWindow) {
            return;
        }

        updateButton(favoriteButton, showFavoriteButton);
        updateButton(infoButton, shouldShowInfoButton());
        updateButton(tracksButton, shouldShowTracksButton());
        updateButton(epgButton, showEpgButton);
        updateButton(annotationsButton, showAnnotationsButton);
        updateButton(statsButton, showStatsButton);

        // D-pad down from the seek bar goes to whichever of play or pause is showing; with neither
        // showing, the previous target is left in place.
        if (timeBar != null) {
            if (isViewVisibleAndEnabled(playButton)) {
                timeBar.setNextFocusDownId(R.id.exo_play);
            } else if (isViewVisibleAndEnabled(pauseButton)) {
                timeBar.setNextFocusDownId(R.id.exo_pause);
            }
        }

        // The playlist's D-pad up mirrors the same choice, so focus returns to the transport
        // button that is visible.
        if (isViewVisibleAndEnabled(playButton)) {
            if (playlistView != null) {
                playlistView.setNextFocusUpId(R.id.exo_play);
            }
        } else if (isViewVisibleAndEnabled(pauseButton)) {
            if (playlistView != null) {
                playlistView.setNextFocusUpId(R.id.exo_pause);
            }
        }
    }

    private void updateTrackLists() {
        initTrackSelectionAdapter();
        updateButton(tracksButton, shouldShowTracksButton());
    }

    private boolean shouldShowInfoButton() {
        return showInfoButton && description != null;
    }

    private boolean shouldShowTracksButton() {
        return shouldShowSubtitleButton() || shouldShowAudioLanguageButton();
    }

    /**
     * Subtitles need one entry to be offered, but audio needs two, since a single audio track
     * leaves nothing to pick. One audio track and no subtitles therefore hides the tracks button.
     */
    private boolean shouldShowSubtitleButton() {
        return showSubtitleButton && textTrackSelectionAdapter.getItemCount() > 0;
    }

    private boolean shouldShowAudioLanguageButton() {
        return showAudioLanguageButton && audioTrackSelectionAdapter.getItemCount() > 1;
    }

    private void updateButton(View button, boolean visible) {
        if (button == null) {
            return;
        }

        button.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Runs on every updateAll, so Picasso reloads the current URL into the view each time, even
     * before setChannelLogo has given one.
     */
    private void updateChannelLogo() {
        if (channelLogoImageView != null) {
            Picasso.get().load(channelLogoUrl).into(channelLogoImageView);
        }
    }

    /**
     * The title also goes to the info popup, so that step runs even when the layout has no title
     * text view.
     */
    private void updateTitleTextView() {
        if (titleTextView != null) {
            titleTextView.setText(title);
        }

        infoPopup.setTitle(title);
    }

    private void updateEpisodeTitleTextView() {
        if (episodeTitleTextView != null) {
            episodeTitleTextView.setText(episodeTitle);
        }
    }

    private void updateDescriptionTextView() {
        infoPopup.setDescription(description);
    }

    /**
     * Writes nothing when either date is zero, so the view keeps any earlier text.
     */
    private void updateProgramDateRangeTextView() {
        if (nowPlayingTimeTextView != null && startDate != 0 && endDate != 0) {
            nowPlayingTimeTextView.setText(DateTimeUtils.formatProgramTime(startDate, endDate, dateFormat));
        }
    }

    /**
     * Without labels nothing changes and the layout's own texts stay. The tracks button's spoken
     * description uses the subtitles label, while its visible label uses the audio-and-subtitles
     * one. The live label is upper-cased with the default locale.
     */
    private void updateLabels() {
        if (labels == null) {
            return;
        }

        if (playButton != null) {
            playButton.setContentDescription(labels.getPlayLabel());
            playButton.setLabel(controlsContainer, labels.getPlayLabel());
        }
        if (pauseButton != null) {
            pauseButton.setContentDescription(labels.getPauseLabel());
            pauseButton.setLabel(controlsContainer, labels.getPauseLabel());
        }
        if (liveTextView != null) {
            liveTextView.setText(labels.getLiveLabel().toUpperCase());
        }
        if (favoriteButton != null) {
            favoriteButton.setContentDescription(labels.getFavoriteLabel());
            favoriteButton.setLabel(controlsContainer, labels.getFavoriteLabel());
        }
        if (tracksButton != null) {
            tracksButton.setContentDescription(labels.getSubtitlesLabel());
            tracksButton.setLabel(controlsContainer, labels.getAudioAndSubtitlesLabel());
        }
        if (rewindButton != null) {
            rewindButton.setContentDescription(labels.getRewindLabel());
            rewindButton.setLabel(controlsContainer, labels.getRewindLabel());
        }
        if (fastForwardButton != null) {
            fastForwardButton.setContentDescription(labels.getFastForwardLabel());
            fastForwardButton.setLabel(controlsContainer, labels.getFastForwardLabel());
        }
        if (infoButton != null) {
            infoButton.setContentDescription(labels.getInfoLabel());
            infoButton.setLabel(controlsContainer, labels.getInfoLabel());
        }
        if (epgButton != null) {
            epgButton.setContentDescription(labels.getEpgLabel());
            epgButton.setLabel(controlsContainer, labels.getEpgLabel());
        }
        if (annotationsButton != null) {
            annotationsButton.setContentDescription(labels.getAnnotationsLabel());
            annotationsButton.setLabel(controlsContainer, labels.getAnnotationsLabel());
        }
        if (statsButton != null) {
            statsButton.setContentDescription(labels.getStatsLabel());
            statsButton.setLabel(controlsContainer, labels.getStatsLabel());
        }
    }

    /**
     * Live with DVR shows the seek bar and transport buttons but no duration or remaining time,
     * and leaves the go-to-live button to updateBehindLiveEdgeUi. Live without DVR hides the seek
     * bar, go-to-live and the transport buttons. On-demand shows the seek bar, both times and the
     * transport buttons, and hides the logo, go-to-live and now-playing.
     */
    private void updateLiveUi() {
        if (isLive && hasDvrWindow) {
            if (timeBar != null) {
                timeBar.setVisibility(VISIBLE);
            }
            if (durationTextView != null) {
                durationTextView.setVisibility(GONE);
            }
            if (remainingTimeTextView != null) {
                remainingTimeTextView.setVisibility(GONE);
            }
            if (channelLogoImageView != null) {
                channelLogoImageView.setVisibility(VISIBLE);
            }
            if (nowPlayingContainer != null) {
                nowPlayingContainer.setVisibility(VISIBLE);
            }

            setShowPlayPauseButton(true);
            setShowRewindButton(true);
            setShowFastForwardButton(true);
        } else if (isLive) {
            if (timeBar != null) {
                timeBar.setVisibility(GONE);
            }
            if (durationTextView != null) {
                durationTextView.setVisibility(GONE);
            }
            if (remainingTimeTextView != null) {
                remainingTimeTextView.setVisibility(GONE);
            }
            if (channelLogoImageView != null) {
                channelLogoImageView.setVisibility(VISIBLE);
            }
            if (goToLiveButton != null) {
                goToLiveButton.setVisibility(GONE);
            }
            if (nowPlayingContainer != null) {
                nowPlayingContainer.setVisibility(VISIBLE);
            }

            setShowPlayPauseButton(false);
            setShowRewindButton(false);
            setShowFastForwardButton(false);
        } else {
            if (timeBar != null) {
                timeBar.setVisibility(VISIBLE);
            }
            if (durationTextView != null) {
                durationTextView.setVisibility(VISIBLE);
            }
            if (remainingTimeTextView != null) {
                remainingTimeTextView.setVisibility(VISIBLE);
            }
            if (channelLogoImageView != null) {
                channelLogoImageView.setVisibility(GONE);
            }
            if (goToLiveButton != null) {
                goToLiveButton.setVisibility(GONE);
            }
            if (nowPlayingContainer != null) {
                nowPlayingContainer.setVisibility(GONE);
            }

            setShowPlayPauseButton(true);
            setShowRewindButton(true);
            setShowFastForwardButton(true);
        }
    }

    private void updateFavoriteButton() {
        if (favoriteButton == null) {
            return;
        }

        if (isFavorite) {
            favoriteButton.setImageDrawable(
                    ResourcesCompat.getDrawable(getResources(), R.drawable.ic_favorite_selector, null));
        } else {
            favoriteButton.setImageDrawable(
                    ResourcesCompat.getDrawable(getResources(), R.drawable.ic_favorite_outline_selector, null));
        }
    }

    /**
     * Does nothing for on-demand. Behind the edge with DVR, go-to-live shows, the now-playing
     * label replaces playing-live, the live dot hides, fast-forward is enabled, and D-pad right
     * chains play or pause to fast-forward and on to go-to-live. At the edge, D-pad right from
     * play, pause or fast-forward points at the button itself, so focus stops there.
     */
    private void updateBehindLiveEdgeUi(boolean behindLiveEdge) {
        if (!isLive) {
            return;
        }

        if (goToLiveButton != null && hasDvrWindow) {
            goToLiveButton.setVisibility(behindLiveEdge ? VISIBLE : GONE);
        }
        if (nowPlayingContainer != null && nowPlayingTextView != null && labels != null) {
            nowPlayingTextView.setText(behindLiveEdge && hasDvrWindow ? labels.getNowPlayingLabel() : labels.getPlayingLiveLabel());
        }
        if (playingLiveIndicator != null) {
            playingLiveIndicator.setVisibility(!behindLiveEdge || !hasDvrWindow ? VISIBLE : GONE);
        }
        if (fastForwardButton != null) {
            fastForwardButton.setEnable(behindLiveEdge);
            if (playButton != null && pauseButton != null) {
                if (!behindLiveEdge) {
                    playButton.setNextFocusRightId(R.id.exo_play);
                    pauseButton.setNextFocusRightId(R.id.exo_pause);
                } else {
                    playButton.setNextFocusRightId(R.id.exo_ffwd);
                    pauseButton.setNextFocusRightId(R.id.exo_ffwd);
                }
            }
            fastForwardButton.setNextFocusRightId(behindLiveEdge ? R.id.liveConstraintLayout : R.id.exo_ffwd);
        }
        // Behind the edge the bar uses the live played and unplayed colors; at the edge every part
        // takes primaryColor, so the bar shows as one solid color.
        if (timeBar != null) {
            if (behindLiveEdge) {
                timeBar.setPlayedColor(getResources().getColor(R.color.seek_bar_live_played_color));
                timeBar.setUnplayedColor(getResources().getColor(R.color.seek_bar_live_un_played_color));
                timeBar.setBufferedColor(getResources().getColor(R.color.seek_bar_live_un_played_color));
            } else {
                timeBar.setPlayedColor(primaryColor);
                timeBar.setUnplayedColor(primaryColor);
                timeBar.setBufferedColor(primaryColor);
            }
        }
    }

    /**
     * Uses the position passed in, which onProgressUpdate has already mapped to seek bar time when
     * a range is set. With duration 3,600,000 and position 1,200,000 the text reads 40:00.
     */
    private void updateRemainingTime(long position, long duration) {
        if (remainingTimeTextView == null) {
            return;
        }

        long remainingMs = duration - position;
        remainingTimeTextView.setText(String.format("%s", Util.getStringForTime(formatBuilder, formatter, remainingMs)));
    }

    /**
     * onEvents calls this on every batch of player events, so the layout is redone only when the
     * flag actually flips.
     */
    public void onDvrWindowUpdate(boolean hasDvrWindow) {
        if (this.hasDvrWindow != hasDvrWindow) {
            this.hasDvrWindow = hasDvrWindow;
            updateLiveUi();
        }
    }

    @Override
    public void onProgressUpdate(long position, long bufferedPosition) {
        if (getPlayer() == null) {
            return;
        }

        // getDuration is already in seek bar time, while position and bufferedPosition arrive from
        // the base class in timeline time; with a range set, the block below puts them on the same
        // scale before remaining time and the live-edge test use them.
        long duration = getDuration();
        if (limitedSeekRange != null) {
            // Stock PlayerControlView shows timeline time; the seek bar shows the limited seek range.
            position = scaleTimelineToSeekbarMs(position);
            if (timeBar != null) {
                timeBar.setDuration(duration);
                timeBar.setPosition(position);
                timeBar.setBufferedPosition(scaleTimelineToSeekbarMs(bufferedPosition));
            }
            if (durationTextView != null) {
                durationTextView.setText(Util.getStringForTime(formatBuilder, formatter, duration));
            }
        }

        // Remaining time is written on every tick, even mid-scrub.
        updateRemainingTime(position, duration);

        if (isScrubbing) {
            return;
        }

        if (timeBar != null && timeBar.isFocused()) {
            updateSeekPopup(timeBar, position);
        }

        // With duration 600,000 and position 590,000 the gap is 10,000, under
        // LIVE_BUFFER_MILLISECONDS, so playback is at the edge. The flag is computed for on-demand
        // too, but updateBehindLiveEdgeUi ignores it there.
        isBehindLiveEdge = duration - position > LIVE_BUFFER_MILLISECONDS;

        updateBehindLiveEdgeUi(isBehindLiveEdge);
    }

    @Override
    public void onScrubStart(TimeBar timeBar, long position) {
        // Raised before the player check, so every scrub sets the flag even without a player;
        // onScrubStop likewise clears it before its own check.
        isScrubbing = true;

        if (getPlayer() == null) {
            return;
        }

        // The cast holds because this listener is added only to the DefaultTimeBar found in the
        // constructor.
        DefaultTimeBar defaultTimeBar = (DefaultTimeBar) timeBar;
        updateSeekPopup(defaultTimeBar, position);
        updateBifPreviewImage(defaultTimeBar, position);

        // Here position is the scrub target on the seek bar, so the live-edge state follows where
        // the user is dragging rather than what is playing.
        isBehindLiveEdge = getDuration() - position > LIVE_BUFFER_MILLISECONDS;

        updateBehindLiveEdgeUi(isBehindLiveEdge);
    }

    @Override
    public void onScrubMove(TimeBar timeBar, long position) {
        if (getPlayer() == null) {
            return;
        }

        // Each move repeats the start steps: the label and preview follow the dragged position and
        // the live edge is re-tested there.
        DefaultTimeBar defaultTimeBar = (DefaultTimeBar) timeBar;
        updateSeekPopup(defaultTimeBar, position);
        updateBifPreviewImage(defaultTimeBar, position);

        isBehindLiveEdge = getDuration() - position > LIVE_BUFFER_MILLISECONDS;

        updateBehindLiveEdgeUi(isBehindLiveEdge);
    }

    @Override
    public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
        isScrubbing = false;

        if (getPlayer() == null) {
            return;
        }

        // The label lingers for 800 ms only while the bar still has focus; on focus loss,
        // onFocusChange has already hidden it. The preview hides at once.
        if (this.timeBar != null && this.timeBar.isFocused()) {
            hideSeekPopup(false);
        }
        hideBifPreviewImage();

        // The live-edge state settles on the final scrub position.
        isBehindLiveEdge = getDuration() - position > LIVE_BUFFER_MILLISECONDS;

        updateBehindLiveEdgeUi(isBehindLiveEdge);
    }

    /**
     * The view is made visible first, and the image and x position are set in a posted task, so
     * getViewPositionX reads a laid-out width. Duration is captured before posting, and a null
     * bitmap from requestPreviewImage is still handed to showBif.
     */
    private void updateBifPreviewImage(DefaultTimeBar timeBar, long position) {
        if (bifPreviewImageView == null || bifReader == null) {
            return;
        }

        final long duration = getDuration();

        bifPreviewImageView.setVisibility(VISIBLE);
        bifPreviewImageView.post(() -> {
            Bitmap previewImage = requestPreviewImage(position);
            bifPreviewImageView.showBif(previewImage);

            bifPreviewImageView.setX(getViewPositionX(timeBar, bifPreviewImageView, duration, position));
        });
    }

    private void hideBifPreviewImage() {
        if (bifPreviewImageView != null) {
            bifPreviewImageView.setVisibility(GONE);
        }
    }

    private void updateSeekPopup(DefaultTimeBar timeBar, long position) {
        if (scrubPositionTextView == null) {
            return;
        }

        final long duration = getDuration();

        // Live shows the distance to the edge as a negative time; on-demand shows the position.
        // With duration 600,000 and position 540,000, live reads -1:00 and on-demand reads 9:00.
        final String text = isLive ?
                String.format("-%s", Util.getStringForTime(formatBuilder, formatter, duration - position)) :
                String.format("%s", Util.getStringForTime(formatBuilder, formatter, position));

        scrubPositionTextView.setText(text);

        // Placed in a posted task so the label's width reflects the new text; on-demand always
        // shows it, while live shows it only behind the edge.
        scrubPositionTextView.post(() -> {
            scrubPositionTextView.setX(getViewPositionX(timeBar, scrubPositionTextView, duration, position));
            scrubPositionTextView.setVisibility(!isLive || isBehindLiveEdge ? VISIBLE : GONE);
        });
    }

    private void hideSeekPopup(boolean immediately) {
        // Removing the pending task first leaves at most one hide queued, so a newer call restarts
        // the 800 ms delay. With immediately set, the hide is still posted, with zero delay.
        hideSeekPopupHandler.removeCallbacks(hideSeekPopupRunnable);
        hideSeekPopupHandler.postDelayed(hideSeekPopupRunnable, immediately ? 0 : 800);
    }

    /**
     * Centres the view over the position's x along the bar's track and clamps it inside the bar.
     * With bar x 100, width 1000, no padding and 32 px for the 16 dp margin, half-way gives 16 +
     * 968 × 0.5 = 500, and a 200 px view lands at 100 + 500 − 100 = 500. At position 0 the raw 16
     * is below 100, so it is clamped to 100.
     */
    private float getViewPositionX(DefaultTimeBar timeBar, View viewToPosition, final long duration, final long position) {
        float timeBarHorizontalPadding = (timeBar.getPaddingLeft() + timeBar.getPaddingRight());
        final int margin = 16;
        final float widthBeforeAndAfterTimeBarEdgePx = convertDpToPixel(margin, getContext());

        float relativePosition = (float) position / duration;
        float positionWithPadding = timeBarHorizontalPadding + widthBeforeAndAfterTimeBarEdgePx / 2;
        float relativeViewX = positionWithPadding + (timeBar.getWidth() - timeBarHorizontalPadding - widthBeforeAndAfterTimeBarEdgePx) * relativePosition;
        float absoluteViewX = timeBar.getX() + relativeViewX - viewToPosition.getWidth() / 2;

        if (absoluteViewX < timeBar.getX()) { // left boundary
            absoluteViewX = timeBar.getX();
        } else if (absoluteViewX + viewToPosition.getWidth() > timeBar.getX() + timeBar.getWidth()) { // right boundary
            absoluteViewX = timeBar.getX() + timeBar.getWidth() - viewToPosition.getWidth();
        }

        return absoluteViewX;
    }

    /**
     * -1 without a player; otherwise the player's duration mapped into seek bar time.
     */
    private long getDuration() {
        if (getPlayer() == null) {
            return -1L;
        }

        return scaleDurationToSeekbarMs(getPlayer().getDuration());
    }

    /**
     * The playing position in seek bar time, -1 without a player; used when the label is shown
     * from focus or a button rather than from a scrub or tick.
     */
    private long getPosition() {
        if (getPlayer() == null) {
            return -1L;
        }

        return scaleTimelineToSeekbarMs(getPlayer().getCurrentPosition());
    }

    // The seek bar scaling, DVR flag and play and pause buttons below were in the fork's PlayerControlView.

    @Nullable
    private LimitedSeekRange getLimitedSeekRangeOnTimeline() {
        // Refreshes the range against the current timeline before every use, so each conversion
        // reflects the latest window.
        if (limitedSeekRange != null && getPlayer() != null) {
            limitedSeekRange.onTimelineChanged(getPlayer().getCurrentTimeline());
        }
        return limitedSeekRange;
    }

    /**
     * Each helper delegates to a static LimitedSeekRange function, which receives null when no
     * range is set.
     */
    private long scaleDurationToSeekbarMs(long durationMs) {
        return LimitedSeekRange.scaleDurationToSeekbarMs(durationMs, getLimitedSeekRangeOnTimeline());
    }

    private long scaleTimelineToSeekbarMs(long timelineMs) {
        return LimitedSeekRange.scaleTimelineToSeekbarMs(timelineMs, getLimitedSeekRangeOnTimeline()).getPositionMs();
    }

    private long scaleSeekbarToTimelineMs(long seekbarMs) {
        return LimitedSeekRange.scaleSeekbarToTimelineMs(seekbarMs, getLimitedSeekRangeOnTimeline());
    }

    /**
     * Called only from updateLiveUi, which turns the pair off for live without DVR.
     */
    private void setShowPlayPauseButton(boolean showPlayPauseButton) {
        this.showPlayPauseButton = showPlayPauseButton;
        updatePlayPauseButtons();
    }

    // Shows play while the player would not play, else pause; focus moves from the one hidden to the other.
    private void updatePlayPauseButtons() {
        if (playButton == null || pauseButton == null) {
            return;
        }
        boolean showPlay = Util.shouldShowPlayButton(getPlayer());
        boolean hadFocus = playButton.isFocused() || pauseButton.isFocused();
        playButton.setVisibility(showPlayPauseButton && showPlay ? VISIBLE : GONE);
        pauseButton.setVisibility(showPlayPauseButton && !showPlay ? VISIBLE : GONE);
        if (hadFocus && showPlayPauseButton) {
            (showPlay ? playButton : pauseButton).requestFocus();
        }
    }

    /**
     * Scales dp by densityDpi over the 160 dpi baseline and truncates; 16 dp gives 32 px at 320
     * dpi and 24 px at 240 dpi.
     */
    private int convertDpToPixel(float dp, Context context) {
        return (int) (dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Hands the current adapters to the popup and shows it anchored to this view. The auto-hide
     * timeout is then turned off and the controls row hidden until onDismiss restores both.
     */
    private void displayTracksWindow() {
        if (tracksView == null) {
            return;
        }

        tracksPopup.setAdapter(textTrackSelectionAdapter, audioTrackSelectionAdapter);
        tracksPopup.show(this);

        isTracksPopupWindowVisible = true;

        updateControllerVisibility();
        showControls(false);
    }

    /**
     * Same sequence as the tracks popup; the title and description were pushed into the popup
     * earlier by the update methods.
     */
    private void displayInfoWindow() {
        if (infoView == null) {
            return;
        }

        infoPopup.show(this);

        isInfoPopupWindowVisible = true;

        updateControllerVisibility();
        showControls(false);
    }

    /**
     * A timeout of 0 keeps the base class from hiding the controller on its own while a popup is
     * open; otherwise the base default applies.
     */
    private void updateControllerVisibility() {
        if (isInfoPopupWindowVisible || isTracksPopupWindowVisible) {
            setShowTimeoutMs(0);
        } else {
            setShowTimeoutMs(DEFAULT_SHOW_TIMEOUT_MS);
        }
    }

    private void showControls(boolean show) {
        if (controlsContainer != null) {
            controlsContainer.setVisibility(show ? VISIBLE : GONE);
        }
    }

    /**
     * These click helpers do nothing while no listener is set.
     */
    private void favoriteButtonClicked() {
        if (listener == null) {
            return;
        }

        listener.onFavoriteButtonClicked();
    }

    private void epgButtonClicked() {
        if (listener == null) {
            return;
        }

        listener.onEpgButtonClicked();
    }

    private void annotationsButtonClicked() {
        if (listener == null) {
            return;
        }

        listener.onAnnotationsButtonClicked();
    }

    private void statsButtonClicked() {
        if (listener == null) {
            return;
        }

        listener.onStatsButtonClicked();
    }

    private void videoTileClicked(VideoTile videoTile) {
        if (listener == null) {
            return;
        }

        listener.onVideoTileClicked(videoTile);
    }

    /**
     * Seeks to the current item's default position, then moves focus to the visible play or pause
     * button, since the go-to-live button hides once a later tick finds playback at the edge.
     */
    private void liveIndicatorClicked() {
        if (getPlayer() != null) {
            getPlayer().seekToDefaultPosition();
        }

        if (isViewVisibleAndEnabled(playButton)) {
            playButton.requestFocus();
        } else if (isViewVisibleAndEnabled(pauseButton)) {
            pauseButton.requestFocus();
        }
    }

    /**
     * No seek once playback has ended or when the player lacks the command. After seeking, the
     * label shows the new position read back through getPosition and is queued to hide after 800
     * ms.
     */
    private void fastForwardButtonClicked() {
        Player player = getPlayer();
        if (player == null) {
            return;
        }

        if (player.getPlaybackState() != Player.STATE_ENDED && player.isCommandAvailable(Player.COMMAND_SEEK_FORWARD)) {
            player.seekForward();
            if (timeBar != null) {
                updateSeekPopup(timeBar, getPosition());
                hideSeekPopup(false);
            }
        }
    }

    /**
     * Unlike fast-forward there is no ended-state check, so a rewind is still issued after the end
     * when the command is available.
     */
    private void rewindButtonClicked() {
        Player player = getPlayer();
        if (player == null) {
            return;
        }

        if (player.isCommandAvailable(Player.COMMAND_SEEK_BACK)) {
            player.seekBack();
            if (timeBar != null) {
                updateSeekPopup(timeBar, getPosition());
                hideSeekPopup(false);
            }
        }
    }

    /**
     * Gets the preview {@link Bitmap} for the given position in the current {@link Timeline.Window}.
     *
     * @param positionMs The requested position in milliseconds.
     * @return The requested {@link Bitmap}.
     */
    @Nullable
    private Bitmap requestPreviewImage(long positionMs) {
        Player player = getPlayer();
        if (player == null || bifReader == null) {
            return null;
        }

        // On-demand lookups use offset 0; for live, the window's start time is added. If seek bar
        // value 60,000 maps to 60,000 on the timeline and the window starts at 5,000,000, the
        // image for 5,060,000 is requested. An empty live timeline returns null.
        long startWindowTimeMs = 0L;
        if (player.isCurrentMediaItemLive()) {
            Timeline currentTimeline = player.getCurrentTimeline();
            if (currentTimeline.isEmpty()) {
                return null;
            }
            startWindowTimeMs = currentTimeline
                    .getWindow(player.getCurrentMediaItemIndex(), window)
                    .windowStartTimeMs;
        }
        long positionMsInTimeline = startWindowTimeMs + scaleSeekbarToTimelineMs(positionMs);
        return bifReader.getImage(positionMsInTimeline);
    }

    /**
     * One instance serves as the player listener and as the click, popup-dismiss and focus
     * listener for each registered view, telling views apart by identity.
     */
    private final class ComponentListener implements Player.Listener, OnClickListener, PopupWindow.OnDismissListener, View.OnFocusChangeListener {
        @Override
        public void onTracksChanged(Tracks tracks) {
            // A track change rebuilds both adapters and resets the tracks button.
            updateTrackLists();
        }

        @Override
        public void onEvents(Player player, Player.Events events) {
            // A live window longer than ExoDoris's DVR minimum counts as a DVR window, as in ExoDoris.
            onDvrWindowUpdate(player.isCurrentMediaItemLive() && player.getDuration() > ExoDoris.MIN_LENGTH_OF_DVR_MS);
            // Runs on every event batch, so the play or pause choice follows the player's state
            // changes.
            updatePlayPauseButtons();
        }

        @Override
        public void onClick(View view) {
            // All clicks are ignored while no player is set, including those that only notify the
            // listener.
            if (getPlayer() == null) {
                return;
            }

            if (view == tracksButton) {
                displayTracksWindow();
                displayTracksWindow();
            } else if (view == infoButton) {
                displayInfoWindow();
            } else if (view == favoriteButton) {
                favoriteButtonClicked();
            } else if (view == epgButton) {
                epgButtonClicked();
            } else if (view == goToLiveButton) {
                liveIndicatorClicked();
            } else if (view == fastForwardButton) {
                fastForwardButtonClicked();
            } else if (view == rewindButton) {
                rewindButtonClicked();
            } else if (view == annotationsButton) {
                annotationsButtonClicked();
            } else if (view == statsButton) {
                statsButtonClicked();
            }
        }

        @Override
        public void onDismiss() {
            // Focus moves only when a popup had been flagged open, going to play first, then
            // pause, then the top icon row. Both flags are cleared whichever popup closed, because
            // both popups share this listener.
            if (isInfoPopupWindowVisible || isTracksPopupWindowVisible) {
                if (isViewVisibleAndEnabled(playButton)) {
                    playButton.requestFocus();
                } else if (isViewVisibleAndEnabled(pauseButton)) {
                    pauseButton.requestFocus();
                } else if (topIconsContainer != null && !topIconsContainer.hasFocus()) {
                    topIconsContainer.requestFocus();
                }
            }

            isInfoPopupWindowVisible = false;
            isTracksPopupWindowVisible = false;

            updateControllerVisibility();
            showControls(true);
        }

        @Override
        public void onFocusChange(final View view, boolean hasFocus) {
            // Only the seek bar's focus matters; the buttons share this listener but fall through
            // with no action. Gaining focus shows the scrubber and the label at the playing
            // position; losing it hides both, the label through a zero-delay post.
            if (timeBar == null || scrubPositionTextView == null) {
                return;
            }

            if (view == timeBar) {
                if (hasFocus) {
                    timeBar.showScrubber();
                    updateSeekPopup(timeBar, getPosition());
                } else {
                    timeBar.hideScrubber(false);
                    hideSeekPopup(true);
                }
            }
        }
    }
}
