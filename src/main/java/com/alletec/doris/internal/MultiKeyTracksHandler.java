package com.alletec.doris.internal;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import com.alletec.doris.source.KidHlsEventListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Multi-key DRM: once the licence tells which keys are usable, video tracks whose keys are not
 * (e.g. HD keys on a device without HD rights) are left out of track selection. The app's own
 * track selection parameters are kept and the restriction is added on top.
 */
public class MultiKeyTracksHandler {

    private final ExoPlayer player;
    @Nullable
    private List<UUID> usableKeyIds;
    @Nullable
    private TrackSelectionParameters requested;
    @Nullable
    private TrackSelectionParameters applied;

    public MultiKeyTracksHandler(ExoPlayer player) {
        this.player = player;
    }

    public void setTrackSelectionParameters(TrackSelectionParameters params) {
        requested = params;
        apply();
    }

    /**
     * Parameters that others set on the player become the request that the restriction is added to.
     */
    public void onTrackSelectionParametersChanged(TrackSelectionParameters params) {
        // Without this check, the restricted parameters would become the request, and the
        // restriction could not be lifted when keys change.
        if (!params.equals(applied)) requested = params;
    }

    public void onDrmKeyStatusChange(String status, String message, List<UUID> usableKeyIds) {
        this.usableKeyIds = usableKeyIds;
        apply();
    }

    public void onTimelineChanged(Timeline timeline) {
        // New tracks may arrive with the timeline, so the restriction is rebuilt once keys are
        // known.
        if (usableKeyIds != null) apply();
    }

    public void reset() {
        // The request is kept, so the next apply() starts from it unrestricted.
        usableKeyIds = null;
    }

    private void apply() {
        // Starting from the request, not the player's current parameters, drops any earlier
        // restriction.
        TrackSelectionParameters.Builder builder = (requested != null ? requested : player.getTrackSelectionParameters()).buildUpon();
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (usableKeyIds == null || group.getType() != C.TRACK_TYPE_VIDEO) continue;
            List<Integer> usable = new ArrayList<>();
            for (int i = 0; i < group.length; i++) {
                if (isUsable(group.getTrackFormat(i))) usable.add(i);
            }
            // No override when every track is usable, since there is nothing to restrict. None is
            // set either when no track is usable, because an empty override would select no track
            // of the group.
            if (!usable.isEmpty() && usable.size() < group.length) {
                builder.setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), usable));
            }
        }
        applied = builder.build();
        player.setTrackSelectionParameters(applied);
    }

    private boolean isUsable(Format format) {
        Set<UUID> keyIds = new HashSet<>();
        KidHlsEventListener.addKeyIds(format.drmInitData, keyIds);
        // A format with no key ids gives an empty set and counts as usable.
        return usableKeyIds.containsAll(keyIds);
    }
}
