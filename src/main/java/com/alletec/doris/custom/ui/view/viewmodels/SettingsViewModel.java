/*
 * Keeps the settings menu state: the audio and subtitle track lists split from the player's track
 * list, the playback speed and the playback quality. setTracks rebuilds both lists on every call
 * and puts a synthetic "Off" subtitle entry first, selected when no real subtitle is selected. The
 * availability checks and display-name lookups read those lists, so they reflect the last
 * setTracks call. Display names come from the shared translation model.
 */
package com.alletec.doris.custom.ui.view.viewmodels;

import androidx.media3.common.C;

import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.Track;

import java.util.ArrayList;
import java.util.List;

public class SettingsViewModel {

    /**
     * The getters return these lists directly, so callers see the changes made by later setTracks
     * calls.
     */
    private final List<Track> audioTracks = new ArrayList<>();
    private final List<Track> subtitleTracks = new ArrayList<>();

    private final UiViewModel.UiTranslationViewModel translation;

    /**
     * Normal speed until setPlaybackSpeed is called.
     */
    private float playbackSpeed = 1.0f;

    private PlaybackQuality playbackQuality;

    public SettingsViewModel(PlaybackQuality defaultPlaybackQuality, UiViewModel.UiTranslationViewModel translation) {
        this.playbackQuality = defaultPlaybackQuality;
        this.translation = translation;
    }

    /**
     * Tracks that are neither audio nor subtitle are dropped. A null list leaves both lists empty,
     * without even the "Off" entry.
     */
    public void setTracks(List<Track> tracks) {
        audioTracks.clear();
        subtitleTracks.clear();

        if (tracks == null) {
            return;
        }

        // Becomes true if any real subtitle track is selected. This decides whether the "Off"
        // entry added afterwards starts selected.
        boolean anySubtitlesSelected = false;
        for (Track t: tracks) {
            if (t.isAudio()) {
                audioTracks.add(t);
            } else if (t.isSubtitle()) {
                subtitleTracks.add(t);
                if (t.isSelected()) {
                    anySubtitlesSelected = true;
                }
            }
        }

        // Add "Off" on the top of the list
        subtitleTracks.add(0, new Track(C.TRACK_TYPE_TEXT, translation.string(UiViewModel.UiTranslationViewModel.StringId.off), null, !anySubtitlesSelected, true));
    }

    /**
     * The threshold is more than one because the "Off" entry is present after any non-null
     * setTracks call. A single real subtitle gives a size of 2 and therefore true.
     */
    public boolean areSubtitlesAvailable() {
        return subtitleTracks.size() > 1;
    }

    public boolean areAudioTracksAvailable() {
        // Audio has no synthetic entry, so one audio track offers no choice and needs two or more
        // to be true.
        return audioTracks.size() > 1;
    }

    public boolean areTracksAvailable() {
        return areSubtitlesAvailable() || areAudioTracksAvailable();
    }

    public List<Track> getSubtitleTracks() {
        return subtitleTracks;
    }

    public List<Track> getAudioTracks() {
        return audioTracks;
    }

    /**
     * The first selected track wins. If none is selected, an empty string is returned. With "Off"
     * selected, its translated text is returned as it is.
     */
    public String getSelectedSubtitleTrackDisplayName() {
        for (Track t : subtitleTracks) {
            if (t.isSelected()) {
                return t.isOff() ? t.getName() : translation.getLangDisplayName(t.getName());
            }
        }
        return "";
    }

    public String getSelectedAudioTrackDisplayName() {
        // There is no "Off" entry here, so a selected track's name is always passed to
        // getLangDisplayName as a language code. If no track is selected, the result is an empty
        // string.
        for (Track t : audioTracks) {
            if (t.isSelected()) {
                return translation.getLangDisplayName(t.getName());
            }
        }
        return "";
    }

    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    public void setPlaybackSpeed(float playbackSpeed) {
        this.playbackSpeed = playbackSpeed;
    }

    public void setPlaybackQuality(PlaybackQuality playbackQuality) {
        this.playbackQuality = playbackQuality;
    }

    public PlaybackQuality getPlaybackQuality() {
        return playbackQuality;
    }
}
