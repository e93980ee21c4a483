/*
 * Static helpers for lists of media tracks. They build a display name from a track group's first
 * format and look up tracks of one type by name or language. When they select a track, they set
 * its flag and clear the flag on every other track of that type. The selected state lives on the
 * Track objects, so the select methods change the caller's list elements. Name and language
 * matching for every method is done in isMatching.
 */
package com.alletec.doris.util;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;

import com.alletec.doris.entity.Track;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TrackUtils {
    /**
     * Created once, with the default locale at class initialization. It turns both the search term
     * and each track's language into canonical codes.
     */
    private static LocalizationService localizationService = new LocalizationService(Locale.getDefault());

    private TrackUtils() {
    }

    /**
     * Only the group's first format is read. A label wins over a language, so a null label with
     * language "fr" gives "fr". With both null, a text track falls back to "en" and any other type
     * falls back to the format id.
     */
    public static String getTrackName(TrackGroup tracks, @C.TrackType int trackType) {
        Format format = tracks.getFormat(0);
        String name = format.label != null ? format.label : format.language;
        if (name == null && trackType == C.TRACK_TYPE_TEXT) {
            name = "en";
        } else if (name == null) {
            name = format.id;
        }

        return name;
    }

    public static Track selectMatchingSubtitleTrack(List<Track> tracks, String trackName) {
        return selectMatchingTrack(tracks, trackName, C.TRACK_TYPE_TEXT);
    }

    public static Track selectMatchingAudioTrack(List<Track> tracks, String trackName) {
        return selectMatchingTrack(tracks, trackName, C.TRACK_TYPE_AUDIO);
    }

    /**
     * Clears the flags and selects a track only when one of this type matches, so tracks of other
     * types keep their flags. With no match, nothing changes and null is returned.
     */
    public static Track selectMatchingTrack(List<Track> tracks, String trackName, @C.TrackType int trackType) {
        if (tracks == null) {
            return null;
        }
        for (Track track : tracks) {
            if (track.getTrackType() == trackType) {
                if (isMatching(track, trackName)) {
                    deselectAll(tracks, trackType);
                    track.setSelected(true);
                    return track;
                }
            }
        }
        return null;
    }

    /**
     * The track is found with equals, and the type to clear is taken from the list element. The
     * argument itself is returned, not the equal list element.
     */
    public static Track selectTrack(List<Track> tracks, Track selectedTrack) {
        if (tracks == null) {
            return null;
        }
        for (Track track : tracks) {
            if (track.equals(selectedTrack)) {
                deselectAll(tracks, track.getTrackType());
                track.setSelected(true);
                return selectedTrack;
            }
        }

        return null;
    }

    /**
     * If several tracks of the type are flagged, the first one in list order is returned.
     */
    public static Track findSelectedTrack(List<Track> tracks, @C.TrackType int trackType) {
        if (tracks == null) {
            return null;
        }

        for (Track track : tracks) {
            if (track.getTrackType() == trackType) {
                if (track.isSelected()) {
                    return track;
                }
            }
        }
        return null;
    }

    /**
     * Runs the same search as selectMatchingTrack but changes no selected flags.
     */
    public static Track findMatchingTrack(List<Track> tracks, @C.TrackType int trackType, String trackName) {
        if (tracks == null) {
            return null;
        }

        for (Track track : tracks) {
            if (track.getTrackType() == trackType) {
                if (isMatching(track, trackName)) {
                    return track;
                }
            }
        }
        return null;
    }

    /**
     * Two nulls count as equal and a single null does not. Otherwise Track.equals decides.
     */
    public static boolean isEqual(Track t1, Track t2) {
        if (t1 == null && t2 == null) {
            return true;
        }
        if (t1 == null || t2 == null) {
            return false;
        }
        return t1.equals(t2);
    }

    /**
     * Removes from a copy, so the caller's list is left unchanged.
     */
    public static List<Track> removeTracks(List<Track> tracks, @C.TrackType int trackType) {
        if (tracks == null) {
            return null;
        }
        List<Track> list = new ArrayList<>(tracks);
        List<Track> toBeRemoved = new ArrayList<>();
        for (Track t : tracks) {
            if (t.getTrackType() == trackType) {
                toBeRemoved.add(t);
            }
        }
        list.removeAll(toBeRemoved);
        return list;
    }

    public static boolean isMatching(Track track, String trackName) {
        String canonicalSearchLanguage = localizationService.getCanonicalLanguageCode(trackName);
        // A null track language stays null and is not canonicalised.
        String canonicalTrackLanguage = track.getLanguage() != null ? localizationService.getCanonicalLanguageCode(track.getLanguage()) : track.getLanguage();
        // A track named "English" matches "english" by name alone. Otherwise both canonical
        // language codes must agree, ignoring case.
        return TextUtils.equalsIgnoreCase(track.getName(), trackName) || TextUtils.equalsIgnoreCase(canonicalTrackLanguage, canonicalSearchLanguage);
    }

    private static void deselectAll(List<Track> tracks, @C.TrackType int trackType) {
        if (tracks == null) {
            return;
        }

        for (Track track : tracks) {
            if (track.getTrackType() == trackType) {
                track.setSelected(false);
            }
        }
    }
}
