/*
 * Collects the player's user-facing label strings step by step, then turns them into a single
 * `Labels` value. Every label starts as an empty string, and each setter replaces it only when
 * given a non-null value, so a null argument keeps the earlier text. The `buildCalled` flag makes
 * the builder single-use: after `build`, every setter and any second `build` fail the `checkState`
 * guard. Setters return the builder itself, so calls can be chained in any order before `build`.
 */
package com.alletec.doris.ui.entity;

import static androidx.media3.common.util.Assertions.checkState;

import androidx.annotation.NonNull;

/**
 * Holds nineteen label fields and one guard flag. None of the fields is ever null, because the
 * constructor sets them all and the setters refuse null.
 */
public final class LabelsBuilder {

    private String epgLabel;
    private String statsLabel;
    private String playLabel;
    private String pauseLabel;
    private String liveLabel;
    private String favoriteLabel;
    private String watchlistLabel;
    private String moreVideosLabel;
    private String subtitlesLabel;
    private String rewindLabel;
    private String fastForwardLabel;
    private String audioLanguagesLabel;
    private String infoLabel;
    private String annotationsLabel;
    private String adsCountdownAdLabel;
    private String adsCountdownOfLabel;
    private String playingLiveLabel;
    private String nowPlayingLabel;
    private String audioAndSubtitlesLabel;

    /**
     * Set only by `build`. Once true, it blocks further changes, so a built `Labels` can never be
     * followed by edits to the builder that produced it.
     */
    private boolean buildCalled;

    /**
     * Starting each label as an empty string means `build` passes non-null text for any label the
     * caller never set.
     */
    public LabelsBuilder() {
        epgLabel = "";
        statsLabel = "";
        playLabel = "";
        pauseLabel  = "";
        liveLabel  = "";
        favoriteLabel  = "";
        watchlistLabel = "";
        moreVideosLabel = "";
        subtitlesLabel = "";
        rewindLabel = "";
        fastForwardLabel = "";
        audioLanguagesLabel = "";
        infoLabel = "";
        annotationsLabel = "";
        adsCountdownAdLabel = "";
        adsCountdownOfLabel = "";
        playingLiveLabel = "";
        nowPlayingLabel = "";
        audioAndSubtitlesLabel = "";

        buildCalled = false;
    }

    /**
     * Every setter follows the same pattern. It checks that `build` has not run, stores the value
     * only when it is non-null, and returns `this` for chaining. For example,
     * `setEpgLabel("Guide").setEpgLabel(null)` leaves the EPG label as "Guide".
     */
    @NonNull
    public LabelsBuilder setEpgLabel(String epgLabel) {
        checkState(!buildCalled);
        if (epgLabel != null) {
            this.epgLabel = epgLabel;
        }
        return this;
    }

    @NonNull
    public LabelsBuilder setStatsLabel(String statsLabel) {
        checkState(!buildCalled);
        if (statsLabel != null) {
            this.statsLabel = statsLabel;
        }
        return this;
    }

    @NonNull
    public LabelsBuilder setPlayLabel(String playLabel) {
        checkState(!buildCalled);
        if (playLabel != null) {
            this.playLabel = playLabel;
        }
        return this;
    }

    @NonNull
    public LabelsBuilder setPauseLabel(String pauseLabel) {
        checkState(!buildCalled);
        if (pauseLabel != null) {
            this.pauseLabel = pauseLabel;
        }
        return this;
    }

    @NonNull
    public LabelsBuilder setLiveLabel(String liveLabel) {
        checkState(!buildCalled);
        if (liveLabel != null) {
            this.liveLabel = liveLabel;
        }
        return this;
    }

    @NonNull
    public LabelsBuilder setFavoriteLabel(String favoriteLabel) {
        checkState(!buildCalled);
        if (favoriteLabel != null) {
            this.favoriteLabel = favoriteLabel;
        }
        return this;
    }

    @NonNull
    public LabelsBuilder setWatchlistLabel(String watchlistLabel) {
        checkState(!buildCalled);
        if (watchlistLabel != null) {
            this.watchlistLabel = watchlistLabel;
        }
        return this;
    }

