/*
 * Sits between a player, a view and an optional outside listener. View events such as taps, seeks
 * and host lifecycle changes become player calls, and player and ad events become view updates.
 * Each view, player and ad event is then passed on unchanged to output, if one is set. At
 * construction it registers with the picture-in-picture controller, which gets the player's play
 * and pause and is told, from the last player state, whether picture-in-picture may be entered.
 * setView and setPlayer must be called before events arrive, because the handlers use both without
 * null checks.
 */
package com.alletec.doris.custom.ui;

import androidx.media3.common.C;
import androidx.media3.common.util.Log;

import com.alletec.doris.DorisPlayerInput;
import com.alletec.doris.custom.ui.view.DorisOutput;
import com.alletec.doris.custom.ui.view.DorisViewEvent;
import com.alletec.doris.custom.ui.view.DorisViewInput;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.pip.PictureInPictureController;

public class DorisGlue implements DorisOutput, PictureInPictureController.EventListener {

    private static final String TAG = DorisGlue.class.getName();

    /**
     * Last state taken from a STATE_CHANGED event. It is null until the first one arrives, so the
     * picture-in-picture checks give false before then.
     */
    private DorisPlayerEvent.State currentPlayerState;
    private PictureInPictureController pictureInPictureController;
    private DorisViewInput view;
    private DorisPlayerInput player;

    private DorisOutput output;

    public void setView(DorisViewInput view) {
        this.view = view;
    }

    public void setPlayer(DorisPlayerInput player) {
        this.player = player;
    }

    public void setOutput(DorisOutput output) {
        this.output = output;
    }

    public DorisGlue() {
        // Registered here and removed only on hostDestroyed.
        pictureInPictureController = PictureInPictureController.getInstance();
        pictureInPictureController.addEventListener(this);
    }

    @Override
    public void onViewEvent(DorisViewEvent viewEvent) {
        switch (viewEvent.event) {
            case playButtonTap:
                player.play();
                break;
            case pauseButtonTap:
                player.pause();
                break;
            case forwardLiveButtonTap:
            case liveBadgeButtonTap:
                player.seekToDefaultPosition();
                break;
            case seekTap:
            case forwardButtonTap:
            case rewindButtonTap:
                // All three tap kinds make the same relative seek, and the offset comes from the
                // event details, so the view decides its direction and size.
                player.seekBy(viewEvent.details.seekBy);
                break;
            case seekBarValueChanged:
                player.seekTo(viewEvent.details.position);
                break;
            case resumeButtonTap:
                player.play();
                break;
            case restartButtonTap:
                // A live stream gets C.TIME_UNSET and any other gets 0. The resume position is set
                // before play so that play uses it.
                player.setResumePosition(player.getCurrentVideoType().isLive() ? C.TIME_UNSET : 0);
                player.play();
                break;
            case watchFromBeginningTap:
                player.seekTo(0);
                break;
            case watchFromLiveTap:
                player.seekTo(C.TIME_UNSET);
                break;
            case audioTrackSelected:
            case subtitleSelected:
                player.selectTrack(viewEvent.details.selectedTrack);
                break;
            case playbackRateChanged:
                player.setPlaybackSpeed(viewEvent.details.playbackSpeed);
                break;
            case playbackQualitySettingChanged:
                player.setPlaybackQuality(viewEvent.details.playbackQuality);
                break;
            case relatedVideoSelected:
            // Choosing another video only pauses the player here. Nothing in this class loads the
            // new video, and the event still goes on to output.
            case relatedVideoSelectedPrevious:
            case relatedVideoSelectedNext:
            case relatedVideoSelectedAutoNext:
                player.pause();
                break;
            case requestPreviewImage:
                long position = viewEvent.details.position;
                // The position is read once, so the image and the position passed to the view
                // refer to the same time.
                view.showPreviewImage(player.requestPreviewImage(position), position);
                break;
            case requestNerdStats:
                view.updatePlaybackStats(player.requestPlaybackStats());
                break;
            case hostDestroyed:
                // Unregisters from the picture-in-picture controller before releasing, so its
                // later play and pause callbacks no longer reach this glue.
                pictureInPictureController.removeEventListener(this);
                player.release();
                break;
            case hostStarted:
                player.activateMediaSession();
                // On start, playback is resumed only during an ad, and content is left as it was.
                if (view.viewModel.visibilityViewModel.isAdPlaying) player.play();
                break;
            case hostStopped:
                // In picture-in-picture, or for an audio-only source, the player keeps playing and
                // keeps its media session after the host stops.
                if (shouldPausePlaybackOnStop()) {
                    player.deactivateMediaSession();
                    player.pause();
                }
                break;
        }
        // Forwarded after the glue's own handling, so output sees the player after its call was
        // made.
        if (output != null) output.onViewEvent(viewEvent);
    }

