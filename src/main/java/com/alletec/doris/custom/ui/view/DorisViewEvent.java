/*
 * Represents one UI event as an Event constant plus a Details object that carries any data
 * specific to that event. Details is created with each instance, so callers can set its fields
 * straight away without a null check. Fields they leave unset keep Java defaults: null for
 * references and zero for numbers.
 */
package com.alletec.doris.custom.ui.view;

import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.Track;

public class DorisViewEvent {

  public final Event event;
  /**
   * Public and not final, so it can be replaced; only its initial value is guaranteed to be
   * non-null.
   */
  public Details details = new Details();

  public DorisViewEvent(Event event) {
    this.event = event;
  }

  /**
   * Same as calling the constructor; it allows a chained style such as of(e).details.
   */
  public static DorisViewEvent of(Event event) {
    return new DorisViewEvent(event);
  }

  public static class Details {
    public String type;
    public String id;
    public Track selectedTrack;
    /**
     * Primitive long fields read 0 when not set, so 0 cannot tell a real value apart from an unset
     * one.
     */
    public long position;
    public long seekBy;
    public PlaybackQuality playbackQuality;
    /**
     * Defaults to 0.0f when the sender does not set it.
     */
    public float playbackSpeed;

    public Details() { }
  }

  public enum Event {
    viewLoaded,
    playButtonTap,
    pauseButtonTap,
    rewindButtonTap,
    forwardButtonTap,
    forwardLiveButtonTap,
    liveBadgeButtonTap,
    externalOverlayButtonTap,
    subtitleSelected,
    audioTrackSelected,
    playbackQualitySettingChanged,
    seekBarValueChanged,
    seekTap,
    relatedVideoSelected,
    relatedVideoSelectedPrevious,
    relatedVideoSelectedNext,
    relatedVideoSelectedAutoNext,
    watchFromBeginningTap,
    watchFromLiveTap,
    backButtonTap,
    resumeButtonTap,
    restartButtonTap,
    playbackRateChanged,
    retryButtonTap,
    shareButtonTap,
    fullScreenOnButtonTap,
    fullScreenOffButtonTap,
    requestPreviewImage,
    requestNerdStats,
    enterPip,
    exitPip,
    playlistShown,
    playlistHide,
    hostDestroyed,
    hostStopped,
    hostStarted,
  }
}
