/*
 * Turns a Track request into player track-selection parameters. It picks the first renderer of the
 * track's type that has groups and matches a group by its derived name. It then either pins that
 * group's first track or clears the overrides for the type. Nothing happens until
 * currentMappedTrackInfo exists.
 */
package com.alletec.doris

import android.content.Context
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import com.alletec.doris.entity.Track
import com.alletec.doris.internal.TrackPolicyHandler
import com.alletec.doris.util.TrackUtils
import com.google.common.collect.ImmutableList

@OptIn(UnstableApi::class)
open class ExoDorisTrackSelector(
    context: Context,
    trackSelectionFactory: ExoTrackSelection.Factory,
    val trackPolicyHandler: TrackPolicyHandler
) : DefaultTrackSelector(context, trackSelectionFactory) {

    fun selectTrack(track: Track?) {
        track ?: return

        val rendererIndex = findRendererIndex(track.trackType)

        if (rendererIndex < 0) {
            return
        }

        val mappedTracks = currentMappedTrackInfo ?: return
        val trackGroups = mappedTracks.getTrackGroups(rendererIndex)

        val searchTrackName = track.name
        // Gives -1 when no group matches, and a null derived name never matches.
        val matchingTrackIndex = (0 until trackGroups.length).indexOfFirst { index ->
            val trackName = TrackUtils.getTrackName(trackGroups[index], track.trackType)
            trackName != null && trackName == searchTrackName
        }

        val parameters = buildUponParameters()
        if (matchingTrackIndex >= 0) {
            val override = TrackSelectionOverride(
                trackGroups[matchingTrackIndex], ImmutableList.of(0)
            )
            // Pins track 0 of the group, replacing any override already set for this type.
            parameters.setOverrideForType(override)
        } else {
            parameters.clearOverridesOfType(track.trackType)
        }
        // This runs in both branches, so an off track disables the renderer even after a match.
        parameters.setRendererDisabled(rendererIndex, track.isOff)
        setParameters(parameters)
    }

    private fun findRendererIndex(type: Int): Int {
        val mappedTracks = currentMappedTrackInfo ?: return -1
        repeat(mappedTracks.rendererCount) { index ->
            val trackGroups = mappedTracks.getTrackGroups(index)
            // Renderers without groups are skipped, so a type found only on empty renderers gives
            // -1.
            if (trackGroups.length == 0) return@repeat
            if (mappedTracks.getRendererType(index) == type ) {
                return index
            }
        }
        return -1
    }
}
