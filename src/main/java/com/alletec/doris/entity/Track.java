/*
 * Describes one audio or subtitle choice in a track list, typed by a Media3 track type constant,
 * with a flag for the entry that switches that type off. Only the selection can change after
 * construction. equals and hashCode leave it out, so a track stays findable in sets and maps
 * whether or not it is selected.
 */
package com.alletec.doris.entity;

import androidx.annotation.Nullable;
import androidx.media3.common.C;

import java.util.Objects;

/**
 * An audio or subtitle track as the UI lists it. Equal tracks have the same type, name,
 * language and off flag; the selection is not compared.
 */
public class Track {

    private final int trackType;
    private final String name;
    @Nullable
    private final String language;
    private boolean selected;
    private final boolean off;

    public Track(int trackType, String name, @Nullable String language, boolean selected) {
        // An ordinary track is never the off entry.
        this(trackType, name, language, selected, false);
    }

    /**
     * @param off true for the entry that turns the track type off
     */
    public Track(int trackType, String name, @Nullable String language, boolean selected, boolean off) {
        this.trackType = trackType;
        this.name = name;
        this.language = language;
        this.selected = selected;
        this.off = off;
    }

    public int getTrackType() {
        return trackType;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public String getLanguage() {
        return language;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isOff() {
        return off;
    }

    /**
     * Tracks of other types, such as video, make both isAudio and isSubtitle false.
     */
    public boolean isAudio() {
        return trackType == C.TRACK_TYPE_AUDIO;
    }

    public boolean isSubtitle() {
        return trackType == C.TRACK_TYPE_TEXT;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (!(o instanceof Track)) return false;
        Track t = (Track) o;
        // Example: two audio tracks named "English" with language "en", one selected and one not,
        // are equal, while an off entry with that name and language is not equal to either.
        return trackType == t.trackType && off == t.off && Objects.equals(name, t.name) && Objects.equals(language, t.language);
    }

    @Override
    public int hashCode() {
        return Objects.hash(trackType, name, language, off);
    }

    @Override
    public String toString() {
        return "Track{" + trackType + ", " + name + ", " + language + (selected ? ", selected" : "") + (off ? ", off" : "") + '}';
    }
}
