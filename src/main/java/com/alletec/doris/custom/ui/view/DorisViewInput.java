/*
 * Declares what a concrete player view must do for the player to drive it. It covers shutter and
 * loading display, play, pause, prepared and restart states, and error display. It also covers
 * position, track, cue, ad-marker, preview-image, program-info and stats updates, aspect ratio and
 * picture-in-picture changes, and host start, stop and destroy. The only state here is the
 * MainViewModel handed in at construction, which subclasses share.
 */
package com.alletec.doris.custom.ui.view;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.media3.common.text.Cue;

import com.alletec.doris.analytics.PlaybackStats;
import com.alletec.doris.custom.ui.entity.program.ProgramInfo;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.entity.Track;

import java.util.List;

public abstract class DorisViewInput {

  /**
   * Final and public, set once in the constructor; the constructor does not reject null.
   */
  public final MainViewModel viewModel;

  public DorisViewInput(MainViewModel viewModel) {
    super();

    this.viewModel = viewModel;
  }

  public abstract void openShutter();

  public abstract void showLoading();

  public abstract void hideLoading();

  public abstract Context getContext();

  public abstract void onAdBreakStarted();

  public abstract void onAdBreakEnded();

  /**
   * The ad start times are in milliseconds, as the parameter name says. The method signature does
   * not tie the length of the played-marker array to the length of the start-times array.
   */
  public abstract void onAdMarkersChanged(long[] adStartTimesMs, boolean[] playedAdMarker);

  public abstract void updateProgramInfo(ProgramInfo programInfo);

  /**
   * Passes the frame together with the position it was requested for, so the view can place it
   * against the seek bar.
   */
  public abstract void showPreviewImage(Bitmap bitmap, long position);

  public abstract void updateAspectRatio(float aspectRatio);

  public abstract void showPlaying();

  public abstract void showPrepared();

  public abstract void showError(String errorTitle, String errorDescription);

  public abstract void showGenericError();

  public abstract void showPaused();

  public abstract void showRestart();

  /**
   * All three values are in milliseconds, following the parameter names.
   */
  public abstract void updatePosition(long contentPositionMs, long contentBufferedPositionMs, long contentDurationMs);

  public abstract void updateTracks(List<Track> tracks);

  public abstract void showCues(List<Cue> cues);

  public abstract void updatePlaybackStats(PlaybackStats playbackStats);

  public abstract void updatePictureInPictureMode(boolean isPip);

  public abstract void onStart();

  public abstract void onStop();

  public abstract void onDestroy();
}
