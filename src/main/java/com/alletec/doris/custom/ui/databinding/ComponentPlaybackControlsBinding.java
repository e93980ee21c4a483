/*
 * Binds the playback-controls layout to typed fields. Both inflate overloads build the view tree
 * from R.layout.component_playback_controls and hand its root to bind. bind looks up the forward,
 * live, play and rewind buttons and the seek-seconds label by id. It either returns a binding
 * holding all five views plus the root, or throws if any one is absent, so callers never get a
 * partly filled binding.
 */
package com.alletec.doris.custom.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alletec.doris.custom.ui.R;

public final class ComponentPlaybackControlsBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same view that bind searched, cast to RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton buttonForward;

  @NonNull
  public final ImageButton buttonLive;

  @NonNull
  public final ImageButton buttonPlay;

  @NonNull
  public final ImageButton buttonRewind;

  @NonNull
  public final TextView textSeekSeconds;

  private ComponentPlaybackControlsBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton buttonForward, @NonNull ImageButton buttonLive,
      @NonNull ImageButton buttonPlay, @NonNull ImageButton buttonRewind,
      @NonNull TextView textSeekSeconds) {
    this.rootView = rootView;
    this.buttonForward = buttonForward;
    this.buttonLive = buttonLive;
    this.buttonPlay = buttonPlay;
    this.buttonRewind = buttonRewind;
    this.textSeekSeconds = textSeekSeconds;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentPlaybackControlsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the caller must add getRoot() to a hierarchy
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentPlaybackControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater use parent's layout params for the
    // root without adding it yet; the add happens below only when asked.
    View root = inflater.inflate(R.layout.component_playback_controls, parent, false);
    if (attachToParent) {
      // parent must be non-null here whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentPlaybackControlsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each lookup sets id before searching, so on break id names the view that was not found. For
    // example, a missing button_live skips the play, rewind and label checks, and button_live is
    // reported.
    missingId: {
      id = R.id.button_forward;
      ImageButton buttonForward = ViewBindings.findChildViewById(rootView, id);
      if (buttonForward == null) {
        break missingId;
      }

      id = R.id.button_live;
      ImageButton buttonLive = ViewBindings.findChildViewById(rootView, id);
      if (buttonLive == null) {
        break missingId;
      }

      id = R.id.button_play;
      ImageButton buttonPlay = ViewBindings.findChildViewById(rootView, id);
      if (buttonPlay == null) {
        break missingId;
      }

      id = R.id.button_rewind;
      ImageButton buttonRewind = ViewBindings.findChildViewById(rootView, id);
      if (buttonRewind == null) {
        break missingId;
      }

      id = R.id.text_seek_seconds;
      TextView textSeekSeconds = ViewBindings.findChildViewById(rootView, id);
      if (textSeekSeconds == null) {
        break missingId;
      }

      // This cast throws ClassCastException if the bound root is not a RelativeLayout.
      return new ComponentPlaybackControlsBinding((RelativeLayout) rootView, buttonForward,
          buttonLive, buttonPlay, buttonRewind, textSeekSeconds);
    }
    // Turns the numeric id into its resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