    @NonNull
    public LabelsBuilder setMoreVideosLabel(String moreVideosLabel) {
        checkState(!buildCalled);
        if (moreVideosLabel != null) {
            this.moreVideosLabel = moreVideosLabel;
        }
        return this;
    }

    @NonNull
    public LabelsBuilder setSubtitlesLabel(String subtitlesLabel) {
        checkState(!buildCalled);
        if (subtitlesLabel != null) {
            this.subtitlesLabel = subtitlesLabel;
        }
        return this;
    }

    @NonNull
    public LabelsBuilder setRewindLabel(String rewindLabel) {
        checkState(!buildCalled);
        if (rewindLabel != null) {
            this.rewindLabel = rewindLabel;
        }
        return this;
    }

    @NonNull
    public LabelsBuilder setFastForwardLabel(String fastForwardLabel) {
        checkState(!buildCalled);
        if (fastForwardLabel != null) {
            this.fastForwardLabel = fastForwardLabel;
        }
        return this;
    }

    @NonNull
    public LabelsBuilder setAudioLanguagesLabel(String audioLanguagesLabel) {
        checkState(!buildCalled);
        if (audioLanguagesLabel != null) {
            this.audioLanguagesLabel = audioLanguagesLabel;
        }
        return this;
    }

    @NonNull
    public LabelsBuilder setAnnotationsLabel(String annotationsLabel) {
        checkState(!buildCalled);
        if (annotationsLabel != null) {
            this.annotationsLabel = annotationsLabel;
        }
        return this;
    }

    @NonNull
    public LabelsBuilder setInfoLabel(String infoLabel) {
        checkState(!buildCalled);
        if (infoLabel != null) {
            this.infoLabel = infoLabel;
        }
        return this;
    }

    @NonNull
    public LabelsBuilder setAdsCountdownAdLabel(String adsCountdownAdLabel) {
        checkState(!buildCalled);
        if (adsCountdownAdLabel != null) {
            this.adsCountdownAdLabel = adsCountdownAdLabel;
        }
        return this;
    }

    @NonNull
    public LabelsBuilder setAdsCountdownOfLabel(String adsCountdownOfLabel) {
        checkState(!buildCalled);
        if (adsCountdownOfLabel != null) {
            this.adsCountdownOfLabel = adsCountdownOfLabel;
        }
        return this;
    }

    @NonNull
    public LabelsBuilder setPlayingLiveLabel(String playingLiveLabel) {
        checkState(!buildCalled);
        if (playingLiveLabel != null) {
            this.playingLiveLabel = playingLiveLabel;
        }
        return this;
    }

    @NonNull
    public LabelsBuilder setNowPlayingLabel(String nowPlayingLabel) {
        checkState(!buildCalled);
        if (nowPlayingLabel != null) {
            this.nowPlayingLabel = nowPlayingLabel;
        }
        return this;
    }

    @NonNull
    public LabelsBuilder setAudioAndSubtitlesLabel(String audioAndSubtitlesLabel) {
        checkState(!buildCalled);
        if (audioAndSubtitlesLabel != null) {
            this.audioAndSubtitlesLabel = audioAndSubtitlesLabel;
        }
        return this;
    }

    /**
     * Single-use: a first call returns the `Labels` and marks the builder as finished, and any
     * later call fails the state check.
     */
    @NonNull
    public Labels build() {
        checkState(!buildCalled);
        // Setting the flag before the constructor call means the builder is marked finished even
        // if `Labels` construction throws.
        buildCalled = true;
        // Arguments are passed by position, and all of them are Strings. Swapping two of them
        // would still compile but would show the wrong text, so this order must follow the
        // `Labels` constructor's parameter order.
        return new Labels(
            epgLabel,
            statsLabel,
            playLabel,
            pauseLabel,
            liveLabel,
            favoriteLabel,
            watchlistLabel,
            moreVideosLabel,
            subtitlesLabel,
            rewindLabel,
            fastForwardLabel,
            audioLanguagesLabel,
            infoLabel,
            annotationsLabel,
            adsCountdownAdLabel,
            adsCountdownOfLabel,
            playingLiveLabel,
            nowPlayingLabel,
            audioAndSubtitlesLabel
        );
    }
}
