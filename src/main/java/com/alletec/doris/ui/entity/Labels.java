/*
 * Immutable set of display strings for the TV controls: each value is fixed once in the
 * package-private constructor and read back unchanged through a getter, so one instance can be
 * shared by several views.
 */
package com.alletec.doris.ui.entity;

/**
 * UI strings of the TV controls, made by {@link LabelsBuilder}.
 */
public final class Labels {

    private final String epgLabel;
    private final String statsLabel;
    private final String playLabel;
    private final String pauseLabel;
    private final String liveLabel;
    private final String favoriteLabel;
    private final String subtitlesLabel;
    private final String rewindLabel;
    private final String fastForwardLabel;
    private final String infoLabel;
    private final String annotationsLabel;
    private final String playingLiveLabel;
    private final String nowPlayingLabel;
    private final String audioAndSubtitlesLabel;

    /**
     * Package-private, so only code in this package, such as the builder, creates instances.
     * Parameter order matters: nearly all neighbours are Strings, so swapping two still compiles
     * and shows the wrong text.
     */
    Labels(String epgLabel, String statsLabel, String playLabel, String pauseLabel, String liveLabel,
           String favoriteLabel, String watchlistLabel, String moreVideosLabel, String subtitlesLabel,
           String rewindLabel, String fastForwardLabel, String audioLanguagesLabel, String infoLabel,
           String annotationsLabel, String adsCountdownAdLabel, String adsCountdownOfLabel,
           String playingLiveLabel, String nowPlayingLabel, String audioAndSubtitlesLabel) {
        // Arguments are stored as given, with no null or empty check; a getter returns null when
        // the builder passed null, and callers must handle that.
        this.epgLabel = epgLabel;
        this.statsLabel = statsLabel;
        this.playLabel = playLabel;
        this.pauseLabel = pauseLabel;
        this.liveLabel = liveLabel;
        this.favoriteLabel = favoriteLabel;
        this.subtitlesLabel = subtitlesLabel;
        this.rewindLabel = rewindLabel;
        this.fastForwardLabel = fastForwardLabel;
        this.infoLabel = infoLabel;
        this.annotationsLabel = annotationsLabel;
        this.playingLiveLabel = playingLiveLabel;
        this.nowPlayingLabel = nowPlayingLabel;
        this.audioAndSubtitlesLabel = audioAndSubtitlesLabel;
    }

    /**
     * Getters hand back the stored reference; Strings are immutable, so callers cannot change the
     * labels through them.
     */
    public String getEpgLabel() {
        return epgLabel;
    }

    public String getStatsLabel() {
        return statsLabel;
    }

    public String getPlayLabel() {
        return playLabel;
    }

    public String getPauseLabel() {
        return pauseLabel;
    }

    public String getLiveLabel() {
        return liveLabel;
    }

    public String getFavoriteLabel() {
        return favoriteLabel;
    }

    public String getSubtitlesLabel() {
        return subtitlesLabel;
    }

    public String getRewindLabel() {
        return rewindLabel;
    }

    public String getFastForwardLabel() {
        return fastForwardLabel;
    }

    public String getInfoLabel() {
        return infoLabel;
    }

    public String getAnnotationsLabel() {
        return annotationsLabel;
    }

    /**
     * Kept apart from the plain live label, so the two can carry different text.
     */
    public String getPlayingLiveLabel() {
        return playingLiveLabel;
    }

    public String getNowPlayingLabel() {
        return nowPlayingLabel;
    }

    public String getAudioAndSubtitlesLabel() {
        return audioAndSubtitlesLabel;
    }
}