    @Override
    public void onPlayerEvent(DorisPlayerEvent playerEvent) {
        switch (playerEvent.event) {
            case STATE_CHANGED:
                applyNewState(playerEvent);
                break;
            case VIDEO_TYPE_CHANGED:
                // The video type is copied into the view model here, on every position tick and on
                // PREPARED, so the view model follows a change of type soon after it happens.
                view.viewModel.visibilityViewModel.videoType = player.getCurrentVideoType();
                break;
            case POSITION_CHANGED:
                view.viewModel.visibilityViewModel.videoType = player.getCurrentVideoType();
                view.updatePosition(playerEvent.details.currentPosition, playerEvent.details.bufferedPosition, playerEvent.details.duration);
                break;
            case ASPECT_RATIO_CHANGED:
                view.updateAspectRatio(playerEvent.details.aspectRatio);
                break;
            case TRACK_INFO_CHANGED:
                view.updateTracks(playerEvent.details.tracks);
                break;
            case CUE_CHANGED:
                view.showCues(playerEvent.details.cues);
                break;
            case RENDERED_FIRST_FRAME:
                view.openShutter();
                break;
            case ERROR:
                view.showGenericError();
                break;
        }
        if (output != null) output.onPlayerEvent(playerEvent);
    }

    @Override
    public void onAdEvent(DorisAdEvent adEvent) {
        switch (adEvent.event) {
            case AD_BREAK_STARTED:
                view.onAdBreakStarted();
                break;
            case AD_BREAK_ENDED:
                view.onAdBreakEnded();
                break;
            case AD_MARKERS_CHANGED:
                DorisAdEvent.AdMarkers adMarkers = adEvent.details.adMarkers;
                if (adEvent.details.adType == DorisAdEvent.AdType.IMA_DAI) {
                    player.setStreamSessionId(adEvent.details.streamId);
                }
                view.onAdMarkersChanged(adMarkers.adGroupTimesMs, adMarkers.playedAdGroups);
                break;
            case ERROR:
                Log.e(TAG, "Ad exception", adEvent.details.error);
                break;
        }
        if (output != null) output.onAdEvent(adEvent);
    }

    private void applyNewState(DorisPlayerEvent playerEvent) {
        // The state is stored before the picture-in-picture flag is computed, because
        // canEnterInPictureInPictureMode reads it.
        currentPlayerState = playerEvent.details.state;
        pictureInPictureController.setCanEnterInPictureInPicture(canEnterInPictureInPictureMode());
        // Loading is hidden for every state and shown again only for LOADING and BUFFERING, so
        // moving into any other state clears it.
        view.hideLoading();
        switch (playerEvent.details.state) {
            // Show loading symbol
            case LOADING:
            case BUFFERING:
                view.showLoading();
                break;

            case PREPARED:
                view.viewModel.visibilityViewModel.videoType = player.getCurrentVideoType();
                view.showPrepared();
                break;

            case PLAYING:
                // The controller is told about playing changes only on PLAYING and PAUSED, and
                // other states leave its last value as it was.
                pictureInPictureController.onIsPlayingChanged(view.getContext(), true);
                view.showPlaying();
                break;

            case PAUSED:
                pictureInPictureController.onIsPlayingChanged(view.getContext(), false);
                view.showPaused();
                break;

            // Show restart button
            case ENDED:
                view.showRestart();
                break;
        }
    }

    @Override
    public void onPictureInPicturePlay() {
        player.play();
    }

    @Override
    public void onPictureInPicturePause() {
        player.pause();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        view.viewModel.visibilityViewModel.isInPictureInPictureMode = isInPictureInPictureMode;
        view.updatePictureInPictureMode(isInPictureInPictureMode);
    }

    private boolean canEnterInPictureInPictureMode() {
        // Allowed only while playing a source that is not audio-only. For example, a paused video
        // and a playing audio-only source both give false.
        return isCurrentStatePlaying() && !view.viewModel.visibilityViewModel.isAudioOnly;
    }

    private boolean isCurrentStatePlaying() {
        return currentPlayerState == DorisPlayerEvent.State.PLAYING;
    }

    private boolean isCurrentStatePaused() {
        return currentPlayerState == DorisPlayerEvent.State.PAUSED;
    }

    /**
     * Returns false in picture-in-picture so the small window keeps playing, and false for
     * audio-only so audio continues after the host stops.
     */
    private boolean shouldPausePlaybackOnStop() {
        if (PictureInPictureController.getInstance().isInPictureInPictureMode()) {
            return false;
        }
        return !view.viewModel.visibilityViewModel.isAudioOnly;
    }
}
